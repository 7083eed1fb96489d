package unnamed;

import android.app.DownloadManager;
import android.content.Context;

import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Puts chapters in the download queue and hands the queue to the download service. A chapter's
 * address is the book's file address followed by the chapter's file name.
 */
public class DownloadHelper {
    public static DownloadHelper instance;

    public final Context context;
    public final DownloadQueue queue;
    public AudioBookDownloadService service;

    private DownloadHelper(Context context) {
        // The application context, because the static instance outlives any activity or service
        // that creates it.
        this.context = context.getApplicationContext();
        this.queue = new DownloadQueue(this.context);
    }

    /** A newly bound idle service starts the first queued entry. */
    public static synchronized DownloadHelper getInstance(Context context, AudioBookDownloadService service) {
        if (instance == null) {
            instance = new DownloadHelper(context);
        }
        // Only a newly bound service is adopted; passing null or the same service leaves the
        // current download alone.
        if (service != null && instance.service != service) {
            instance.service = service;
            ArrayList<DownloadEntry> entries = instance.queue.getAll();
            if (!service.isDownloading() && entries.size() > 0) {
                service.startDownload(entries.get(0));
            }
        }
        return instance;
    }

    /** Queues the chapter at the index (once) and starts it when nothing is downloading. */
    public AudioBooksTableOfContent enqueue(BookData book, int index) {
        AudioBooksTableOfContent chapter = book.audioBooksTableOfContents.get(index);
        // A chapter already in the queue, pending or running, gets no second entry.
        if (isDownloading(chapter)) {
            return chapter;
        }
        int id = chapter.getAudioBooksTableOfContentsID();
        // Example: file address "books/12" and file name "c3.mp3" give "books/12/c3.mp3".
        DownloadEntry entry = new DownloadEntry(id, book.EbookId, book.FileUrl + "/" + chapter.getChapterFileName(), DownloadManager.STATUS_PENDING);
        queue.updateEntry(entry, id);
        // Without a bound service the entry stays queued until getInstance receives one.
        if (service != null && !service.isDownloading()) {
            service.startDownload(entry);
        }
        return chapter;
    }

    public boolean isDownloading(AudioBooksTableOfContent chapter) {
        for (DownloadEntry entry : queue.getAll()) {
            if (entry.getChapterId() == chapter.getAudioBooksTableOfContentsID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Auto-download: queues the chapter after the one at the index unless it is on the device; a
     * sample session takes sample chapters only.
     */
    public void queueNextChapter(BookData book, int index) {
        // Nothing follows the last chapter, so an index of size-1 or more returns.
        if (book == null || index + 1 >= book.audioBooksTableOfContents.size()) {
            return;
        }
        AudioBooksTableOfContent next = book.audioBooksTableOfContents.get(index + 1);
        // Downloaded chapters are stored under their id. Locale.US keeps the digits ASCII in any
        // device locale, so id 57 gives file "57".
        File file = new File(context.getExternalFilesDir("AudioBooks"), String.format(Locale.US, "%d", next.getAudioBooksTableOfContentsID()));
        // A null sample flag counts as not a sample.
        if (!file.exists() && (!AppConfig.isSampleMode || Boolean.TRUE.equals(next.getIsSample()))) {
            enqueue(book, index + 1);
        }
    }
}
