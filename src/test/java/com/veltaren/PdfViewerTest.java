/*
 * Tests the PDF reader activity on books fetched from the session's server. openReaderIntent adds
 * a book through the API, downloads its file with Ion into the folder My Library uses, and builds
 * the extras the reader reads. open starts the reader, waits for its loading dialog to close and
 * opens the tools popup so that next can turn pages. The tests check page counts, the saved page
 * after reopening, cleanup of the decrypted cache, failure on a missing file, and the buy prompt
 * at the end of a sample.
 */
package com.veltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

import stubserver.SignedIn;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.BookRecord;
import unnamed.UserSession;

/** My Library's PDF reader on a book from the store stand-in: decrypt, saved page, tools popup, sample limit. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    @Rule
    public final SignedIn session = new SignedIn();

    /** Adds the book (bought, or "atl" as a sample), downloads its file as My Library does and gives openReader's intent. */
    private Intent openReaderIntent(int id, Map<String, ?> addParams) throws Exception {
        // A one-element array lets the callback lambda hand back its result, because a local
        // captured by a lambda must be effectively final.
        JsonObject[] reply = new JsonObject[1];
        // The raw Map cast lets the caller's Map<String, ?> be passed as Ion's body parameters.
        // The parameters are posted to the API base URL.
        Ion.with(context).load(ApiUrls.getBaseUrl()).setBodyParameters((Map) addParams).asJsonObject().setCallback((e, r) -> reply[0] = r);
        SignedIn.await(() -> reply[0] != null);
        BookRecord book = BookRecord.parseFromServer(reply[0], UserSession.email, UserSession.profileId);
        // The sample flag picks the folder: "samplebooks" for samples and "booksV5" for bought
        // books. The same flag is passed to the reader as "ibs".
        Boolean sample = book.parseSampleFlag(UserSession.email, UserSession.profileId);
        File file = new File(context.getExternalFilesDir(sample ? "samplebooks" : "booksV5"), book.getFileName());
        File[] done = new File[1];
        // Ion writes the response body into the file. The callback's non-null file marks the end
        // of the download.
        Ion.with(context).load(book.getFileUrl()).write(file).setCallback((e, f) -> done[0] = f);
        SignedIn.await(() -> done[0] != null);
        Intent intent = new Intent(context, PdfViewerActivity.class);
        // The reader is told the folder, session and book details under its own short extra keys.
        // Every value comes from the session or from the parsed book record.
        intent.putExtra("BooksFolderPath", file.getParent());
        intent.putExtra("email", UserSession.email);
        intent.putExtra("pId", UserSession.profileId);
        intent.putExtra("tokenId", UserSession.token);
        intent.putExtra("ei", book.getBookId());
        intent.putExtra("dk", book.getDownloadKey());
        intent.putExtra("fn", book.getFileName());
        intent.putExtra("tp", book.getTotalPage());
        intent.putExtra("ibs", sample);
        return intent;
    }

    /** Starts the reader and waits for its first page; the tools popup is opened from the tools button. */
    private PdfViewerActivity open(Intent intent) throws Exception {
        PdfViewerActivity reader = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        // The progress dialog closes once the first page is shown, or once loading has failed.
        SignedIn.await(() -> !reader.progressDialog.isShowing());
        // Clicking the button inside the button popup shows bookToolsPopup, which holds the page
        // controls that next uses.
        reader.bookToolsButtonPopup.getContentView().findViewById(R.id.btn_book_tools).performClick();
        return reader;
    }

    private static void next(PdfViewerActivity reader) {
        reader.bookToolsPopup.getContentView().findViewById(R.id.btn_next_page).performClick();
    }

    private static void back(Activity activity) {
        // A full back press needs both the key-down and the key-up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensAtSavedPageAndKeepsNoPlainCopy() throws Exception {
        // Gives the account credit before book 102 is added.
        session.server.giveCredit(SignedIn.EMAIL, 25000);
        Intent intent = openReaderIntent(102, ApiUrls.createPwcaatlParams(UserSession.email, UserSession.token,
                UserSession.profileId, AppConfig.apiKey, "102", ""));
        PdfViewerActivity reader = open(intent);
        // The 10-page book opens at page 0 on a first read.
        assertEquals(10, reader.pdfView.getPageCount());
        assertEquals(0, reader.currentPage);
        // The decrypted copy would be named after the book id inside cachePath. It must not exist
        // while reading.
        File plain = new File(reader.cachePath, "102.pdf");
        assertFalse(plain.exists());

        // Five next-page clicks starting from page 0 land on page 5.
        for (int i = 0; i < 5; i++) next(reader);
        assertEquals(5, reader.currentPage);
        assertTrue(reader.bookToolsPopup.isShowing());
        // The first back press only closes the tools popup; the activity stays open.
        back(reader);
        assertFalse(reader.bookToolsPopup.isShowing());
        // back again: saves the page and wipes the decrypted cache before leaving
        back(reader);
        assertFalse(new File(reader.cachePath).exists());
        assertTrue(reader.isFinishing());

        // The same intent reopens the book. Page 5 must come back both in the activity's field and
        // in the PDF view.
        PdfViewerActivity again = open(intent);
        assertEquals(5, again.currentPage);
        assertEquals(5, again.pdfView.getCurrentPage());
    }

    @Test
    public void unreadableBookClosesLoadingWithMessage() throws Exception {
        session.server.giveCredit(SignedIn.EMAIL, 25000);
        Intent intent = openReaderIntent(102, ApiUrls.createPwcaatlParams(UserSession.email, UserSession.token,
                UserSession.profileId, AppConfig.apiKey, "102", ""));
        // Deletes the downloaded file so that the reader has nothing to decrypt.
        assertTrue(new File(intent.getStringExtra("BooksFolderPath"), intent.getStringExtra("fn")).delete());
        PdfViewerActivity reader = Robolectric.buildActivity(PdfViewerActivity.class, intent).setup().get();
        SignedIn.await(() -> !reader.progressDialog.isShowing());
        // Failed loading shows the problem_msg toast and closes the screen.
        assertEquals(context.getString(R.string.problem_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(reader.isFinishing());
    }

    @Test
    public void sampleStopsAtItsLastPageAndBuyReturnsStoreUrl() throws Exception {
        // 20 pages: the sample is pages 0..2 ((20 - 1) * 20%); a 10-page book's sample is one page and never prompts
        Intent intent = openReaderIntent(120, ApiUrls.createPurchaseParams(UserSession.email, UserSession.token,
                UserSession.profileId, AppConfig.apiKey, "120"));
        // Book 120 is added with purchase parameters, and the server reports it as a sample.
        assertTrue(intent.getBooleanExtra("ibs", false));
        PdfViewerActivity reader = open(intent);
        assertEquals(3, reader.pdfView.getPageCount());

        next(reader);
        // After moving to page 1 no buy dialog is showing yet. A dialog shown earlier could be the
        // latest one, hence the instanceof check rather than a null check.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        next(reader);
        next(reader);
        // Page 2 is the sample's last page. Reaching it opens the buy AlertDialog.
        assertEquals(2, reader.currentPage);
        AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(buy);
        buy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click, so that the result and finish are in place
        // before they are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        // The result carries the store URL for this book, with os=2 and book=120, for the caller
        // to open.
        assertEquals(session.server.baseUrl() + "/store?os=2&book=120", shadowOf(reader).getResultIntent().getStringExtra("url"));
        assertTrue(reader.isFinishing());
    }
}
