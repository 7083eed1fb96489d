/*
 * Gives the chapters fragment its list view, found once by mapBindings; there are no variables, so
 * a rebind only clears the dirty flag.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import androidx.recyclerview.widget.RecyclerView;
import com.veltaren.R;

/**
 * Binding of fragment_audio_book_chapters, written in the generated style: the chapter list. No
 * variables.
 */
public class FragmentAudioBookChaptersBinding extends ViewDataBinding {
    /**
     * Maps the list's id to slot 1 of the bindings array; slot 0 is the root.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.chapter_list, 1);
    }

    public final RecyclerView chapterList;
    /**
     * All bits are set at first, so hasPendingBindings is true until the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public FragmentAudioBookChaptersBinding(DataBindingComponent component, View root) {
        // Two slots: the root and the list.
        this(component, root, mapBindings(component, root, 2, null, sViewsWithIds));
    }

    private FragmentAudioBookChaptersBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.chapterList = (RecyclerView) bindings[1];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is rejected and nothing is stored.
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
            // There is nothing to bind; clearing the flag marks the binding as up to date.
            mDirtyFlags = 0L;
        }
    }
}
