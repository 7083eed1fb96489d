package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The chapter selected for the audiobook now on screen, shared by the player screen, the main
 * screen and the player's callbacks.
 */
public class PlaybackStateUpdater {
    public static PlaybackStateUpdater instance;

    public int bookId;
    public final MutableLiveData<Integer> selectedChapter = new MutableLiveData<>();

    /**
     * One instance for the process: each call overwrites bookId, and selectedChapter keeps its
     * value across books.
     */
    public static synchronized PlaybackStateUpdater getInstance(int bookId) {
        if (instance == null) {
            instance = new PlaybackStateUpdater();
        }
        instance.bookId = bookId;
        return instance;
    }

    public int getBookId() {
        return bookId;
    }

    public LiveData<Integer> getSelectedChapter() {
        return selectedChapter;
    }

    /**
     * setValue must run on the main thread; update is the variant for other threads.
     */
    public void setSelectedChapter(int index) {
        selectedChapter.setValue(index);
    }

    /** From any thread. */
    public void update(int index) {
        selectedChapter.postValue(index);
    }
}
