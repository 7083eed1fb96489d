/*
 * Binds one chapter row from an item model. Only the title text is driven by the binding; the
 * details text, icons and progress view are exposed as fields for the adapter to set. setItem and
 * invalidateAll schedule a rebind, and executeBindings writes the title when a tracked bit is set.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.veltaren.R;
import com.veltaren.audiobook.model.AudioBookRecyclerItemModel;
import com.veltaren.audiobook.view.custom.DownloadProgressView;

/**
 * Binding of item_audio_book_chapters, written in the generated style (the mapper's
 * ItemAudioBookChaptersBinding2): variable item (id 1) gives the title; the adapter sets the
 * rest. Dirty bits: 1 item, 2 invalidate all.
 */
public class ItemAudioBookChaptersBinding extends ViewDataBinding {
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Slot 1, the title, is not listed here, so mapBindings finds it by its binding tag; slots
        // 2 to 5 are matched by id.
        sViewsWithIds.put(R.id.details_text, 2);
        sViewsWithIds.put(R.id.icon_image, 3);
        sViewsWithIds.put(R.id.play_icon, 4);
        sViewsWithIds.put(R.id.progress_view, 5);
    }

    public final TextView titleText;
    public final TextView detailsText;
    public final ImageView iconImage;
    public final ImageView playIcon;
    public final DownloadProgressView progressView;
    protected AudioBookRecyclerItemModel item;
    private long mDirtyFlags = -1L;

    public ItemAudioBookChaptersBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 6, null, sViewsWithIds));
    }

    private ItemAudioBookChaptersBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.titleText = (TextView) bindings[1];
        this.detailsText = (TextView) bindings[2];
        this.iconImage = (ImageView) bindings[3];
        this.playIcon = (ImageView) bindings[4];
        this.progressView = (DownloadProgressView) bindings[5];
        ((View) bindings[0]).setTag(null);
        // Only the title carried a binding tag to clear; the other views are matched by id.
        this.titleText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setItem(AudioBookRecyclerItemModel item) {
        // Stored before the flag is set, so the scheduled rebind reads the new item.
        this.item = item;
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        notifyPropertyChanged(1);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != 1) {
            return false;
        }
        // A value that is not an item model throws ClassCastException.
        setItem((AudioBookRecyclerItemModel) variable);
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 2L;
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
        long flags;
        synchronized (this) {
            flags = mDirtyFlags;
            // Because the flags are read and cleared under the lock, a setItem that races with
            // this pass raises a new bit and is bound in a later pass.
            mDirtyFlags = 0L;
        }
        if ((flags & 3L) != 0L) {
            // With a null item the title is cleared; executeBindings never touches the other
            // views.
            TextViewBindingAdapter.setText(titleText, item != null ? item.getChapterTitle() : null);
        }
    }
}
