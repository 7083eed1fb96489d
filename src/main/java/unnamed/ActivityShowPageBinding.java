/*
 * Data binding for a page layout. It maps the views found under the root into an eight-slot array,
 * passes slots 1 to 7 to the base class and keeps slot 0 as the root CoordinatorLayout. No
 * variables or observable fields are bound, so dirtyFlags only records whether a rebind is
 * pending. The constructor's invalidateAll sets the flag and requests a rebind, and
 * executeBindings clears it again.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.veltaren.R;
import com.veltaren.controls.CustomizedWebView;

public class ActivityShowPageBinding extends ActivityShowPageBindingBase {
    public static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps each view id to its slot in boundViews. Slot 0 is not listed here but is read as the
     * coordinatorLayout in the constructor.
     */
    public static final SparseIntArray viewsWithIds = new SparseIntArray();

    static {
        viewsWithIds.put(R.id.app_bar_layout, 1);
        viewsWithIds.put(R.id.toolbar, 2);
        viewsWithIds.put(R.id.webView1, 3);
        viewsWithIds.put(R.id.rlProgressBarSpenner, 4);
        viewsWithIds.put(R.id.rlNetworkProblemMsg, 5);
        viewsWithIds.put(R.id.tvNetworkProblemMsg, 6);
        viewsWithIds.put(R.id.btnRetryLoadBookStore, 7);
    }

    /**
     * Starts with all bits set, so hasPendingBindings() reports pending bindings from construction
     * on.
     */
    public long dirtyFlags = -1L;

    // views
    public final CoordinatorLayout coordinatorLayout;

    public ActivityShowPageBinding(DataBindingComponent bindingComponent, View root) {
        // The 8 is the length of the bound-views array and covers indices 0 to 7, one more than
        // the highest id index above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, includes, viewsWithIds));
    }

    public ActivityShowPageBinding(DataBindingComponent bindingComponent, View root,
                                    Object[] boundViews) {
        super(bindingComponent,
                root,
                0,
                // 1 : app_bar_layout
                (AppBarLayout) boundViews[1],
                // 7 : btnRetryLoadBookStore
                (Button) boundViews[7],
                // 5 : rlNetworkProblemMsg
                (RelativeLayout) boundViews[5],
                // 4 : rlProgressBarSpenner
                (RelativeLayout) boundViews[4],
                // 2 : toolbar
                (Toolbar) boundViews[2],
                // 6 : tvNetworkProblemMsg
                (TextView) boundViews[6],
                // 3 : webView1
                (CustomizedWebView) boundViews[3]);

        this.coordinatorLayout = (CoordinatorLayout) boundViews[0];
        // Clears the view's tag once the bound views have been mapped.
        this.coordinatorLayout.setTag(null);

        // Tags the root with this binding so the binding can later be found from the view.
        setRootTag(root);
        // Triggers the first binding pass right after construction, moving dirtyFlags from its
        // initial all-ones value to 1.
        invalidateAll();
    }

    // Invalidate All
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any non-zero value means bindings are pending. This layout uses a single bit, 0x1.
            this.dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    // whether bindings are pending
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields, so no field change ever marks this binding dirty.
        return false;
    }

    // clears dirty flags
    @Override
    public void executeBindings() {
        synchronized (this) {
            // Only the flag is reset, because there are no expressions to evaluate. After this,
            // hasPendingBindings returns false until invalidateAll runs again.
            this.dirtyFlags = 0x0L;
        }
    }
}
