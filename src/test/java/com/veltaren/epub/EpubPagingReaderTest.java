/*
 * Runs EpubPagingActivity on book 101 from ReaderBooks. start builds the activity, waits until its
 * adapter exists and idles the main looper; OlderEpubViewersTest reuses it. shownHtml reads the
 * HTML last loaded into the current page's WebView. Page turns and the last-read point are driven
 * through EpubReaderFragment.JsBridge, which makes the calls the page's script makes. The tests
 * then check the pager, the saved preferences, the HTML shown and the intents or results the
 * reader produces.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.veltaren.R;
import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import stubserver.SignedIn;
import unnamed.AppConfig;
import unnamed.EpubBook;
import unnamed.EpubReaderFragment;

/** The paging reader opens a downloaded book, pages through its files and comes back to the last-read point. */
@RunWith(RobolectricTestRunner.class)
public class EpubPagingReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * SignedIn wraps each test; OlderEpubViewersTest downloads the book's HTML from its server.
     */
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * setup() runs the activity to resumed, but the adapter appears only later, so the await polls
     * for it; idling then lets the pages posted to the main looper load.
     */
    static EpubPagingActivity start(Intent intent) throws Exception {
        ActivityController<EpubPagingActivity> controller = Robolectric.buildActivity(EpubPagingActivity.class, intent).setup();
        SignedIn.await(() -> controller.get().adapter != null);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static String shownHtml(EpubPagingActivity reader) {
        // Reads the fragment under the pager's current item, so after a page turn it follows the
        // new file.
        EpubReaderFragment page = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        return shadowOf(page.webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void opensBookAndPagesThroughFiles() throws Exception {
        EpubPagingActivity reader = start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        // Book 101 reads right to left, has four HTML files and three contents entries, and its
        // images are unpacked under the book directory.
        assertTrue(reader.isRtl);
        assertEquals(4, reader.adapter.getCount());
        assertEquals(3, EpubBook.tocEntries.size());
        assertTrue(new File(EpubBook.bookDirectory, "images/map.png").exists());
        assertTrue(shownHtml(reader).contains("images/book-cover.jpg"));
        // the page's images are read through the local file provider at the page's base address
        EpubReaderFragment shown = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        // The base URL plus the relative path must resolve through the content resolver to the
        // same bytes as the unpacked file.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(shadowOf(shown.webView).getLastLoadDataWithBaseURL().baseUrl + "images/map.png"))) {
            assertArrayEquals(Files.readAllBytes(new File(EpubBook.bookDirectory, "images/map.png").toPath()), in.readAllBytes());
        }

        EpubReaderFragment cover = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        // JsBridge is an inner class of the fragment and is bound to its page; it is told that the
        // web view can act before any turn.
        EpubReaderFragment.JsBridge bridge = cover.new JsBridge(reader);
        bridge.SetWebViewCanDoAction(true);
        // With both numbers at 400 the file is on its last column, so the next file is shown
        // instead.
        bridge.GoToNextPage(400, 400, 1);
        assertTrue(shownHtml(reader).contains("The lighthouse keeper counted the ships"));

        // inside a file the page's own columns turn; on its first column the previous file shows
        EpubReaderFragment chapter = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        bridge = chapter.new JsBridge(reader);
        bridge.SetWebViewCanDoAction(true);
        // With 1200 against 400, columns remain, so the turn stays inside the file and runs the
        // page's nextPage script.
        bridge.GoToNextPage(400, 1200, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:nextPage();", shadowOf(chapter.webView).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The same numbers going back come from the first column, so the cover file shows.
        bridge.GoToPreviousPage(400, 1200, 1);
        assertTrue(shownHtml(reader).contains("images/book-cover.jpg"));
    }

    @Test
    public void lastReadPointIsSavedAndRestored() throws Exception {
        Intent intent = ReaderBooks.open(context, EpubPagingActivity.class, 101, false);
        EpubPagingActivity reader = start(intent);
        // Opens file index 2, which is saved as 0002.htm.
        reader.openPage(2, -1);
        EpubReaderFragment page = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        // Sets point k2 in file 0002.htm; the preference key carries the book id, and the progress
        // becomes 6.
        page.new JsBridge(reader).SetLastReadPoint("k2");
        SignedIn.await(() -> reader.preferences.getString("LastReadHtmlFile-101", "").equals("0002.htm"));
        assertEquals(6, reader.readingProgress.getProgress());

        // Reopening with the same intent returns to 0002.htm and scrolls the page to element 2,
        // taken from point k2.
        EpubPagingActivity reopened = start(intent);
        assertTrue(shownHtml(reopened).contains("In winter the harbour froze"));
        assertTrue(shownHtml(reopened).contains("goToElement(2)"));
    }

    @Test
    public void readingModeSettingReopensTheBookScrolling() throws Exception {
        EpubPagingActivity reader = start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        // Choosing scrolling stores mode 1 (2 is only the default passed to the read) and replaces
        // this reader with the scrolling one for the same book.
        reader.findViewById(R.id.reading_mode_scrolling).performClick();
        assertEquals(1, reader.preferences.getInt("ReaderReadingMode", 2));
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(EpubScrollingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("ei", 0));
        assertTrue(reader.isFinishing());
    }

    @Test
    public void lastPageAsksForACommentAndGivesBackTheStorePage() throws Exception {
        EpubPagingActivity reader = start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        // Index 3 is the last of the four files, which is where the comment suggestion appears.
        reader.openPage(3, -1);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ll_epub_add_comment_suggest).getVisibility());
        // The tap ends the reader with RESULT_OK and a store address built on AppConfig.baseUrl
        // with book 101's id.
        reader.findViewById(R.id.btn_add_comment).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals(AppConfig.baseUrl + "/store?comments=1&limit-action=1&book-id=101", shadowOf(reader).getResultIntent().getStringExtra("url"));
    }
}
