/*
 * Runs EpubScrollingActivity on book 101 the same way the paging test runs its reader. start waits
 * for the adapter and idles the main looper, and page and shownHtml read the current fragment and
 * its last HTML. Moves between files come from a touch drag on the WebView and from ReaderJsBridge
 * calls. The last-read point is checked in the preferences, the progress bar and the reopened
 * reader.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.veltaren.epub.scrolling.EpubScrollingActivity;
import com.veltaren.epub.scrolling.EpubScrollingContentFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SignedIn;

/** The scrolling reader opens a downloaded book, moves between files by scrolling and comes back to the last-read point. */
@RunWith(RobolectricTestRunner.class)
public class EpubScrollingReaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    static EpubScrollingActivity start(Intent intent) throws Exception {
        ActivityController<EpubScrollingActivity> controller = Robolectric.buildActivity(EpubScrollingActivity.class, intent).setup();
        SignedIn.await(() -> controller.get().adapter != null);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static EpubScrollingContentFragment page(EpubScrollingActivity reader) {
        return (EpubScrollingContentFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
    }

    static String shownHtml(EpubScrollingActivity reader) {
        return shadowOf(page(reader).webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Sends only a down and an up, 100 ms apart at x 100, with no move events between them; the
     * reader judges the drag from these two alone.
     */
    static void drag(android.view.View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void opensBookAndScrollsThroughFiles() throws Exception {
        EpubScrollingActivity reader = start(ReaderBooks.open(context, EpubScrollingActivity.class, 101, false));
        assertEquals(4, reader.adapter.getCount());
        assertTrue(shownHtml(reader).contains("images/book-cover.jpg"));

        // dragged up past its end, the page gives way to the next file
        drag(page(reader).webView, 600, 100);
        assertEquals(1, reader.viewPager.getCurrentItem());
        assertTrue(shownHtml(reader).contains("The lighthouse keeper counted the ships"));

        // pulled down at its top, the page's script asks for the previous one
        page(reader).new ReaderJsBridge(reader).GoPreviousPage();
        assertEquals(0, reader.viewPager.getCurrentItem());
    }

    @Test
    public void lastReadPointIsSavedAndRestored() throws Exception {
        Intent intent = ReaderBooks.open(context, EpubScrollingActivity.class, 101, false);
        EpubScrollingActivity reader = start(intent);
        // Index 3 is saved as 0003.htm, and with point k1 the progress becomes 8.
        reader.openPage(3, -1);
        page(reader).new ReaderJsBridge(reader).SetLastReadPoint("k1");
        SignedIn.await(() -> reader.prefs.getString("LastReadHtmlFile-101", "").equals("0003.htm"));
        assertEquals(8, reader.readingProgressBar.getProgress());

        // Reopening with the same intent lands on item 3 and scrolls to element 1, taken from
        // point k1.
        EpubScrollingActivity reopened = start(intent);
        assertEquals(3, reopened.viewPager.getCurrentItem());
        assertTrue(shownHtml(reopened).contains("doScrolling(1)"));
    }
}
