/*
 * Gives the audiobook bookmarks screen access to its Room table. Reads return LiveData straight
 * from the DAO, while inserts and deletes go to the database's shared write executor, so they run
 * off the calling thread.
 */
package unnamed;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.veltaren.audiobook.model.AudioBookBookmark;
import com.veltaren.audiobook.repository.AudioBookBookmarkRoomDatabase;

import java.util.List;

/**
 * The audiobook bookmarks in Room (the bookmarks tab calls it AudioBookBookmarkViewModel). Writes
 * run on the database's write executor.
 */
public class BookmarkViewModel extends AndroidViewModel {
    public final AudioBookBookmarkDao dao;

    public BookmarkViewModel(Application application) throws Exception {
        super(application);
        // The constructor declares Exception, so creating this view model can fail with whatever
        // the database lookup throws.
        dao = AudioBookBookmarkRoomDatabase.getDatabase(application).bookmarkDao();
    }

    public LiveData<List<AudioBookBookmark>> getBookmarks(int ebookId) {
        return dao.getBookmarks(ebookId);
    }

    public void insert(AudioBookBookmark bookmark) {
        // The write happens later on the executor. A caller reading right after may not see it
        // yet, and the LiveData from getBookmarks is what reports it.
        AudioBookBookmarkRoomDatabase.databaseWriteExecutor.execute(() -> dao.insert(bookmark));
    }

    public void deleteBookmark(AudioBookBookmark bookmark) {
        AudioBookBookmarkRoomDatabase.databaseWriteExecutor.execute(() -> dao.delete(bookmark));
    }

    public void deleteByBookId(int ebookId) {
        // Removes every bookmark of one book in a single DAO call, also off the calling thread.
        AudioBookBookmarkRoomDatabase.databaseWriteExecutor.execute(() -> dao.deleteByBookId(ebookId));
    }
}
