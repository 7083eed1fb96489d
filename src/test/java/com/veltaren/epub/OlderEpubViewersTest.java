/*
 * Runs EpubViewerActivity, EpubViewerActivity2 and EpubViewerToolsActivity on book 101. book()
 * turns the newer reader's intent from ReaderBooks into the older viewers' form. It downloads the
 * book's single HTML from the stub server into the books folder and copies each extra across as a
 * string. opensOnFirstPage waits for the cover, taps it and checks the first page. The tools test
 * reaches its screen through the paging reader's contents button.
 */
package com.veltaren.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.veltaren.EpubViewerActivity;
import com.veltaren.EpubViewerActivity2;
import com.veltaren.R;
import com.veltaren.epub.paging.EpubPagingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.SignedIn;

/** The older EPUB viewers open a book downloaded in their shape and show its first page; the older tools show the contents. */
@RunWith(RobolectricTestRunner.class)
public class OlderEpubViewersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    // the book as My Library gets it, in the older viewers' one-HTML shape, with their string extras
    private Intent book(Class<?> viewer) throws Exception {
        // Only the folder, the file name and the extras are taken from this intent; the book
        // itself is replaced below.
        Intent reader = ReaderBooks.open(context, viewer, 101, false);
        File file = new File(reader.getStringExtra("BooksFolderPath"), reader.getStringExtra("fn"));
        // Overwrites the file the viewer will read with the stub server's one-HTML form of book
        // 101.
        try (InputStream in = new URL(session.server.baseUrl() + "/html/101").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent intent = new Intent(context, viewer);
        for (String key : new String[]{"email", "pId", "tokenId", "dk", "fn", "bt"})
            intent.putExtra(key, reader.getStringExtra(key));
        // The folder moves from BooksFolderPath to the key the older viewers read.
        intent.putExtra("appDataFolder", reader.getStringExtra("BooksFolderPath"));
        // These are not strings in the reader intent, so each is turned into one: int 101 becomes
        // "101", and a missing key would become "null".
        for (String key : new String[]{"ei", "tp", "ibs"})
            intent.putExtra(key, String.valueOf(reader.getExtras().get(key)));
        return intent;
    }

    private static String shown(WebView webView) {
        // Returns an empty string until the first load, so the awaits can call contains before
        // anything is shown.
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    // opens on the cover once the book is read; a tap on it shows the first page
    private static void opensOnFirstPage(Activity viewer) throws Exception {
        WebView webView = viewer.findViewById(R.id.webView1);
        SignedIn.await(() -> shown(webView).contains("_files/book-cover.jpg"));
        long t = SystemClock.uptimeMillis();
        // Down and up at one point and one time make a tap rather than a drag.
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
        SignedIn.await(() -> shown(webView).contains("Chapter One"));
        String page = shown(webView);
        // The first page keeps the k0 heading id, the chapters in order and a footnote link
        // rewritten to a kr-anchor query.
        assertTrue(page.contains("<h1 id=\"k0\">Chapter One</h1>"));
        assertTrue(page.indexOf("Chapter One") < page.indexOf("Chapter Three"));
        assertTrue(page.contains("href=\"?kr-anchor=_ftn1\""));
    }

    @Test
    public void firstViewerShowsFirstPage() throws Exception {
        opensOnFirstPage(Robolectric.buildActivity(EpubViewerActivity.class, book(EpubViewerActivity.class)).setup().get());
    }

    @Test
    public void secondViewerShowsFirstPage() throws Exception {
        EpubViewerActivity2 viewer = Robolectric.buildActivity(EpubViewerActivity2.class, book(EpubViewerActivity2.class)).setup().get();
        opensOnFirstPage(viewer);
        // the sample's buy link takes the session token to the store over https only
        WebView webView = viewer.findViewById(R.id.webView1);
        // Feeds the sample's buy link straight to the viewer's WebViewClient, as a click in the
        // page would.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "kr-buybook");
        assertTrue(shadowOf(viewer).getNextStartedActivity().getStringExtra("url").startsWith("https://"));
    }

    @Test
    public void olderToolsShowContents() throws Exception {
        EpubPagingActivity reader = EpubPagingReaderTest.start(ReaderBooks.open(context, EpubPagingActivity.class, 101, false));
        reader.findViewById(R.id.btn_toc).performClick();
        // Takes the intent the contents button started for a result and points it at the older
        // tools screen, keeping the same extras.
        Intent intent = shadowOf(reader).peekNextStartedActivityForResult().intent.setClass(context, com.veltaren.EpubViewerToolsActivity.class);
        com.veltaren.EpubViewerToolsActivity tools = Robolectric.buildActivity(com.veltaren.EpubViewerToolsActivity.class, intent).setup().get();
        // Each contents link carries a toc query before the anchor.
        assertTrue(shown(tools._webView).contains("href=\"0003.htm?toc=#k2\">Chapter Three, the map</a>"));

        shadowOf(tools._webView).getWebViewClient().shouldOverrideUrlLoading(tools._webView, "0003.htm?toc=#k2");
        // Following a link drops the query, so 0003.htm?toc=#k2 comes back as 0003.htm#k2, and the
        // tools screen finishes.
        assertEquals("0003.htm#k2", shadowOf(tools).getResultIntent().getStringExtra("GoToToc"));
        assertTrue(tools.isFinishing());
    }
}
