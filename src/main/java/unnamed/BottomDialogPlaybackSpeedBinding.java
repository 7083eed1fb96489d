/*
 * Binds the playback speed bottom dialog in the data binding style, without variables. The
 * constructor maps seven views: the root at slot 0, and the radio group and five speed buttons by
 * id at slots 1 to 6. With nothing to observe, setVariable and onFieldChange refuse everything,
 * and executeBindings only clears the dirty bit.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.widget.RadioButton;
import android.widget.RadioGroup;
import com.veltaren.R;

/**
 * Binding of bottom_dialog_playback_speed, written in the generated style: the speed options, found
 * by their ids. No variables.
 */
public class BottomDialogPlaybackSpeedBinding extends ViewDataBinding {
    /**
     * Maps each view id to its slot in the bindings array so mapBindings can place the views found
     * by id. The largest slot, 6, fits the array size of 7 passed below.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.speed_group, 1);
        sViewsWithIds.put(R.id.speed_0_75, 2);
        sViewsWithIds.put(R.id.speed_1, 3);
        sViewsWithIds.put(R.id.speed_1_25, 4);
        sViewsWithIds.put(R.id.speed_1_5, 5);
        sViewsWithIds.put(R.id.speed_2, 6);
    }

    public final RadioGroup radioGroup;
    public final RadioButton speed075;
    public final RadioButton speed100;
    public final RadioButton speed125;
    public final RadioButton speed150;
    public final RadioButton speed200;
    private long mDirtyFlags = -1L;

    public BottomDialogPlaybackSpeedBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 7, null, sViewsWithIds));
    }

    private BottomDialogPlaybackSpeedBinding(DataBindingComponent component, View root, Object[] bindings) {
        // The 0 means no observable slots, which matches onFieldChange always returning false.
        super(component, root, 0);
        this.radioGroup = (RadioGroup) bindings[1];
        this.speed075 = (RadioButton) bindings[2];
        this.speed100 = (RadioButton) bindings[3];
        this.speed125 = (RadioButton) bindings[4];
        this.speed150 = (RadioButton) bindings[5];
        this.speed200 = (RadioButton) bindings[6];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 1 is the only flag. It just marks a pass as pending, and that pass draws
            // nothing.
            mDirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clearing the flag ends the pending state reported by hasPendingBindings; there are
            // no views to update.
            mDirtyFlags = 0L;
        }
    }
}
