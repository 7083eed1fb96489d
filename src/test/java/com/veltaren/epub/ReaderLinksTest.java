/*
 * Feeds link URLs to the readers' WebView clients as if the user tapped them and checks what the
 * reader does. Foot-note links expand a bottom sheet holding the note's HTML, and
 * table-of-contents links open their chapter. In a sample book, links to "none" or to a chapter
 * outside the sample show a toast instead. The paging test uses book 104, held as a sample, and
 * the scrolling test uses book 101, held in full.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.SignedIn;
import unnamed.EpubBook;
import unnamed.EpubReaderFragment;

/** Links inside a page: table-of-contents links, foot notes, and the sample-only message of a sample book. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinksTest {
    /**
     * Start of the toast text a sample book shows for a link it cannot follow; checks compare with
     * startsWith.
     */
    private static final String SAMPLE_ONLY = "\u062f\u0631 \u0646\u0633\u062e\u0647 \u0646\u0645\u0648\u0646\u0647";
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    static boolean click(WebView webView, String link) {
        // Builds the local content URL a page link resolves to, under the current book's
        // directory, and returns whether the client took over the link instead of letting the
        // WebView load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "content://com.veltaren.android.localfile/" + EpubBook.bookDirectory + "/" + link);
    }

    @Test
    public void pagingReaderFollowsLinksOfASampleBook() throws Exception {
        // book 104 is priced: the library holds its sample
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 104, false));
        assertEquals("true", reader.book.IsBookSample);
        reader.openPage(1, -1);
        EpubReaderFragment page = (EpubReaderFragment) reader.adapter.getItem(reader.viewPager.getCurrentItem());
        // Enables actions on the page before its links are clicked.
        page.new JsBridge(reader).SetWebViewCanDoAction(true);

        assertTrue(click(page.webView, "0003.htm#_ftn1"));
        // Runs the main thread's work for one second of clock time so the bottom sheet has
        // expanded and the note is loaded before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, reader.bottomSheetBehavior.getState());
        assertTrue(shadowOf(reader.noteWebView).getLastLoadDataWithBaseURL().data.contains("the lighthouse still stands"));

        // Neither "none" nor chapter 0009 is in the sample, so both show the sample toast; the
        // toast is reset between them so the second check cannot pass on the first toast.
        click(page.webView, "none");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(SAMPLE_ONLY));
        ShadowToast.reset();
        click(page.webView, "0009.htm#_Toc9");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(SAMPLE_ONLY));

        // Chapter 0002 is in the sample and opens in the reader.
        click(page.webView, "0002.htm#_Toc2");
        assertTrue(EpubPagingReaderTest.shownHtml(reader).contains("In winter the harbour froze"));
    }

    @Test
    public void scrollingReaderFollowsLinks() throws Exception {
        EpubScrollingActivity reader = EpubScrollingReaderTest.start(ReaderBooks.open(context, EpubScrollingActivity.class, 101, false));
        reader.openPage(1, -1);
        WebView webView = EpubScrollingReaderTest.page(reader).webView;

        assertTrue(click(webView, "0003.htm#_ftn1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, reader.bottomSheetBehavior.getState());
        assertTrue(shadowOf(reader.noteWebView).getLastLoadDataWithBaseURL().data.contains("the lighthouse still stands"));

        // "none" links only answer in a sample
        click(webView, "none");
        // A full book shows no toast at all for such a link.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        click(webView, "0003.htm#_Toc3");
        // The contents link to chapter 0003 leaves the pager on item 3.
        assertEquals(3, reader.viewPager.getCurrentItem());
    }
}
