/*
 * Calls the JavaScript bridge objects of the paging and scrolling readers directly, as a page
 * script would, and checks what each call leaves behind. The effects checked are highlight rows in
 * the database, notes typed into the note dialog, started share and image-viewer activities, menu
 * and system UI visibility, and answered script alerts. Each test opens book 101 through
 * ReaderBooks, opens a page, then builds a bridge on that page's fragment. Helpers fill the note
 * dialog, run a call off the main thread and read back the last started image viewer.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.veltaren.ImageViewerActivity;
import com.veltaren.R;
import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;
import com.veltaren.epub.scrolling.EpubScrollingContentFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SignedIn;
import unnamed.BookDatabaseHelper;
import unnamed.EpubReaderFragment;
import unnamed.HighlightEntry;

/** What the reader pages' scripts call: highlights (Highlights table), notes, sharing, taps. */
@RunWith(RobolectricTestRunner.class)
public class ReaderBridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * Fills and saves the most recent dialog, so it has to run after the AddNote call that showed
     * it.
     */
    static void writeNote(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_note)).setText(text);
        dialog.findViewById(R.id.btn_save).performClick();
    }

    /** Makes a bridge call as the page's script does, on the WebView's bridge thread, then lets the UI thread act. */
    static void onBridgeThread(Runnable call) throws InterruptedException {
        // The call runs on its own thread and join waits for it to end; idleMainLooper then runs
        // the work it left for the main thread, so the note dialog exists by the time writeNote
        // looks for it.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
        ShadowLooper.idleMainLooper();
    }

    /** A page script's alert is answered, so the script goes on. */
    static void assertAlertAnswered(WebView webView) {
        // A one-element array lets the lambda set a flag that stays readable after the call.
        boolean[] answered = {false};
        // The flag is set only when the chrome client answers the alert; if the client leaves it
        // pending, the assertion fails.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "saved", new JsResult(result -> answered[0] = true));
        assertTrue(answered[0]);
    }

    /** The file that the image viewer the reader started last was given. */
    static String imageViewerOpened(android.app.Activity reader) {
        // getNextStartedActivity takes the recorded start off the list, so a second call checks a
        // later launch.
        Intent viewer = shadowOf(reader).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return viewer.getStringExtra("image-url");
    }

    @Test
    public void pagingBridgeKeepsHighlightsNotesSharesAndOpensImages() throws Exception {
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        reader.openPage(1, -1);
        EpubReaderFragment page = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        EpubReaderFragment.JsBridge bridge = page.new JsBridge(reader);
        BookDatabaseHelper db = new BookDatabaseHelper(context);

        // Page 1 of book 101 is file 0001; this highlight has id 5, offsets 40 to 46 and the text
        // "ships".
        bridge.HighlightAdded("5", "40", "46", "highlight-green", "ships", "k1", "");
        // This second call has an empty key; the count below expects only one row for file 0001,
        // so it must not leave a row.
        bridge.HighlightAdded("6", "50", "55", "highlight-red", "night", "", "");
        HighlightEntry saved = db.getHighlightByKey(101, "0001", "5");
        assertEquals("ships", saved.getText());
        // The green style class is expected to be stored as style number 2.
        assertEquals(2, saved.getStyle());
        assertEquals("1", saved.getExtraId());
        assertEquals(1, db.getHighlightsForBookAndFile(101, "0001").size());

        // AddNote is called off the main thread, the way the WebView calls the bridge; the note is
        // then saved through the dialog it opened.
        onBridgeThread(() -> bridge.AddNote("5"));
        writeNote("counted nightly");
        assertEquals("counted nightly", db.getHighlightByKey(101, "0001", "5").getNote());

        bridge.HighlightRemoved("5");
        assertTrue(db.getHighlightsForBookAndFile(101, "0001").isEmpty());

        // Sharing starts a chooser; the text sits in the wrapped intent's EXTRA_TEXT, and is
        // expected to start with the selection and a newline, with more after it.
        bridge.ShareSelectedText("The lighthouse keeper");
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith("The lighthouse keeper\n"));

        // Enables the page's actions before the image and tap calls below.
        bridge.SetWebViewCanDoAction(true);
        bridge.ShowLargeImage("images/map.png");
        // The image path from the page is resolved against the reader's bookPath.
        assertEquals(reader.bookPath + "/images/map.png", imageViewerOpened(reader));
        bridge.TapEvent();
        // In the paging reader a tap shows the menu and its top tools bar.
        assertTrue(reader.isMenuVisible);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.rl_epub_book_tools_top_popup).getVisibility());
        assertAlertAnswered(page.webView);
    }

    @Test
    public void scrollingBridgeKeepsHighlightsNotesOpensImagesAndTaps() throws Exception {
        EpubScrollingActivity reader = EpubScrollingReaderTest.start(ReaderBooks.open(context, EpubScrollingActivity.class, 101, false));
        // Page 2 of book 101 is file 0002, used for the lookups below.
        reader.openPage(2, -1);
        EpubScrollingContentFragment.ReaderJsBridge bridge = EpubScrollingReaderTest.page(reader).new ReaderJsBridge(reader);
        BookDatabaseHelper db = new BookDatabaseHelper(context);

        bridge.HighlightAdded("7", "12", "19", "highlight-blue", "harbour", "k1", "");
        onBridgeThread(() -> bridge.AddNote("7"));
        writeNote("frozen");
        assertEquals("frozen", db.getHighlightByKey(101, "0002", "7").getNote());
        // a highlight over this one replaces it: only the ids still on the page are kept
        bridge.HighlightAdded("8", "10", "25", "highlight-yellow", "the harbour fr", "k1", "8,");
        // Only the new highlight 8 is left for file 0002, and removing it empties the file's rows.
        assertEquals(1, db.getHighlightsForBookAndFile(101, "0002").size());
        bridge.HighlightRemoved("8");
        assertTrue(db.getHighlightsForBookAndFile(101, "0002").isEmpty());

        bridge.ShowLargeImage("images/map.png");
        assertEquals(reader.bookPath + "/images/map.png", imageViewerOpened(reader));
        // In the scrolling reader each tap flips the system UI; the looper is idled so the flip
        // has run before each check: the first tap shows it, the second hides it.
        bridge.TapEvent();
        ShadowLooper.idleMainLooper();
        assertTrue(reader.systemUiVisible);
        bridge.TapEvent();
        ShadowLooper.idleMainLooper();
        assertFalse(reader.systemUiVisible);
        assertAlertAnswered(EpubScrollingReaderTest.page(reader).webView);
    }
}
