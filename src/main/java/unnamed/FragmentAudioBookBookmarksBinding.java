/*
 * Holds the bookmark fragment's list and empty-text views, found once by mapBindings; with no
 * variables, a rebind only clears the dirty flag.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.veltaren.R;

/**
 * Binding of fragment_audio_book_bookmarks, written in the generated style: the bookmark list and
 * the text shown when it is empty. No variables.
 */
public class FragmentAudioBookBookmarksBinding extends ViewDataBinding {
    /**
     * Maps view ids to slots of the bindings array; slot 0 is the root.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.bookmark_list, 1);
        sViewsWithIds.put(R.id.empty_view, 2);
    }

    public final RecyclerView bookmarkList;
    public final TextView emptyView;
    /**
     * Starts with all bits set, so a fresh binding reports pending work until executeBindings
     * first runs.
     */
    private long mDirtyFlags = -1L;

    public FragmentAudioBookBookmarksBinding(DataBindingComponent component, View root) {
        // Three slots: the root, the list and the empty view.
        this(component, root, mapBindings(component, root, 3, null, sViewsWithIds));
    }

    private FragmentAudioBookBookmarksBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.bookmarkList = (RecyclerView) bindings[1];
        this.emptyView = (TextView) bindings[2];
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        // Marks the binding dirty and schedules a rebind, which here only resets the flag.
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No layout variables exist, so every id is rejected.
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
        // Nothing is observed, so field changes never trigger a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // There are no expressions to evaluate; clearing the flag makes hasPendingBindings
            // return false.
            mDirtyFlags = 0L;
        }
    }
}
