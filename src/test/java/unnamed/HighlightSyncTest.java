/*
 * Inserts one unsynced highlight for book 101 and uploads it to the server that the SignedIn rule
 * starts. It waits for getRecentUnsyncedHighlights to empty, then deletes the local rows and
 * downloads them back for the book.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.SignedIn;

/** Highlights go up to the server, are marked synced, and come back down for a book. */
@RunWith(RobolectricTestRunner.class)
public class HighlightSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * As a rule, SignedIn starts the server and signs in before each test, then stops it and saves
     * an empty login after.
     */
    @Rule
    public final SignedIn session = new SignedIn();

    @Test
    public void uploadMarksRowsSyncedAndDownloadBringsThemBack() throws Exception {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        HighlightEntry h = new HighlightEntry();
        h.setStart(3);
        h.setEnd(9);
        h.setStyle(2);
        h.setText("harbour");
        h.setNote("a note");
        // The final assertion compares this exact millisecond value, so any loss of its last three
        // digits on the round trip would fail the test.
        h.setDateAdded(1700000000123L);
        h.setExtraId("1");
        h.setHashFileName("0002.htm");
        h.setBookIndex(101);
        h.setStatus(2);
        db.insertHighlight(h);
        assertEquals(1, db.getRecentUnsyncedHighlights().size());

        HighlightEntry.upload(context);
        // upload returns before its reply arrives, so the test idles until the row is marked
        // synced.
        SignedIn.await(() -> db.getRecentUnsyncedHighlights().isEmpty());

        // Local rows are deleted first, so the highlight read afterwards can only have come from
        // the download.
        db.deleteHighlightsForBook(101);
        HighlightEntry.download(context, 101);
        List<HighlightEntry> back = db.getHighlightsForBook(101);
        assertEquals(1, back.size());
        assertEquals("a note", back.get(0).getNote());
        assertEquals(3, back.get(0).getStart());
        assertEquals(1700000000123L, back.get(0).getDateAdded());
    }
}
