/*
 * Drives MyLibraryFragment inside MainActivity against a StoreServer that signIn starts, after
 * adding the given books with SignedIn.add. The fragment renders its list as HTML through
 * loadDataWithBaseURL, so tests read it with MainScreen.html and await elements such as id="b101".
 * Book actions are started by handing "do?" URLs to the WebView client (link) and by calling
 * onContextItemSelected with item ids (menu). Results are read through a separate
 * BookDatabaseHelper and the activity's preferences, which hold the synced flag, the server's
 * modified date and pending ids.
 */
package unnamed;

import static com.veltaren.main.MainScreen.confirm;
import static com.veltaren.main.MainScreen.html;
import static com.veltaren.main.MainScreen.idle;
import static com.veltaren.main.MainScreen.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.gson.JsonArray;
import com.veltaren.PdfViewerActivity;
import com.veltaren.R;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.BookData;
import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;
import com.veltaren.main.MainActivity;
import com.veltaren.main.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.SignedIn;

/** The My Library tab against the store stand-in: sync, list, shelves, book menu, open, report. */
@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SignedIn session;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MyLibraryFragment library;

    /**
     * These static fields outlive a test in the same JVM. Resetting them makes each test start as
     * a new process would, and the tests set syncAllowed back to true to act as a later process.
     */
    @Before
    public void newProcess() {
        MyLibraryFragment.syncAllowed = true;
        MyLibraryFragment.needsReload = false;
    }

    @After
    public void stop() {
        // The session is null when a test fails before calling signIn.
        if (session != null) session.server.stop();
    }

    /**
     * The books are added on the server before open(), so the first sync after opening already
     * finds them.
     */
    private void signIn(int... books) throws Exception {
        session = new SignedIn(context);
        session.add(books);
    }

    /** Starts the main screen and taps the My Library tab. */
    private void open() {
        // The controller is kept so the signed-out test can pause and resume the activity.
        controller = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        MainScreen.tab(activity, R.id.main_bottom_nav_tab_mylibrary);
        library = (MyLibraryFragment) activity.myLibraryFragment;
    }

    /** Opens the tab and waits for the books and for the shelves' sync that follows them. */
    private void openSynced(String... shown) throws Exception {
        open();
        // Waits for each given id's element in the list HTML, then for collections to be set,
        // which these tests take as the shelves' sync being done.
        for (String id : shown) SignedIn.await(() -> html(library.webView).contains("id=\"b" + id + "\""));
        SignedIn.await(() -> library.collections != null);
    }

    private void link(String query) {
        shadowOf(library.webView).getWebViewClient().shouldOverrideUrlLoading(library.webView,
                "content://com.veltaren.android.localfile" + library.coversFolder + "/do?" + query);
    }

    /** Follows a book's link and waits for its opening to be reported (the reply stores a new date). */
    private void openBook(int id) throws Exception {
        // The date is read before the link is followed. The wait then ends only once the open
        // report's reply has stored a different date.
        String date = activity.preferences.getString(AppConfig.prefLibraryModifiedDate, "");
        link("rbdb=" + id);
        SignedIn.await(() -> !date.equals(activity.preferences.getString(AppConfig.prefLibraryModifiedDate, "")));
    }

    private void menu(int item) {
        // A RoboMenuItem carries only the id, so the fragment acts on whichever book the last
        // "sm=" link selected. The idle then runs what it posted.
        library.onContextItemSelected(new RoboMenuItem(item));
        idle();
    }

    /** The app's database, through a helper of its own: the app's helper closes its connection while syncing. */
    private BookDatabaseHelper db() {
        return new BookDatabaseHelper(context);
    }

    private BookRecord book(int id) {
        // Returns null once the book's row is gone, which several tests assert.
        return db().getBookById(id);
    }

    /** Opens the shelf menu and picks the entry with this title. */
    private void pickShelf(String title) {
        // The popup comes from the shadow application's latest popup window. Every entry whose
        // title matches is clicked by position, and a title that matches nothing clicks nothing.
        library.rootView.findViewById(R.id.btn_show_mylibrary_collections).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) list.performItemClick(null, i, 0);
        }
        idle();
    }

    private Dialog submitShelfDialog(String title) {
        // Fills the title field of the dialog on top and presses its submit button. The caller
        // must have opened a shelf dialog first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_collection_title)).setText(title);
        dialog.findViewById(R.id.btn_submit).performClick();
        return dialog;
    }

    /**
     * Signed out, the WebView loads the bundled sign-in page and needsReload is set. After signing
     * in, pause and resume show loading.htm's HTML and then the list.
     */
    @Test
    public void signedOutShowsSignInPageThenLoadingPageThenLibrary() throws Exception {
        open();
        assertEquals("file:///android_asset/html/signinsignup.htm", shadowOf(library.webView).getLastLoadedUrl());
        assertTrue(MyLibraryFragment.needsReload);

        // the sign-in page finishes; the screen comes back
        signIn(101);
        controller.pause().resume();
        assertTrue(html(library.webView).contains(AppConfig.readAsset(context, "html/loading.htm")));
        SignedIn.await(() -> html(library.webView).contains("id=\"b101\""));
        // The split regex cuts mylibrary.htm at its "[BodyContents]" marker. The list must start
        // with the template text before it, so the books fill the place where the marker was.
        assertTrue(html(library.webView).startsWith(AppConfig.readAsset(context, "html/mylibrary.htm").split("\\[BodyContents]")[0]));
    }

    @Test
    public void fullSyncFillsBooksAndShelvesThenChecksForChangesOncePerProcess() throws Exception {
        signIn(101, 104);
        // This call with the title "Poems" puts a shelf on the server before the tab opens, so the
        // full sync is expected to bring one shelf down.
        session.call(ApiUrls.createAmlcParams(UserSession.token, AppConfig.apiKey, "Poems"));
        openSynced("101", "104");
        // The full sync sets prefLibrarySynced to true on success.
        assertTrue(activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false));
        SignedIn.await(() -> db().getAllMyLibraryCollections().size() == 1);
        assertEquals("Poems", db().getAllMyLibraryCollections().get(0).getTitle());
        // the full sync used up this process's change check
        assertFalse(MyLibraryFragment.syncAllowed);

        // next process: the first check only stores the server's date
        MyLibraryFragment.syncAllowed = true;
        // With the check allowed again, the first refreshBookList only stores the server's date;
        // no books change.
        library.refreshBookList();
        SignedIn.await(() -> !activity.preferences.getString(AppConfig.prefLibraryModifiedDate, "").isEmpty());
        // another device adds a book; the next process's check finds a new date and syncs
        session.add(102);
        // session.add changed the server's date, so this check finds a new date and syncs, and
        // book 102 appears.
        MyLibraryFragment.syncAllowed = true;
        library.refreshBookList();
        SignedIn.await(() -> html(library.webView).contains("id=\"b102\""));
        assertNotNull(book(102));
    }

    /**
     * After the server ends the session, the refresh reply signs the app out. The saved TokenID
     * becomes empty and the local books are deleted.
     */
    @Test
    public void signoutReplyLogsOut() throws Exception {
        signIn(101);
        openSynced("101");
        session.server.endSession(SignedIn.EMAIL);
        library.rootView.findViewById(R.id.btn_refresh).performClick();
        SignedIn.await(() -> !UserSession.isLoggedIn);
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("TokenID", ""));
        assertNull(book(101));
    }

    @Test
    public void listShowsCoversBadgesAndLoadsMore() throws Exception {
        signIn(101, 103, 104);
        openSynced("101", "103", "104");
        String list = html(library.webView);
        // The (?s) flag lets "." match line breaks, so each pattern can span the whole document.
        // The third passes only because nothing after b101 carries the sample span, which puts
        // b104 before b101.
        assertTrue(list.matches("(?s).*id=\"b104\".*<span class=\"sample\">.*"));
        assertTrue(list.matches("(?s).*id=\"b103\".*audio-book-icon.*id=\"b101\".*"));
        assertFalse(list.matches("(?s).*id=\"b101\".*<span class=\"sample\">.*"));
        for (int id : new int[]{101, 103, 104}) {
            // Each cover is saved in coversFolder under AppConfig.toFileName of its image URL. The
            // audiobook 103 also gets its square image.
            File cover = new File(library.coversFolder, AppConfig.toFileName(book(id).getImageUrl()));
            SignedIn.await(cover::exists);
        }
        assertTrue(new File(library.coversFolder, AppConfig.toFileName(book(103).getImageSquareUrl())).exists());

        // the oldest book is not here yet; the page asks for more on the "all books" shelf
        db().deleteBook(101);
        // Book 101 was just deleted locally, and LoadMoreBooks is called with the shelf of all
        // books selected.
        pickShelf("همه کتاب\u200cها");
        ((MyLibraryFragment.JsBridge) shadowOf(library.webView).getJavascriptInterface("Android")).LoadMoreBooks();
        // String.valueOf guards against no URL being loaded yet. The next page arrives as a
        // loadUrl whose script appends the new rows with insertAdjacentHTML, and it restores book
        // 101 to the database.
        SignedIn.await(() -> String.valueOf(shadowOf(library.webView).getLastLoadedUrl()).contains("insertAdjacentHTML"));
        assertTrue(shadowOf(library.webView).getLastLoadedUrl().contains("id=\"b101\""));
        assertNotNull(book(101));
    }

    @Test
    public void shelvesAreCreatedPickedRenamedAndDeletedAndBooksMoved() throws Exception {
        signIn(101, 31337);
        openSynced("101", "31337");
        pickShelf("+ ایجاد قفسه کتاب");
        submitShelfDialog("Poems");
        SignedIn.await(() -> db().getAllMyLibraryCollections().size() == 1);
        int shelf = db().getAllMyLibraryCollections().get(0).getId();
        // Creating the shelf on the server gives it an id, which the test requires to be above 10.
        assertTrue(shelf > 10);

        // move the books onto the shelf from their menus (a five-digit id too)
        for (int id : new int[]{101, 31337}) {
            // "sm=" selects the book, and item 8 opens the shelf dialog. Its radio buttons use the
            // shelf ids as view ids, so check(shelf) picks the new shelf.
            link("sm=" + id);
            menu(8);
            Dialog select = ShadowDialog.getLatestDialog();
            ((RadioGroup) select.findViewById(R.id.rg_mylibrary_collectios)).check(shelf);
            select.findViewById(R.id.btn_submit).performClick();
            SignedIn.await(() -> book(id).getCollectionId() == shelf);
        }

        pickShelf("Poems");
        // Picking the shelf by title sets selectedCollectionId to its id and lists only its books.
        assertEquals(shelf, library.selectedCollectionId);
        SignedIn.await(() -> html(library.webView).contains("id=\"b101\""));

        // The edit button reopens the title dialog for the selected shelf, so submitting renames
        // it instead of creating one.
        library.rootView.findViewById(R.id.btn_edit_mylibrary_collection).performClick();
        submitShelfDialog("Verse");
        SignedIn.await(() -> "Verse".equals(db().getMyLibraryCollectionById(shelf).getTitle()));

        library.rootView.findViewById(R.id.btn_edit_mylibrary_collection).performClick();
        // Deleting needs the alert confirmed. Afterwards no shelf is selected and book 101's
        // collection id is 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete_mylibrary_collection).performClick();
        confirm();
        SignedIn.await(() -> db().getAllMyLibraryCollections().isEmpty());
        assertEquals(0, library.selectedCollectionId);
        assertEquals(0, book(101).getCollectionId());
    }

    @Test
    public void bookMenuActions() throws Exception {
        signIn(101, 104);
        openSynced("101", "104");
        // a sample offers the full version and no read toggle; a file on the device can be deleted
        File file = new File(library.booksFolder, "101.epub");
        Files.write(file.toPath(), new byte[]{1});
        link("sm=104");
        ContextMenuBuilder sampleMenu = new ContextMenuBuilder(activity);
        // onCreateContextMenu fills the menu for the book selected by the last "sm=" link: the
        // sample 104 has item 2 and no item 4, while book 101 has item 5 and no item 2.
        library.onCreateContextMenu(sampleMenu, library.webView, null);
        assertNotNull(sampleMenu.findItem(2));
        assertNull(sampleMenu.findItem(4));
        link("sm=101");
        ContextMenuBuilder bookMenu = new ContextMenuBuilder(activity);
        library.onCreateContextMenu(bookMenu, library.webView, null);
        assertNull(bookMenu.findItem(2));
        assertNotNull(bookMenu.findItem(5));

        // Item 4 waits on the server before 101 reads as read. Item 5 deletes the file at once and
        // shows the toast asserted below.
        menu(4);
        SignedIn.await(() -> book(101).isRead());
        menu(5);
        assertFalse(file.exists());
        assertEquals("فایل کتاب حذف شد", ShadowToast.getTextOfLatestToast());
        menu(7);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Item 3 pushes the store page of book 101 with the token, and item 1 pushes its comments
        // page. Back pops each one, so the next item again acts from the library.
        menu(3);
        assertTrue(page(activity).url.startsWith(AppConfig.baseUrl + "/store?book=101&t="));
        activity.onBackPressed();
        idle();
        menu(1);
        assertTrue(page(activity).url.startsWith(AppConfig.baseUrl + "/store?comments=1&book-id=101&t="));
        activity.onBackPressed();
        idle();
        // Item 6 removes the book only after the alert is confirmed and the server has replied.
        menu(6);
        confirm();
        SignedIn.await(() -> book(101) == null);
    }

    @Test
    public void openDownloadsTheBookThenStartsTheReaderItsTypeAndModeCallFor() throws Exception {
        signIn(101, 102, 103);
        openSynced("101", "102", "103");
        // Opening downloads the file first, hence the wait for a started activity. Extras:
        // BooksFolderPath is booksFolder, ei is the book id, and ibs is false.
        openBook(101);
        SignedIn.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent reader = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EpubPagingActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(library.booksFolder, reader.getStringExtra("BooksFolderPath"));
        assertEquals(101, reader.getIntExtra("ei", 0));
        assertFalse(reader.getBooleanExtra("ibs", true));
        assertTrue(reader.getBooleanExtra("CanGetHighlightFromServer", false));
        // the file came from the book's decrypted address and opens with its key
        byte[] bytes = Files.readAllBytes(new File(library.booksFolder, reader.getStringExtra("fn")).toPath());
        // The key string is 101 joined to the email, the profile id and getKeyString(). The int
        // turns into the text "101" because the next operand is a String.
        String key = AppConfig.decrypt(reader.getStringExtra("dk"), 101 + UserSession.email + UserSession.profileId + AppConfig.getKeyString());
        // EPUB is a ZIP container, and ZIP files begin with the bytes "PK", so these two bytes
        // show the decryption worked.
        assertEquals("PK", new String(new BookDecryptor(key).decrypt(bytes), 0, 2));

        // the reader sends back a store address
        shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("url", AppConfig.baseUrl + "/store?book=104"));
        // A url in the reader's result makes the activity push that store page on the current tab,
        // with "&t=" and the token appended.
        idle();
        assertEquals(AppConfig.baseUrl + "/store?book=104&t=" + UserSession.token, page(activity).url);
        activity.onBackPressed();
        idle();

        // Reading mode 1 starts EpubScrollingActivity, and this second open expects
        // CanGetHighlightFromServer to be false.
        activity.preferences.edit().putInt("ReaderReadingMode", 1).apply();
        openBook(101);
        Intent scrolling = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EpubScrollingActivity.class.getName(), scrolling.getComponent().getClassName());
        assertFalse(scrolling.getBooleanExtra("CanGetHighlightFromServer", true));
        // the reader asks for another book: it opens as if tapped
        String date = activity.preferences.getString(AppConfig.prefLibraryModifiedDate, "");
        // A BookID result reopens book 101 as if tapped. The await waits for the new open report's
        // date before the reader intent is taken.
        shadowOf(activity).receiveResult(scrolling, Activity.RESULT_OK, new Intent().putExtra("BookID", 101));
        SignedIn.await(() -> !date.equals(activity.preferences.getString(AppConfig.prefLibraryModifiedDate, "")));
        assertEquals(101, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("ei", 0));

        // Book 102 opens in PdfViewerActivity from samplesFolder, where SignedIn.add puts priced
        // books as samples.
        openBook(102);
        SignedIn.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pdf = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
        assertEquals(library.samplesFolder, pdf.getStringExtra("BooksFolderPath"));

        openBook(103);
        // openBook's wait has already covered the report, so the player intent is taken without
        // another await.
        ShadowActivity.IntentForResult player = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AudioBook2Activity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FROM_MY_LIBRARY", player.intent.getAction());
        assertEquals(2, ((BookData) player.intent.getSerializableExtra("audioBook_tableOfContents")).audioBooksTableOfContents.size());
    }

    @Test
    public void openedBooksAreReportedAndKeptPendingWhileOffline() throws Exception {
        signIn(101, 104);
        openSynced("101", "104");
        // The one-byte files stand in for books 101 and 104 as stored on the device.
        Files.write(new File(library.booksFolder, "101.epub").toPath(), new byte[]{1});
        Files.write(new File(library.samplesFolder, "104.epub").toPath(), new byte[]{1});
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        link("rbdb=101");
        // While offline, the id is kept in prefPendingMoves as ",101", each id with a leading
        // comma.
        SignedIn.await(() -> ",101".equals(activity.preferences.getString(AppConfig.prefPendingMoves, "")));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online, opening 104 reports the pending 101 with it and clears the list to an empty
        // string.
        openBook(104);
        assertEquals("", activity.preferences.getString(AppConfig.prefPendingMoves, "x"));
        // the server now lists the two opened books first, the last one opened on top
        JsonArray books = session.call(ApiUrls.createBooksParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, 0)).getAsJsonArray();
        // The server now lists the last book opened first, and the local latest last-read value
        // matches book 104's.
        assertEquals(104, BookRecord.parseFromServer(books.get(0).getAsJsonObject(), UserSession.email, UserSession.profileId).getBookId());
        assertEquals(101, BookRecord.parseFromServer(books.get(1).getAsJsonObject(), UserSession.email, UserSession.profileId).getBookId());
        assertEquals(book(104).getLastReadDate(), db().getLatestLastReadValue());

        // a report that fails keeps the id pending
        session.server.stop();
        // With the server stopped, the report fails and ",101" is kept for a later attempt.
        link("rbdb=101");
        SignedIn.await(() -> ",101".equals(activity.preferences.getString(AppConfig.prefPendingMoves, "")));
    }

    @Test
    public void failedRequestsCloseTheProgressDialog() throws Exception {
        signIn(101);
        openSynced("101");
        // another device removed the book: the server refuses to mark it read or to remove it
        session.call(ApiUrls.createDbfmlParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, "101"));
        // The server no longer holds book 101, so items 4 and 6 fail. The test still requires the
        // progress dialog to close each time.
        link("sm=101");
        menu(4);
        SignedIn.await(() -> !activity.progressDialog.isShowing());
        menu(6);
        confirm();
        SignedIn.await(() -> !activity.progressDialog.isShowing());
        // the re-sync a changed date starts fails
        session.server.stop();
        // The dialog is shown by hand, so the check proves that the failing syncWithServer closes
        // it.
        activity.showProgress();
        library.syncWithServer(false, false);
        SignedIn.await(() -> !activity.progressDialog.isShowing());
    }

    @Test
    public void failedSyncIsReportedAndNotMarkedDone() throws Exception {
        signIn(103);
        openSynced("103");
        // the books are cleared while their chapters stay; the next full sync meets those chapters
        db().clearBooks();
        // Clearing the synced flag makes the refresh run a full sync. It fails on the chapters
        // left behind, shows the asserted toast, leaves isIdle true and keeps the flag false.
        activity.preferences.edit().putBoolean(AppConfig.prefLibrarySynced, false).apply();
        library.rootView.findViewById(R.id.btn_refresh).performClick();
        SignedIn.await(() -> "بروزرسانی کتابخانه با خطا مواجه شد".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(library.isIdle);
        assertFalse(activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false));
    }

    @Test
    public void resyncInsertsUpdatesAndDeletes() throws Exception {
        signIn(101, 104);
        openSynced("101", "104");
        // another device adds a book, marks one read and removes one
        session.add(102);
        // The calls made with createSbairParams and createDbfmlParams change books 101 and 104 on
        // the server. The refresh then adds 102, deletes 104 and marks 101 read locally.
        session.call(ApiUrls.createSbairParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, "101"));
        session.call(ApiUrls.createDbfmlParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, "104"));
        library.rootView.findViewById(R.id.btn_refresh).performClick();
        SignedIn.await(() -> book(102) != null && book(104) == null);
        assertTrue(book(101).isRead());
    }
}
