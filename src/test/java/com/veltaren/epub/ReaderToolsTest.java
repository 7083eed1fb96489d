/*
 * Tests the tools screen the paging reader starts for a result: the contents and notes tabs,
 * search, and how a chosen place returns to the reader. A test presses a reader button, builds the
 * tools activity from the intent the reader asked to start, clicks a link in one of its WebViews,
 * and hands the tools' result back with giveBack. The reader's shown HTML is then checked. Two
 * tests call EpubBook and the snippet method directly: one on a zip built in memory, one on plain
 * strings.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.veltaren.R;
import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.tools.EpubViewerToolsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.veltaren.data.BookData;

import stubserver.SignedIn;
import unnamed.BookDatabaseHelper;
import unnamed.EpubBook;
import unnamed.EpubToolsFragment;
import unnamed.HighlightEntry;

/** Reader tools: contents, highlights and notes with removal, search; a chosen place opens in the reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    /**
     * Runs 100 ms of the main looper so posted fragment and page loads have happened before the
     * next step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Prefix of the local content URLs of the current book; links are appended to it and results
     * compared with it.
     */
    static String base() {
        return "content://com.veltaren.android.localfile/" + EpubBook.bookDirectory + "/";
    }

    static void click(WebView webView, String link) {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, base() + link);
    }

    // starts the tools the reader asked for, clicks a link there and hands the result back
    static EpubViewerToolsActivity tools(EpubPagingActivity reader) {
        // peek leaves the recorded start in place, so giveBack can still take that intent with
        // getNextStartedActivityForResult.
        EpubViewerToolsActivity tools = Robolectric.buildActivity(EpubViewerToolsActivity.class,
                shadowOf(reader).peekNextStartedActivityForResult().intent).setup().get();
        idle();
        return tools;
    }

    static void giveBack(EpubPagingActivity reader, EpubViewerToolsActivity tools) {
        // Choosing a link is expected to finish the tools screen.
        assertTrue(tools.isFinishing());
        // Delivers the tools' result intent to the reader as RESULT_OK for the request it started.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(tools).getResultIntent());
    }

    @Test
    public void contentsOpenTheChosenChapter() throws Exception {
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        reader.findViewById(R.id.btn_toc).performClick();
        EpubViewerToolsActivity tools = tools(reader);
        tools.viewPager.setCurrentItem(0, false);
        idle();
        // The fragment tagged f0 is the tools pager's page 0, the contents.
        EpubToolsFragment toc = (EpubToolsFragment) tools.getSupportFragmentManager().findFragmentByTag("f0");
        // Contents links carry a "?toc=" marker before the anchor.
        assertTrue(shadowOf(toc.webView).getLastLoadDataWithBaseURL().data.contains("href=\"0003.htm?toc=#k2\">Chapter Three, the map</a>"));

        click(toc.webView, "0003.htm?toc=#k2");
        // The marker is dropped and the link made absolute: 0003.htm?toc=#k2 comes back as the
        // base prefix plus 0003.htm#k2 in GoToToc.
        assertEquals(base() + "0003.htm#k2", shadowOf(tools).getResultIntent().getStringExtra("GoToToc"));
        giveBack(reader, tools);
        assertTrue(EpubPagingReaderTest.shownHtml(reader).contains("Note: the lighthouse still stands"));
        // The reader is expected to show chapter 0003, which holds the note text, and move to
        // element 2.
        assertTrue(EpubPagingReaderTest.shownHtml(reader).contains("goToElement(2)"));
    }

    @Test
    public void notesListAndRemovesHighlights() throws Exception {
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        BookDatabaseHelper db = new BookDatabaseHelper(context);
        HighlightEntry h = new HighlightEntry();
        h.setId(5);
        h.setStart(40);
        h.setEnd(46);
        h.setStyle(2);
        h.setText("ships");
        h.setNote("counted nightly");
        h.setExtraId("1");
        h.setHashFileName("0001");
        h.setBookIndex(101);
        h.setStatus(3);
        // Written straight to the table so the notes tab has a highlight with a note to list.
        db.insertHighlight(h);

        reader.findViewById(R.id.btn_toc).performClick();
        EpubViewerToolsActivity tools = tools(reader);
        tools.viewPager.setCurrentItem(1, false);
        idle();
        EpubToolsFragment notes = (EpubToolsFragment) tools.getSupportFragmentManager().findFragmentByTag("f1");
        // The notes page loads asynchronously; await polls until the WebView has been given its
        // HTML.
        SignedIn.await(() -> shadowOf(notes.webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(notes.webView).getLastLoadDataWithBaseURL().data;
        // Each item carries the highlight's style class and an hl-id-file class, here hl-5-0001.
        assertTrue(html.contains("<div class=\"item highlight-green hl-5-0001\">"));
        assertTrue(html.contains("Chapter One") && html.contains("ships") && html.contains("counted nightly"));

        // A removal link names the highlight and its file; the row is deleted and the page is told
        // to drop item hl-5-0001 in place rather than reloaded.
        click(notes.webView, "?RemoveHighlight=1&HighlightId=5&HtmlFileName=0001");
        assertNull(db.getHighlightByKey(101, "0001", "5"));
        assertEquals("javascript:(function(){removeHighlightItem('hl-5-0001');})()", shadowOf(notes.webView).getLastLoadedUrl());
    }

    @Test
    public void bookReadsChaptersNamedInCapitalsOrHtmlAndRefusesABrokenArchive() throws Exception {
        // An in-memory archive whose manifest names one chapter with a capitalised .htm name and
        // one with a lowercase .html name.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            String[][] entries = {{"content.opf", "<package><manifest><item href=\"Part1.htm\"/><item href=\"part2.html\"/></manifest></package>"},
                    {"Part1.htm", "<html><body><p>One</p></body></html>"}, {"part2.html", "<html><body><p>Two</p></body></html>"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        String folder = context.getCacheDir().getPath();
        assertTrue(new EpubBook(context, new BookData(), folder, "", "", "", 0).extractArchive(zip.toByteArray()));
        // Three pages are expected, with the two chapters at positions 1 and 2 in manifest order.
        assertEquals(3, EpubBook.pages.size());
        assertTrue(EpubBook.pages.get(1).html.contains("One") && EpubBook.pages.get(2).html.contains("Two"));
        // cut inside the first entry's data
        assertFalse(new EpubBook(context, new BookData(), folder, "", "", "", 0).extractArchive(Arrays.copyOf(zip.toByteArray(), 60)));
    }

    @Test
    public void searchSnippetKeepsMatchWithoutSpaceAfterIt() {
        // 80 dashes make the text longer than the snippet keeps.
        String tail = "-".repeat(80);
        EpubViewerToolsActivity tools = new EpubViewerToolsActivity();
        // The snippet keeps the match and the 50 characters after it: "ships" plus 80 dashes gives
        // "ships" plus 50 dashes, and with "the " before the match those words are kept too.
        assertEquals("ships" + tail.substring(0, 50), tools.getSearchSnippet("ships" + tail, "ships"));
        assertEquals("the ships" + tail.substring(0, 50), tools.getSearchSnippet("the ships" + tail, "ships"));
    }

    @Test
    public void searchFindsHitsAcrossPagesAndJumpsToOne() throws Exception {
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        reader.findViewById(R.id.btn_search).performClick();
        ((EditText) reader.findViewById(R.id.search)).setText("ships");
        reader.findViewById(R.id.search_go).performClick();
        EpubViewerToolsActivity tools = tools(reader);
        // Search results are built asynchronously; await polls until the results page is loaded.
        SignedIn.await(() -> shadowOf(tools.webView).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(tools.webView).getLastLoadDataWithBaseURL().data;
        // Each hit links to its pager position and body child index; "ships" is found on pages 1
        // and 2.
        assertTrue(html.contains("href=\"?ViewPagerPosition=1&BodyChildIndex=1\""));
        assertTrue(html.contains("href=\"?ViewPagerPosition=2&BodyChildIndex=1\""));
        // The matched word is wrapped in a highlight span inside its surrounding text.
        assertTrue(html.contains("the <span class=\"highlight\">ships</span> stayed away"));

        // Choosing the hit on page 2, child 1, makes the reader show page 2 and move to element 1.
        click(tools.webView, "?ViewPagerPosition=2&BodyChildIndex=1");
        giveBack(reader, tools);
        assertTrue(EpubPagingReaderTest.shownHtml(reader).contains("In winter the harbour froze"));
        assertTrue(EpubPagingReaderTest.shownHtml(reader).contains("goToElement(1)"));
    }
}
