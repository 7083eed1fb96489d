/*
 * Checks both directions of highlight sync between the readers and the server. A highlight added
 * through the paging reader's bridge is first counted as unsynced and then leaves that list once
 * uploaded. The book's local rows are deleted afterwards, so when a scrolling reader started with
 * highlight fetching enabled shows the highlight again, it can only have come back from the
 * server.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SignedIn;
import unnamed.BookDatabaseHelper;
import unnamed.EpubReaderFragment;

/** The readers send changed highlights to the server and, right after a download, take the book's highlights from it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderHighlightSyncTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    @Test
    public void highlightsGoUpAfterAChangeAndComeBackAfterADownload() throws Exception {
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        reader.openPage(1, -1);
        EpubReaderFragment.JsBridge bridge = ((EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem())).new JsBridge(reader);
        bridge.HighlightAdded("5", "40", "46", "highlight-green", "ships", "k1", "");
        // Right after the call the row is counted as unsynced; await then polls until the upload
        // has emptied the list.
        assertEquals(1, db.getRecentUnsyncedHighlights().size());
        SignedIn.await(() -> db.getRecentUnsyncedHighlights().isEmpty());

        // on another device: the book was just downloaded and its reader starts
        db.deleteHighlightsForBook(101);
        // The last argument enables CanGetHighlightFromServer, so this reader fetches the book's
        // highlights as it starts.
        EpubScrollingActivity other = EpubScrollingReaderTest.start(ReaderBooks.open(context, EpubScrollingActivity.class, 101, true));
        // The row is back in the table before any page is opened.
        assertEquals("ships", db.getHighlightsForBookAndFile(101, "0001").get(0).getText());
        other.openPage(1, -1);
        // The page's HTML carries the book's highlights serialized, here starting with the 40 and
        // 46 offsets of the synced one.
        assertTrue(EpubScrollingReaderTest.shownHtml(other).contains("serializedBookHighlights = \"type:textContent|40$46$"));
    }
}
