/*
 * Data-binding class for a sleep-timer layout. It collects the layout's views into a 10-slot
 * array, hands them to the base class, and re-applies the view model to the radio group when
 * flagged. Bits in mDirtyFlags record what changed: 1 for a new view model and 2 for a full
 * invalidation. setViewModel and invalidateAll set these bits and request a rebind, and
 * executeBindings clears them and calls BindingAdapters.bindSleepTimerOptions.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.veltaren.R;

public class SleepTimerBinding extends SleepTimerBindingBase {
   public static final ViewDataBinding.IncludedLayouts sIncludes = null;
   /**
    * Maps each view id to its slot in the bindings array, 2 to 9. Slot 0 holds the root layout and
    * slot 1 the radio group, and neither has an entry here.
    */
   public static final SparseIntArray sViewsWithIds;
   public long mDirtyFlags;
   public final ConstraintLayout mRoot;

   static {
      SparseIntArray viewsWithIds = new SparseIntArray();
      sViewsWithIds = viewsWithIds;
      viewsWithIds.put(R.id.sleep_title, 2);
      viewsWithIds.put(R.id.divider, 3);
      viewsWithIds.put(R.id.radio_off, 4);
      viewsWithIds.put(R.id.radio_15, 5);
      viewsWithIds.put(R.id.radio_30, 6);
      viewsWithIds.put(R.id.radio_45, 7);
      viewsWithIds.put(R.id.radio_60, 8);
      viewsWithIds.put(R.id.radio_end_of_chapter, 9);
   }

   public SleepTimerBinding(DataBindingComponent component, View root) {
      this(component, root, ViewDataBinding.mapBindings(component, root, 10, sIncludes, sViewsWithIds));
   }

   public SleepTimerBinding(DataBindingComponent component, View root, Object[] bindings) {
      super(component, root, 0, (View)bindings[3], (RadioButton)bindings[5], (RadioButton)bindings[6], (RadioButton)bindings[7], (RadioButton)bindings[8], (RadioButton)bindings[9], (RadioGroup)bindings[1], (RadioButton)bindings[4], (TextView)bindings[2]);
      // invalidateAll at the end of the constructor replaces the -1 with 2, so the first
      // executeBindings binds the options.
      this.mDirtyFlags = -1L;
      ConstraintLayout rootLayout = (ConstraintLayout)bindings[0];
      this.mRoot = rootLayout;
      rootLayout.setTag(null);
      this.radioGroup.setTag(null);
      this.setRootTag(root);
      this.invalidateAll();
   }

   @Override
   public void executeBindings() {
      long dirtyFlags;
      // Flags are read and cleared under the lock, and the binding runs outside it, so a change
      // that arrives during binding sets a fresh bit for the next pass.
      synchronized(this) {
         dirtyFlags = this.mDirtyFlags;
         this.mDirtyFlags = 0L;
      }

      SleepTimerViewModel viewModel = this.viewModel;
      if ((3L & dirtyFlags) != 0L) {
         BindingAdapters.bindSleepTimerOptions(this.radioGroup, viewModel);
      }
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized(this) {
         if (this.mDirtyFlags == 0L) {
            return false;
         }
      }

      return true;
   }

   @Override
   public void invalidateAll() {
      synchronized(this) {
         this.mDirtyFlags = 2L;
      }

      this.requestRebind();
   }

   @Override
   public void setViewModel(SleepTimerViewModel viewModel) {
      this.viewModel = viewModel;
      synchronized(this) {
         this.mDirtyFlags |= 1L;
      }

      this.notifyPropertyChanged(4);
      super.requestRebind();
   }

   @Override
   public boolean onFieldChange(int fieldId, Object object, int changeId) {
      return false;
   }
}
