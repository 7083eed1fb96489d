/*
 * Binds one bookmark row: setBookmark stores the bookmark and sets dirty bit 1, invalidateAll sets
 * bit 2, and executeBindings copies the chapter title and time into the two text views when either
 * bit is set. The play and delete buttons are only exposed as fields.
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
import com.veltaren.audiobook.model.AudioBookBookmark;

/**
 * Binding of item_audio_book_bookmarks, written in the generated style: variable bookmark (id 1)
 * gives the chapter title and the time; the adapter handles the play and delete buttons.
 */
public class ItemAudioBookBookmarksBinding extends ViewDataBinding {
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        // Only the buttons are mapped by id; slots 1 and 2, the text views, are not listed, so
        // mapBindings finds them through their binding tags.
        sViewsWithIds.put(R.id.play_button, 3);
        sViewsWithIds.put(R.id.delete_button, 4);
    }

    public final TextView titleText;
    public final TextView positionText;
    public final ImageView playButton;
    public final ImageView deleteButton;
    protected AudioBookBookmark bookmark;
    private long mDirtyFlags = -1L;

    public ItemAudioBookBookmarksBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 5, null, sViewsWithIds));
    }

    private ItemAudioBookBookmarksBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 0);
        this.titleText = (TextView) bindings[1];
        this.positionText = (TextView) bindings[2];
        this.playButton = (ImageView) bindings[3];
        this.deleteButton = (ImageView) bindings[4];
        ((View) bindings[0]).setTag(null);
        this.titleText.setTag(null);
        // The binding tags are cleared once the views are held in fields.
        this.positionText.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void setBookmark(AudioBookBookmark bookmark) {
        // The field is written before the dirty bit, so the rebind that requestRebind schedules
        // sees the new bookmark.
        this.bookmark = bookmark;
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
        // A value of the wrong type throws ClassCastException here.
        setBookmark((AudioBookBookmark) variable);
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites the flags rather than ORing them; bit 2 alone still passes the mask in
            // executeBindings.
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
            // Flags are read and cleared under the lock, so a change that arrives during binding
            // sets a fresh bit and gets its own rebind.
            flags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        if ((flags & 3L) != 0L) {
            // A null bookmark sets both texts to null, which empties the row.
            TextViewBindingAdapter.setText(titleText, bookmark != null ? bookmark.getChapterTitle() : null);
            TextViewBindingAdapter.setText(positionText, bookmark != null ? bookmark.getPositionTime() : null);
        }
    }
}
