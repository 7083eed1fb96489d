/*
 * Hand-written data binding for a row that holds one label: the constructor maps the row's views,
 * keeps the label and requests a first bind. With no variables or observed fields, binding only
 * clears the dirty flag.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.widget.TextView;
import com.veltaren.R;

/**
 * Binding of row_download_all, written in the generated style: the row's label. No variables.
 */
public class RowDownloadAllBinding extends ViewDataBinding {
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // The label is index 1 in the mapped array and index 0 is the root, hence the count of 2
        // in the constructor.
        sViewsWithIds.put(R.id.download_all_text, 1);
    }

    public final TextView downloadAllText;
    /**
     * -1 sets every bit, so the binding counts as pending from construction; invalidateAll narrows
     * it to 1 and executeBindings to 0.
     */
    private long mDirtyFlags = -1L;

    public RowDownloadAllBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 2, null, sViewsWithIds));
    }

    private RowDownloadAllBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.downloadAllText = (TextView) bindings[1];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // False tells the framework that this layout has no variable with that id.
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
            mDirtyFlags = 0L;
        }
    }
}
