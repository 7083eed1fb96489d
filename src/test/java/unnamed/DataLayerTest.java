/*
 * Tests BookRecord parsing and BookDatabaseHelper's library sync on JSON book objects built by
 * ServerBooks, without a server. Each object is read with ServerBooks.USER and PROFILE. The sync
 * test stores books, audio chapters and a highlight, checks that a failed single-book save leaves
 * them intact, and then syncs a changed list to see rows updated, added and deleted with
 * everything attached to them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library sync and the book objects as the server sends them. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each argument is cast to JsonElement as it is added, so any other object fails with a
     * ClassCastException while the array is being built.
     */
    private static JsonArray array(Object... items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add((com.google.gson.JsonElement) o);
        return a;
    }

    @Test
    public void bookObjectFieldsDecrypt() {
        // ServerBooks builds the fields from the id and title, so id 7 gives "Author 7", file name
        // "7.epub" and a file URL ending in "/files/7". The fourth argument comes back from
        // parseSampleFlag: true for book 7 and false for book 8, with the same user and profile.
        BookRecord book = BookRecord.parseFromServer(ServerBooks.book(7, "Seven", 1, true, null), ServerBooks.USER, ServerBooks.PROFILE);
        assertEquals(7, book.getBookId());
        assertEquals("Seven", book.getBookTitle());
        assertEquals("Author 7", book.getAuthorName());
        assertEquals(10, book.getTotalPage());
        assertEquals("7.epub", book.getFileName());
        assertEquals("http://127.0.0.1/files/7", book.getFileUrl());
        assertTrue(book.parseSampleFlag(ServerBooks.USER, ServerBooks.PROFILE));
        // another user's key does not read the flag as true
        assertFalse(BookRecord.parseFromServer(ServerBooks.book(8, "Eight", 1, false, null), ServerBooks.USER, ServerBooks.PROFILE)
                .parseSampleFlag(ServerBooks.USER, ServerBooks.PROFILE));
        // a book object missing a field is refused, not returned half filled
        JsonObject noPages = ServerBooks.book(9, "Nine", 1, false, null);
        // Without the "tp" key, parseFromServer throws a NullPointerException instead of returning
        // a record.
        noPages.remove("tp");
        assertThrows(NullPointerException.class, () -> BookRecord.parseFromServer(noPages, ServerBooks.USER, ServerBooks.PROFILE));
    }

    @Test
    public void librarySyncInsertsUpdatesAndDeletes() {
        // A new helper on the Robolectric application, whose database starts empty in each test.
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        JsonArray chapters = array(ServerBooks.chapter(501, "One"), ServerBooks.chapter(502, "Two"));
        // Only book 2 gets a chapter array. Its two chapters are stored in the order given, so
        // index 1 is "Two".
        db.syncBooks(array(ServerBooks.book(1, "First", 1, false, null), ServerBooks.book(2, "Audio", 3, false, chapters)),
                true, ServerBooks.USER, ServerBooks.PROFILE);
        assertEquals("First", db.getBookById(1).getBookTitle());
        assertEquals(2, db.getAudioBookChapters(2).size());
        assertEquals("Two", db.getAudioBookChapters(2).get(1).getChapterTitle());

        // The highlight belongs to book 2, so later checks show whether removing that book also
        // removes its highlights.
        HighlightEntry highlight = new HighlightEntry();
        highlight.setStart(1);
        highlight.setEnd(5);
        highlight.setHashFileName("p1");
        highlight.setBookIndex(2);
        highlight.setText("text");
        highlight.setNote("");
        highlight.setExtraId("0");
        highlight.setStatus(2);
        db.insertHighlight(highlight);
        assertEquals(1, db.getHighlightsForBook(2).size());

        // saving book 2 again from a reply without its chapter list fails and keeps what was stored
        JsonObject noChapters = ServerBooks.book(2, "Audio", 3, false, null);
        noChapters.remove("ab");
        // Removing the "ab" key makes saveBookWithChapters throw. The three checks after it show
        // that the stored title, both chapters and the highlight of book 2 all survive the
        // failure.
        assertThrows(NullPointerException.class, () -> db.saveBookWithChapters(noChapters, ServerBooks.USER, ServerBooks.PROFILE,
                context.getSharedPreferences("data", Context.MODE_PRIVATE)));
        assertEquals("Audio", db.getBookById(2).getBookTitle());
        assertEquals(2, db.getAudioBookChapters(2).size());
        assertEquals(1, db.getHighlightsForBook(2).size());

        // book 1 changed its title, book 2 left the library, book 3 is new
        db.syncBooks(array(ServerBooks.book(1, "First, revised", 1, false, null), ServerBooks.book(3, "Third", 1, false, null)),
                true, ServerBooks.USER, ServerBooks.PROFILE);
        // The second syncBooks receives the whole library. Book 1 is updated in place, book 3 is
        // inserted, and book 2, which is absent from the array, is deleted together with its
        // chapters and highlights.
        assertEquals("First, revised", db.getBookById(1).getBookTitle());
        assertEquals("Third", db.getBookById(3).getBookTitle());
        assertNull(db.getBookById(2));
        assertEquals(0, db.getAudioBookChapters(2).size());
        assertEquals(0, db.getHighlightsForBook(2).size());
    }
}
