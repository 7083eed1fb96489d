package unnamed;

import androidx.lifecycle.LiveData;

import com.veltaren.audiobook.model.AudioBookBookmark;

import java.util.List;

/**
 * Bookmarks of audiobooks (table audio_book_bookmark_table). AudioBookBookmarkDao_Impl is
 * written in Room's generated style.
 */
public interface AudioBookBookmarkDao {
    void insert(AudioBookBookmark bookmark);

    void delete(AudioBookBookmark bookmark);

    /**
     * Removes every bookmark of the ebook.
     */
    void deleteByBookId(int ebookId);

    /**
     * Bookmarks of one ebook. The LiveData updates whenever the table changes.
     */
    LiveData<List<AudioBookBookmark>> getBookmarks(int ebookId);
}
