/*
 * Shows a bookmark list that the owner replaces whole through setBookmarks. Each row binds its
 * bookmark through data binding and hands play and delete taps to the listener given at
 * construction, which decides what they do.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.veltaren.R;
import com.veltaren.audiobook.model.AudioBookBookmark;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the bookmarks tab: chapter title and time, with play and delete buttons.
 */
public class AudioBookBookmarkAdapter extends RecyclerView.Adapter<AudioBookBookmarkAdapter.BookmarkViewHolder> {
    public final OnBookmarkClickListener listener;
    public List<AudioBookBookmark> bookmarks = new ArrayList<>();

    public AudioBookBookmarkAdapter(OnBookmarkClickListener listener) {
        this.listener = listener;
    }

    public void setBookmarks(List<AudioBookBookmark> bookmarks) {
        // The list is kept as given, not copied, and must not be null because getItemCount calls
        // size on it; notifyDataSetChanged then redraws every row.
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BookmarkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ItemAudioBookBookmarksBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_audio_book_bookmarks, parent, false);
        return new BookmarkViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull BookmarkViewHolder holder, int position) {
        AudioBookBookmark bookmark = bookmarks.get(position);
        holder.binding.setBookmark(bookmark);
        // Listeners are set again on every bind because holders are recycled; each lambda holds
        // the bookmark of this bind, so a tap reports the row's current bookmark.
        holder.binding.playButton.setOnClickListener(v -> listener.onBookmarkPlay(bookmark));
        holder.binding.deleteButton.setOnClickListener(v -> listener.onBookmarkDelete(bookmark));
        // Applies the binding now, so a recycled row doesn't show its previous bookmark until the
        // next frame.
        holder.binding.executePendingBindings();
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    public interface OnBookmarkClickListener {
        void onBookmarkPlay(AudioBookBookmark bookmark);

        void onBookmarkDelete(AudioBookBookmark bookmark);
    }

    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        public final ItemAudioBookBookmarksBinding binding;

        public BookmarkViewHolder(ItemAudioBookBookmarksBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}
