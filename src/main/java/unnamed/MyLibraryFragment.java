/*
 * Shows the signed-in user's library as HTML built from the local book database and rendered in a
 * WebView, and carries out the actions the user takes on it. On creation, showLibrary either
 * builds the page from local data or first runs a full server sync. A full sync goes from
 * syncWithServer to syncBooksToDatabase and then to loadBookList. loadBookList renders the page,
 * downloads missing covers and ends with checkForSyncMyLibrary, which can start another full sync
 * when the server's modified date differs from the saved one. Links in the page are turned into
 * commands by the WebView client: an "rbdb" link opens a book and an "sm" link opens a context
 * menu for the book id it stores in selectedBookId. Each per-book or per-shelf action posts to the
 * same API base URL, updates the local database only when the reply reports success, and then
 * hides or reloads the affected HTML.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;

import com.veltaren.PdfViewerActivity;
import com.veltaren.R;
import com.veltaren.ShowPageActivity;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.controls.CustomizedWebView;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.epub.paging.EpubPagingActivity;
import com.veltaren.epub.scrolling.EpubScrollingActivity;
import com.veltaren.main.MainActivity;
import com.veltaren.util.AudioBookStorageUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyLibraryFragment extends BaseFragment {
  /**
   * Static, so its value is shared by every instance of the fragment. A full sync and a
   * modified-date check both clear it, and checkForSyncMyLibrary sends its request only while it
   * is true.
   */
  public static Boolean syncAllowed = true;
  /**
   * Static and public. showLibrary sets it when it falls back to the sign-in page, and onResume
   * and onHiddenChanged rebuild the library when it is set and a user is logged in.
   */
  public static boolean needsReload = false;
  public CustomizedWebView webView;
  public View rootView;
  public MainActivity activity;
  /**
   * Raw list of MyLibraryCollection rows from the local database. It stays null until first needed
   * and is reloaded after each successful create, rename or delete, and after each collection
   * sync.
   */
  public List collections;
  /**
   * Holds the add/edit shelf dialog most recently opened. dismissCollectionDialog closes it once
   * the server replies.
   */
  public Dialog collectionDialog;
  /**
   * Shelf used to filter the list. 0, 1 and 2 are the built-in shelves shown in the popup, and
   * other values are user collection ids. It is reset to 0 by every full sync and after a
   * collection is deleted.
   */
  public int selectedCollectionId;
  /**
   * False while a full sync or a load-more request is running. In that state the refresh button
   * and the shelf popup do nothing, and the modified-date check is not sent or its reply is
   * dropped.
   */
  public Boolean isIdle = true;
  public String coversFolder;
  public String booksFolder;
  /**
   * Set from an "sm" link just before the context menu opens. Every context-menu action reads the
   * target book from this field.
   */
  public int selectedBookId;
  public View networkProblemView;
  /**
   * Recreated by createDownloadDialog for each download.
   */
  public ProgressDialog downloadDialog;
  public String samplesFolder;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Returns the view built earlier, so the WebView and the page it has loaded survive view
    // recreation instead of being rebuilt and reloaded.
    if (rootView != null) {
      return rootView;
    }
    rootView = inflater.inflate(R.layout.fragment_main, container, false);
    // bindViews must run first: it sets activity and the folder paths that the JS bridge, the page
    // builder and showLibrary all use.
    bindViews(rootView);
    setupHeaderButtons(rootView);
    initialWebView(rootView);
    showLibrary(true);
    Tracker.trackScreen(activity);
    return rootView;
  }

  private void setupHeaderButtons(View root) {
    TextView txtTitle = root.findViewById(R.id.toolbar_title);
    txtTitle.setVisibility(View.VISIBLE);
    txtTitle.setText(getResources().getString(R.string.mylibrary));
    ImageButton btnBookmarks = root.findViewById(R.id.btn_show_bookmarks);
    btnBookmarks.setVisibility(View.VISIBLE);
    // Bookmarks open a store page with the user token appended as the "t" query parameter. Taps
    // are ignored while no user is logged in.
    btnBookmarks.setOnClickListener(view -> {
      if (!UserSession.isLoggedIn) return;
      String url = AppConfig.baseUrl + "/store?bookmarks=1";
      url = AppConfig.addQueryParameter(url, "t", UserSession.token);
      activity.showFragment(true, FragmentNavigator.newMainFragment(url, getResources().getString(R.string.bookmarks), "bookmarks", false, true));
    });
    ImageButton btnRefresh = root.findViewById(R.id.btn_refresh);
    btnRefresh.setVisibility(View.VISIBLE);
    btnRefresh.setOnClickListener(view -> {
      // Ignored while a sync or a load-more request is running. Otherwise it starts a full sync
      // that shows the loading page and asks syncBooks to update audiobook chapters.
      if (!UserSession.isLoggedIn || !isIdle) return;
      syncWithServer(true, true);
    });
  }

  private void bindViews(View root) {
    activity = (MainActivity) getActivity();
    networkProblemView = root.findViewById(R.id.llNetworkProblemMsg);
    // All three folders are app-specific external directories. booksFolder and samplesFolder hold
    // full and sample book files, and the sample flag of a book chooses between them.
    coversFolder = activity.getExternalFilesDir("covers").getAbsolutePath();
    booksFolder = activity.getExternalFilesDir("booksV5").getAbsolutePath();
    samplesFolder = activity.getExternalFilesDir("samplebooks").getAbsolutePath();
    selectedCollectionId = 0;
    // The retry button on the network-problem message hides that message and rebuilds the library
    // from scratch.
    root.findViewById(R.id.btn_refresh_page).setOnClickListener(v -> {
      networkProblemView.setVisibility(View.GONE);
      showLibrary(true);
    });
    root.<AppCompatButton>findViewById(R.id.btn_show_mylibrary_collections).setOnClickListener(this::onShowCollectionsClick);
    root.<AppCompatImageButton>findViewById(R.id.btn_edit_mylibrary_collection).setOnClickListener(this::onEditCollectionClick);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilds only while the fragment is visible. showLibrary(true) replaces the current page
    // with the loading page first.
    if (!isHidden() && needsReload && UserSession.isLoggedIn) {
      needsReload = false;
      showLibrary(true);
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden && needsReload && UserSession.isLoggedIn) {
      needsReload = false;
      // Passes false, so the page already on screen stays until the rebuilt list replaces it.
      showLibrary(false);
    }
  }

  /**
   * Builds the menu for selectedBookId. Each item id matches a case in onContextItemSelected, and
   * the order argument sorts the items. Nothing is added when the book is not in the local
   * database.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    BookRecord book = activity.bookDatabase.getBookById(selectedBookId);
    if (book != null) {
      // A sample book gets the purchase item (id 2) and does not get the read/unread toggle (id
      // 4).
      Boolean isSample = book.parseSampleFlag(UserSession.email, UserSession.profileId);
      if (isSample) menu.add(Menu.NONE, 2, Menu.NONE, "خرید نسخه کامل");
      menu.add(Menu.NONE, 1, 2, "ثبت امتیاز و دیدگاه");
      // For book id 10433 only the comments item, the purchase item when it is a sample, and the
      // delete-file item are added.
      if (book.getBookId() != 10433) {
        menu.add(Menu.NONE, 7, 4, "معرفی به دوستان");
        // A collection id of 0 means the book is in no user
        // collection. Item 8 asks for a shelf to add the book to, and item 9 removes it from the
        // current one.
        if (book.getCollectionId() == 0) menu.add(Menu.NONE, 8, 6, "افزودن به قفسه کتاب");
        else {
          MyLibraryCollection col = activity.bookDatabase.getMyLibraryCollectionById(book.getCollectionId());
          menu.add(Menu.NONE, 9, 6, "حذف از قفسه " + (col != null ? col.getTitle() : ""));
        }
        // The title is chosen from the current read flag, so the same id 4 either adds the book to
        // the read shelf or removes it.
        if (!isSample) menu.add(Menu.NONE, 4, 8, book.isRead() ? "حذف از خوانده شده\u200cها" : "افزودن به خوانده شده\u200cها");
        menu.add(Menu.NONE, 6, 12, "حذف از کتابخانه من");
        menu.add(Menu.NONE, 3, 14, "درباره این کتاب");
      }
      // Item 5 is offered only when isBookDownloaded finds the files on the device.
      if (isBookDownloaded(book)) menu.add(Menu.NONE, 5, 10, "حذف فایل از دستگاه");
      // Every title is rewrapped with alignment, size and font spans. The plain text is kept as
      // the condensed title before the title is replaced with the spanned version.
      for (int i = 0; i < menu.size(); i++) {
        MenuItem item = menu.getItem(i);
        SpannableString spannableString = new SpannableString(item.getTitle());
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, spannableString.length(), 0);
        spannableString.setSpan(new AbsoluteSizeSpan(DialogHelper.spanSize, true), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new FontSpan("", ResourcesCompat.getFont(activity, R.font.iran_yekan_x)), 0, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitleCondensed(item.getTitle());
        item.setTitle(spannableString);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item ids come from onCreateContextMenu. Items 2 and 3 both open the store page of the book,
    // and 8 and 9 pass the collection modes that changeBookCollection understands.
    switch (item.getItemId()) {
      case 1: {
        openComments(selectedBookId);
        break;
      }
      case 2: {
        openStore(selectedBookId);
        break;
      }
      case 3: {
        openStore(selectedBookId);
        break;
      }
      case 4: {
        toggleReadStatus(selectedBookId);
        break;
      }
      case 5: {
        // true shows a toast with the result. confirmRemoveBook passes false because it shows its
        // own message.
        deleteBookFiles(selectedBookId, true);
        break;
      }
      case 6: {
        confirmRemoveBook(selectedBookId);
        break;
      }
      case 7: {
        BookRecord book = activity.bookDatabase.getBookById(selectedBookId);
        AppConfig.shareBook(book, activity);
        break;
      }
      case 8: {
        changeBookCollection(selectedBookId, -1);
        break;
      }
      case 9: {
        changeBookCollection(selectedBookId, 0);
        break;
      }
    }
    // Reports every id as handled, including ids not listed above.
    return true;
  }

  public void initialWebView(View view) {
    // setup WebView
    webView = view.findViewById(R.id.webView);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setSupportZoom(true);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.setBackgroundResource(R.color.backgroundActivity);
    webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webView.setHorizontalScrollBarEnabled(false);
    // Page scripts reach JsBridge under the name "Android", for example Android.LoadMoreBooks()
    // from the load-more button.
    webView.addJavascriptInterface(new JsBridge(activity), "Android");
    // Consumes long presses, so the WebView's own long-press handling does not start.
    webView.setOnLongClickListener(v -> true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
          Uri linkUri = Uri.parse(url);
          if (linkUri.getQueryParameter("rbdb") != null)
            openBook(Integer.parseInt(linkUri.getQueryParameter("rbdb")));
          else if (linkUri.getQueryParameter("sm") != null) {
            selectedBookId = Integer.parseInt(linkUri.getQueryParameter("sm"));
            // The WebView is registered only for the duration of this one call, so the menu
            // appears for "sm" links and not for ordinary long presses on the WebView.
            MyLibraryFragment.this.registerForContextMenu(view);
            activity.openContextMenu(view);
            MyLibraryFragment.this.unregisterForContextMenu(view);
          } else if (url.endsWith("signin") || url.endsWith("signup") || url.endsWith("signinmsg")) {
            // Sign-in and sign-up links rebuild the library when a user is already logged in.
            // Otherwise they open the login page.
            if (UserSession.isLoggedIn) showLibrary(true);
            else ShowPageActivity.openLoginPage(activity, false);
          }
        } catch (Exception ex) {
        }
        return true;
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onConsoleMessage(ConsoleMessage cmsg) {
        // The message values are read and discarded. Returning true marks each console message as
        // handled.
        cmsg.message();
        cmsg.lineNumber();
        cmsg.sourceId();
        return true;
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Readers and the audiobook player are started with request code 1. A returned "url" opens
    // that store page with the token appended, and a returned "BookID" opens that book here.
    if (resultCode == Activity.RESULT_OK && data != null) {
      if (data.hasExtra("url")) {
        String url = AppConfig.addQueryParameter(data.getStringExtra("url"), "t", UserSession.token);
        activity.showFragment(true, FragmentNavigator.newMainFragment(url, "", "store", false, true));
      } else if (data.hasExtra("BookID")) openBook(data.getIntExtra("BookID", 0));
    }
  }

  public final void openBook(int bookId) {
    BookRecord book = activity.bookDatabase.getBookById(bookId);
    // Book type 3 is sent to the audiobook player whether or not chapters are on the device. Other
    // types open the reader when the file exists, and otherwise are downloaded and opened from the
    // download callback.
    if (book.getBookType() == 3) openAudioBook(book);
    else {
      if (isBookDownloaded(book)) openReader(book, false);
      else downloadBook(book);
    }
    // Runs right after the open or download starts, so the book is reported even when a download
    // later fails.
    reportBookOpened(book.getBookId());
  }

  /**
   * When logged in, the list comes from the local database if the library has been marked as
   * synced before; otherwise a full sync runs first. The sync is started without its own loading
   * page because reload already decides whether one is shown.
   */
  public final void showLibrary(boolean reload) {
    webView.setVisibility(View.VISIBLE);
    if (UserSession.isLoggedIn) {
      needsReload = false;
      rootView.findViewById(R.id.rl_mylibrary_fixed_top_menu).setVisibility(View.VISIBLE);
      if (reload) loadLoadingPage();
      if (activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false)) refreshBookList();
      else syncWithServer(false, true);
    } else {
      // Set so that returning to the fragment after logging in rebuilds the library.
      needsReload = true;
      webView.loadUrl("file:///android_asset/html/signinsignup.htm");
    }
  }

  private void loadLoadingPage() {
    String html = AppConfig.readAsset(activity, "html/loading.htm");
    webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/", html, "text/html", "UTF-8", "");
  }

  public final void refreshBookList() {
    loadBookList(null, false);
  }

  public final void syncWithServer(Boolean showLoadingPage, Boolean updateAudioChapters) {
    // When offline it only shows a toast; isIdle, syncAllowed and the selected shelf are left
    // unchanged.
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    // Clearing both flags stops checkForSyncMyLibrary from starting a second sync and blocks the
    // refresh button and the shelf popup until the sync ends.
    isIdle = syncAllowed = false;
    // The rebuilt list is shown on the default shelf, and both finish paths reset the shelf label
    // to match.
    selectedCollectionId = 0;
    if (showLoadingPage) loadLoadingPage();
    // Same book request that loadMoreBooksPage sends with a last-read value; here the value is 0.
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createBooksParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, 0))
            .asJsonArray()
            .setCallback((e, res) -> {
              try {
                if (e == null && res != null) {
                  // handle sign out
                  if (res.size() == 1 && res.get(0).getAsJsonObject().has("Signout")) {
                    activity.logout();
                    return;
                  }
                  syncBooksToDatabase(res, updateAudioChapters);
                  return;
                }
                // On an error or empty reply, isIdle is restored, the progress dialog a re-sync
                // opened is closed and the local list is shown. On the success path,
                // syncBooksToDatabase does both. If the catch below runs first, isIdle stays false.
                setCollectionButtonText("در حال مطالعه");
                refreshBookList();
                isIdle = true;
                activity.dismissProgress();
                activity.toastManager.showToast("بروزرسانی کتابخانه با خطا مواجه شد");
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "syncMyLibrary() --> " + ex.getMessage());
              }
            });
  }

  /**
   * Replaces the local collections with the server's list on a background task. An error or empty
   * reply returns at once and keeps the local rows.
   */
  public final void syncCollections() {
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createGmlcParams(UserSession.token, AppConfig.apiKey))
            .asJsonArray()
            .setCallback((e, res) -> {
              if (e != null || res == null) return;
              try {
                new TaskFactory.BackgroundTask<>().inBackground(() -> {
                  activity.bookDatabase.clearMyLibraryCollections();
                  activity.bookDatabase.insertMyLibraryCollections(res);
                  // Assigned from the background task, so the shelf popup reads the new list only
                  // after this task has finished.
                  collections = activity.bookDatabase.getAllMyLibraryCollections();
                  return true;
                }).onFinished(result -> {
                }).build().execute();
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "syncMyLibraryCollections() --> " + ex.getMessage());
              }
            });
  }

  /**
   * Writes the server's books into the local database, then rebuilds the page on the main thread.
   */
  public void syncBooksToDatabase(JsonArray res, Boolean updateAudioChapters) {
    new TaskFactory.BackgroundTask<>().inBackground(() -> {
      // An empty reply leaves the database as it is and does not mark the library as synced. The
      // list is still rebuilt below. A failed sync is not marked either, and is reported there.
      if (res != null && res.size() > 0) {
        try {
          activity.bookDatabase.syncBooks(res, updateAudioChapters, UserSession.email, UserSession.profileId);
        } catch (Exception ex) {
          AppConfig.logError(activity, "syncBooksToDatabase", ex);
          return false;
        }
        // Marked only after syncBooks succeeds. From then on showLibrary builds the page from the
        // local database instead of syncing first.
        activity.preferences.edit().putBoolean(AppConfig.prefLibrarySynced, true).apply();
      }
      return true;
    }).onFinished(result -> {
      // Resets the label to the default shelf, matching the selectedCollectionId = 0 set in
      // syncWithServer. It then rebuilds the list and refreshes collections as well.
      setCollectionButtonText("در حال مطالعه");
      loadBookList(null, true);
      isIdle = true;
      activity.dismissProgress();
      // A false result means syncBooks threw. The list is still rebuilt from whatever the database
      // now holds.
      if (Boolean.FALSE.equals(result)) activity.toastManager.showToast("بروزرسانی کتابخانه با خطا مواجه شد");
    }).build().execute();
  }

  /**
   * query is passed through to the database filter, and refreshBookList passes null.
   * syncCollections is true only after a full sync.
   */
  public final void loadBookList(String query, boolean syncCollections) {
    AppCompatImageButton btnEdit = rootView.findViewById(R.id.btn_edit_mylibrary_collection);
    // The edit button shows only for collection ids above 10. The built-in shelves 0 to 2 never
    // show it.
    if (selectedCollectionId > 10) btnEdit.setVisibility(View.VISIBLE);
    else btnEdit.setVisibility(View.INVISIBLE);
    // buildBooksHtml fills this list on the background thread. onFinished reads it only after the
    // background step has returned.
    var coverUrls = new ArrayList<String>();
    new TaskFactory.BackgroundTask<>().inBackground(() -> {
      SystemClock.sleep(250);
      List books = activity.bookDatabase.getBooksByFilter(selectedCollectionId, query);
      // An empty shelf gets only the placeholder image, without the shelf hint or the load-more
      // button.
      if (books.size() == 0) return emptyLibraryHtml();
      return buildBooksHtml(books, coverUrls);
    }).onFinished(result -> {
      String html = (String) result;
      html = AppConfig.readAsset(activity, "html/mylibrary.htm").replace("[BodyContents]", html);
      // The base URL ends with the covers folder path, so a relative src such as "x.jpg" in the
      // page resolves to the cached cover file with that name.
      webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + coversFolder + "/", html, "text/html", "UTF-8", "");
      downloadCovers(coverUrls);
      if (syncCollections) syncCollections();
      // Runs after every list load, so each rebuild can lead to one modified-date check while
      // syncAllowed is true.
      checkForSyncMyLibrary();
    }).build().execute();
  }

  public final String emptyLibraryHtml() {
    return "<div style=\"text-align:center;font-size:14px;padding-top:80px\"><img src=\"file:///android_asset/empty_library.png\" width=\"128\" height=\"128\" /><br /><br /></div>";
  }

  /**
   * Builds the full page body: the books wrapper plus the shelf hint or load-more button.
   */
  public final String buildBooksHtml(List books, List coverUrlsToDownload) {
    return buildBooksHtmlPart(books, coverUrlsToDownload, false);
  }

  /**
   * With appendWrapper true, it returns only book divs to insert into the existing "books"
   * element, without the wrapper, shelf hint or load-more button. Any cover that is not cached yet
   * is added to coverUrlsToDownload.
   */
  public final String buildBooksHtmlPart(List books, List coverUrlsToDownload, boolean appendWrapper) {
    StringBuilder html = new StringBuilder();
    // get book covers
    BookRecord book;
    String coverImg, coverFileName, bookTitle;
    if (!appendWrapper) html.append("<div id=\"books\" class=\"books books-hidden\">");
    for (Object _book : books) {
      book = (BookRecord) _book;
      // Encoded because the title goes into alt attributes.
      bookTitle = TextUtils.htmlEncode(String.valueOf(book.getBookTitle()));
      // Covers are stored under AppConfig.toFileName of their URL, the same name downloadCovers
      // writes, so a later build finds the cached file.
      coverFileName = AppConfig.toFileName(book.getImageUrl());
      // A "no-image.gif" cover uses the bundled placeholder. A cached cover is referenced by its
      // relative file name. Otherwise the placeholder gets an id equal to the file name with its
      // dots removed, for example "a.b.jpg" becomes "abjpg", so downloadCovers can swap in the
      // downloaded image by that id.
      if (coverFileName.toLowerCase().equals("no-image.gif")) coverImg = "<img src=\"file:///android_asset/cover.jpg\" />";
      else if (new File(coversFolder, coverFileName).exists()) coverImg = "<img src=\"" + TextUtils.htmlEncode(coverFileName) + "\" alt=\"" + bookTitle + "\" />";
      else {
        coverImg = "<img id=\"" + TextUtils.htmlEncode(coverFileName.replace(".", "")) + "\" src=\"file:///android_asset/cover.jpg\" alt=\"" + bookTitle + "\" />";
        coverUrlsToDownload.add(book.getImageUrl());
      }
      // Audiobooks also need the square image cached. It is queued for download but not referenced
      // in this HTML.
      if (book.getBookType() == 3) {
        coverFileName = AppConfig.toFileName(book.getImageSquareUrl());
        if (!new File(coversFolder, coverFileName).exists()) coverUrlsToDownload.add(book.getImageSquareUrl());
      }
      // The "b" + id div id is what hideBookItem targets. The cover link carries "rbdb" and the
      // more link carries "sm", which shouldOverrideUrlLoading turns into open-book and
      // context-menu commands.
      html.append("<div id=\"b").append(book.getBookId()).append("\" class=\"book\">\n").append("<a class=\"book-cover\" alt=\"").append(bookTitle).append("\" href=\"do?rbdb=").append(book.getBookId()).append("\">\n").append(coverImg).append(book.getBookType() == 3 ? "<div class=\"audio-book-icon\"></div>" : "").append("</a>\n").append("    <a class=\"book-more\" href=\"do?sm=").append(book.getBookId()).append("\"><img src=\"file:///android_asset/more.png\"/></a>\n").append(book.parseSampleFlag(UserSession.email, UserSession.profileId) ? "<span class=\"sample\">نمونه</span>" : "").append("</div>");
    }
    if (!appendWrapper) {
      html.append("</div>");
      // The hint is shown only on shelf 0.
      if (selectedCollectionId == 0)
        html.append("<div style=\"color:#999;text-align:center;padding:10px;font-size:13px\">شما در قفسه کتاب\u200cهای «در حال مطالعه» هستید. جهت مشاهده همه کتاب\u200cها از منوی بالا قفسه «همه کتاب\u200cها» را انتخاب نمایید.</div>");
      // The load-more button appears only on shelf 2 and only when more than 40 books were listed,
      // for example with 41 or more.
      if (selectedCollectionId == 2 && books.size() > 40) {
        html.append("<div id=\"divLoadMore\">");
        html.append("<a id=\"btnLoadMoreBooks\" href=\"#\" onclick=\"event.preventDefault();loadMoreBooks(this);\" class=\"load-more-button\" >بیشتر</a>");
        html.append("</div>");
      }
    }
    return html.toString();
  }

  public final void downloadCovers(List urls) {
    // Offline, nothing is fetched. The placeholders stay until a later list build queues the URLs
    // again.
    if (!AppConfig.isNetworkAvailable(activity)) return;
    for (Object obj : urls) {
      String url = (String) obj;
      Ion.with(activity).load(url)
              .write(new File(coversFolder, AppConfig.toFileName(url)))
              .setCallback((e, file) -> {
                if (file != null) {
                  String coverImg = file.getName();
                  // After a 250 ms delay, the script sets the src of the element whose id is the
                  // file name without dots, matching the id given to the placeholder.
                  new Handler().postDelayed(() -> {
                    webView.loadUrl("javascript:(function(){document.getElementById('" + coverImg.replace(".", "") + "').src='" +
                            coverImg + "';})()");
                  }, 250);
                }
              });
    }
  }

  public final void reportBookOpened(int bookId) {
    // Runs on AsyncTask's background executor, so the database and preference work here stays off
    // the main thread.
    AsyncTask.execute(() -> {
      if (bookId == 10433) return;
      // Gives this book the value returned by getLatestLastReadValue as its last-read value.
      activity.bookDatabase.bumpLastReadDate(bookId, activity.bookDatabase.getLatestLastReadValue());
      try {
        // save pending books to server
        String pendingBooks = activity.preferences.getString(AppConfig.prefPendingMoves, "") + "," + bookId;
        if (AppConfig.isNetworkAvailable(activity)) {
          // The ids stay pending until the server replies, so a failed request keeps them for the
          // next report.
          activity.preferences.edit().putString(AppConfig.prefPendingMoves, pendingBooks).apply();
          Ion.with(activity).load(ApiUrls.getBaseUrl())
                  .setBodyParameters(ApiUrls.createUblrdParams(pendingBooks, UserSession.token, AppConfig.apiKey))
                  .asJsonObject()
                  .setCallback((e, res) -> {
                    try {
                      if (e != null || res == null) return;
                      // Cleared on any reply, before its result is checked.
                      activity.preferences.edit().putString(AppConfig.prefPendingMoves, "").apply();
                      if (res.has("result")) {
                        String result = res.get("result").getAsString();
                        // Saving the returned date makes the next checkForSyncMyLibrary see it as
                        // current, so this change does not start a full re-sync. toggleReadStatus
                        // and confirmRemoveBook do the same.
                        if (!result.equals("0")) saveModifiedDate(result);
                      }
                    } catch (Exception ex) {
                    }
                  });
        } else activity.preferences.edit().putString(AppConfig.prefPendingMoves, pendingBooks).apply();
      } catch (Exception e) {
      }
    });
  }

  public void runJavascript(String jsCode) {
    // Posts to the WebView's thread, so it can be called from JsBridge methods and network
    // callbacks.
    webView.post(() -> webView.loadUrl("javascript:" + jsCode));
  }

  public final void openReader(BookRecord book, boolean canGetHighlightFromServer) {
    int readingMode;

    // set default reading mode
    if (activity.preferences.contains("ReaderReadingMode"))
      readingMode = activity.preferences.getInt("ReaderReadingMode", 2);
    else {
      readingMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? 1 : 2;
      activity.preferences.edit().putInt("ReaderReadingMode", readingMode).apply();
    }

    String fileName = book.getFileName();
    Intent intent;
    // PDF files go to the PDF viewer whatever the reading mode is.
    if (fileName.endsWith(".pdf")) intent = new Intent(activity, PdfViewerActivity.class);
    else if (readingMode == 1) intent = new Intent(activity, EpubScrollingActivity.class);
    else intent = new Intent(activity, EpubPagingActivity.class);

    Boolean isSample = book.parseSampleFlag(UserSession.email, UserSession.profileId);
    // Uses the same folder choice as downloadBook and isBookDownloaded, so the reader looks where
    // the file was written.
    intent.putExtra("BooksFolderPath", isSample ? samplesFolder : booksFolder);
    intent.putExtra("email", UserSession.email);
    intent.putExtra("pId", UserSession.profileId);
    intent.putExtra("tokenId", UserSession.token);
    intent.putExtra("ei", book.getBookId());
    intent.putExtra("dk", book.getDownloadKey());
    intent.putExtra("fn", fileName);
    intent.putExtra("tp", book.getTotalPage());
    intent.putExtra("bt", book.getBookTitle());
    intent.putExtra("ibs", isSample);
    intent.putExtra("ln", book.getLanguage());
    intent.putExtra("tc", book.getTotalComments());
    // downloadBook passes true, and opening an already downloaded book passes false.
    intent.putExtra("CanGetHighlightFromServer", canGetHighlightFromServer);
    startActivityForResult(intent, 1);
  }

  public class JsBridge {
    public Context context;

    public JsBridge(Context context) {
      this.context = context;
    }

    @JavascriptInterface
    public void MakeToast(String toast) {
      activity.toastManager.showToast(toast, Toast.LENGTH_SHORT);
    }

    @JavascriptInterface
    public void SendError(String msg) {
      activity.toastManager.showToast(msg, Toast.LENGTH_SHORT);
    }

    @JavascriptInterface
    public void LoadMoreBooks() {
      // Called by the page's load-more button.
      loadMoreBooksPage();
    }
  }

  public final void downloadBook(BookRecord book) {
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    createDownloadDialog();
    // Full and sample copies go to separate folders, chosen by the sample flag.
    File file = new File(book.parseSampleFlag(UserSession.email, UserSession.profileId) ? samplesFolder : booksFolder, book.getFileName());
    downloadDialog.show();
    Ion.with(activity).load(book.getFileUrl())
            .progress((bytesDownloaded, bytesTotal) -> activity.runOnUiThread(() -> {
              downloadDialog.setIndeterminate(false);
              downloadDialog.setMax((int) (bytesTotal / 1024));
              downloadDialog.setProgress((int) (bytesDownloaded / 1024));
            }))
            .write(file)
            .setCallback((e, res) -> {
              // The dialog is dismissed on every outcome. On error the partial file is deleted, so
              // isBookDownloaded does not report the book as present. That includes a download
              // cancelled from the dialog.
              downloadDialog.dismiss();
              if (e != null) {
                try {
                  activity.toastManager.showToast("خطایی در دانلود رخ داده است.", Toast.LENGTH_LONG);
                  if (file.exists()) file.delete();
                } catch (Exception ex) {
                }
              } else if (res != null) openReader(book, true);
            });
  }

  public final void openAudioBook(BookRecord book) {
    Intent intent = new Intent(activity, AudioBook2Activity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("audioBook_tableOfContents", book.toBookData(activity));
    bundle.putString("tokenId", UserSession.token);
    intent.putExtras(bundle);
    // The action string tells the player it was opened from the library. The player result comes
    // back to onActivityResult with request code 1.
    intent.setAction("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FROM_MY_LIBRARY");
    startActivityForResult(intent, 1);
  }

  /**
   * Sends the request first and changes the local read flag only after the server confirms.
   */
  public final void toggleReadStatus(final int bookId) {
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    activity.showProgress();
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createSbairParams(UserSession.email, UserSession.token, UserSession.profileId,
                    AppConfig.apiKey, String.valueOf(bookId)))
            .asJsonObject()
            .setCallback((e, res) -> {
              try {
                activity.dismissProgress();
                String result = res.get("result").getAsString();
                // A "0" result means the request failed, and the local data is left unchanged.
                if (result.equals("0")) activity.toastManager.showToast(R.string.problem_msg, Toast.LENGTH_LONG);
                else {
                  saveModifiedDate(result);
                  // The record is read before setBookIsRead, so book.isRead() below still holds
                  // the old value. A book that was read gets flag 0 and the removed-from-read
                  // message.
                  BookRecord book = activity.bookDatabase.getBookById(bookId);
                  activity.bookDatabase.setBookIsRead(bookId, book.isRead() ? 0 : 1);
                  // The item is hidden from the page on the current shelf whether it was added to
                  // or removed from the read shelf.
                  hideBookItem(bookId);
                  activity.toastManager.showToast(book.isRead() ?
                          "از قفسه خوانده شده\u200cها حذف شد" : "به قفسه خوانده شده\u200cها افزوده شد", Toast.LENGTH_LONG);
                }
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "addOrRemoveIsRead() --> " + ex.getMessage());
              }
            });
  }

  public final void showSelectCollectionDialog(final int bookId) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_select_mylibrary_collection);
    final RadioGroup rg = dialog.findViewById(R.id.rg_mylibrary_collectios);
    for (Object _co : collections) {
      MyLibraryCollection co = (MyLibraryCollection) _co;
      RadioButton collectionOption = new RadioButton(activity);
      // Each radio button gets the collection id as its view id, so getCheckedRadioButtonId
      // returns the chosen collection id, or -1 when nothing is checked.
      collectionOption.setId(co.getId());
      collectionOption.setText(co.getTitle());
      collectionOption.setTextSize(TypedValue.COMPLEX_UNIT_SP, DialogHelper.textSize);
      collectionOption.setTypeface(ResourcesCompat.getFont(activity, R.font.iran_yekan_x));
      rg.addView(collectionOption);
    }
    dialog.findViewById(R.id.btn_submit).setOnClickListener(v -> {
      if (rg.getCheckedRadioButtonId() == -1)
        activity.toastManager.showToast("لطفا یک قفسه کتاب انتخاب کنید", Toast.LENGTH_LONG);
      else {
        // When offline the dialog stays open so the user can try again.
        if (!AppConfig.isNetworkAvailable(activity)) {
          activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
          return;
        }
        moveBookToCollectionRequest(bookId, rg.getCheckedRadioButtonId());
        dialog.dismiss();
      }
    });
    dialog.findViewById(R.id.btn_add_mylibrary_collection).setOnClickListener(v -> {
      // Opens the create-shelf dialog and closes this one. The book is not moved.
      showCollectionDialog(-1);
      dialog.dismiss();
    });
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  public final void loadMoreBooksPage() {
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg);
      // Restores the button the page script replaced while it waited.
      runJavascript("reCreateLoadMoreButton()");
      return;
    }
    int earliestLastReadValue = activity.bookDatabase.getEarliestLastReadValue();
    // A last-read value of 0 gives nothing to page from, so the load-more button is removed.
    if (earliestLastReadValue == 0) {
      runJavascript("removeElement('divLoadMore')");
      return;
    }
    // Blocks the refresh button, the shelf popup and the modified-date check until the callback
    // below sets it back.
    isIdle = false;
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createBooksParams(UserSession.email, UserSession.token, UserSession.profileId,
                    AppConfig.apiKey, earliestLastReadValue))
            .asJsonArray()
            .setCallback((e, res) -> {
              try {
                if (e != null || res == null) {
                  activity.toastManager.showToast("بروزرسانی کتابخانه با خطا مواجه شد");
                } else if (res.size() == 1 && res.get(0).getAsJsonObject().has("Signout")) activity.logout();
                else {
                  if (res.size() > 0) {
                    var coverUrls = new ArrayList<String>();
                    new TaskFactory.BackgroundTask<>().inBackground(() -> {
                      // A failed insert stores nothing; the button comes back so the page can be
                      // asked for again.
                      try {
                        activity.bookDatabase.insertBooksFromJson(res, UserSession.email, UserSession.profileId);
                      } catch (Exception ex) {
                        AppConfig.logError(activity, "loadMoreBooksPage", ex);
                      }
                      // Queries the selected shelf using the same last-read value sent to the
                      // server, and turns the result into bare book divs for appending.
                      List booksByMode = activity.bookDatabase.queryBooksByMode(selectedCollectionId, null, earliestLastReadValue);
                      if (booksByMode.size() == 0) return "";
                      else return buildBooksHtmlPart(booksByMode, coverUrls, true);
                    }).onFinished(result -> {
                      // escaped for use inside a single-quoted JavaScript string
                      String html = ((String) result).replace("\\", "\\\\").replace("'", "\\'");
                      // Restores the button, re-enables automatic loading in the page script, and
                      // appends the new divs at the end of the "books" element.
                      runJavascript("reCreateLoadMoreButton();" +
                              "canAutomaticallyLoadMoreBooks = true;" +
                              "document.getElementById('books').insertAdjacentHTML('beforeEnd', '" + html + "');");
                      downloadCovers(coverUrls);
                    }).build().execute();
                  } else runJavascript("removeElement('divLoadMore')");
                }
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "loadMoreBooks() --> " + ex.getMessage());
              }
              // Runs after the try and catch on every path, including the errors that are only
              // logged. The background insert may still be running at that point.
              isIdle = true;
            });
  }

  public void openComments(int bookId) {
    String url = AppConfig.baseUrl + "/store?comments=1";
    // Opens the store's comments page for this book with the user token appended.
    url = AppConfig.addQueryParameter(url, "book-id", String.valueOf(bookId));
    url = AppConfig.addQueryParameter(url, "t", UserSession.token);
    activity.showFragment(true, FragmentNavigator.newMainFragment(url, "نظرات", "comments", false, true));
  }

  public void confirmRemoveBook(final int bookId) {
    DialogHelper.showDialog(activity, "", "آیا مطمئن هستید؟",
            "بله", (dialog, which) -> {
              if (AppConfig.isNetworkAvailable(activity)) {
                activity.showProgress();
                // Sent only after the user confirms and only while online. Otherwise a network
                // toast is shown.
                Ion.with(activity).load(ApiUrls.getBaseUrl())
                        .setBodyParameters(ApiUrls.createDbfmlParams(UserSession.email, UserSession.token, UserSession.profileId,
                                AppConfig.apiKey, String.valueOf(bookId)))
                        .asJsonObject()
                        .setCallback((e, res) -> {
                          try {
                            activity.dismissProgress();
                            String result = res.get("result").getAsString();
                            // "0" means the server refused the request.
                            if (result.equals("0")) {
                              activity.toastManager.showToast(R.string.problem_msg, Toast.LENGTH_LONG);
                              return;
                            }
                            saveModifiedDate(result);
                            // Files are deleted before the database row because deleteBookFiles
                            // reads the record to find file names or audiobook chapters.
                            deleteBookFiles(bookId, false);
                            activity.bookDatabase.deleteBook(bookId);
                            hideBookItem(bookId);
                            activity.toastManager.showToast("از کتابخانه حذف شد", Toast.LENGTH_LONG);
                          } catch (Exception ex) {
                            Log.i("MyLibraryLog", "deleteBookFromMyLibrary() --> " + ex.getMessage());
                          }
                        });
                return;
              }
              activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
            }, "خیر", (dialog, which) -> {
            }, null);
  }

  /**
   * collectionId 0 removes the book from its shelf. Any other value moves it to that collection.
   */
  public final void moveBookToCollectionRequest(final int bookId, final int collectionId) {
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    activity.showProgress();
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createUbmlciParams(UserSession.token, AppConfig.apiKey, bookId, collectionId))
            .asJsonObject()
            .setCallback((e, res) -> {
              try {
                activity.dismissProgress();
                // Replies carry MessageId and MessageText. A MessageId of "0" shows the server's
                // message in a dialog and leaves local data unchanged.
                String result = res.get("MessageId").getAsString();
                String message = res.get("MessageText").getAsString();
                if (result.equals("0"))
                  DialogHelper.showDialog(activity, "", message, "متوجه شدم", null, "", null, null);
                else {
                  activity.bookDatabase.setBookCollectionId(bookId, collectionId);
                  // The item is hidden only when the book is removed while a user shelf with an id
                  // above 10 is being viewed. On the built-in shelves it stays listed.
                  if (collectionId == 0 && selectedCollectionId > 10) hideBookItem(bookId);
                  activity.toastManager.showToast(message, Toast.LENGTH_LONG);
                }
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "updateBookMyLibraryCollectionId() --> " + ex.getMessage());
              }
              // Runs after the reply whatever it held. It closes an open shelf dialog if there is
              // one.
              dismissCollectionDialog();
            });
  }

  public void hideBookItem(int bookId) {
    // Targets the "b" + id div that buildBooksHtmlPart writes. It only hides the element, and the
    // next list build reflects the database.
    webView.loadUrl("javascript:(function(){document.getElementById('b" + bookId + "').style.display ='none';})()");
  }

  public void openStore(int bookId) {
    String url = AppConfig.baseUrl + "/store";
    url = AppConfig.addQueryParameter(url, "book", String.valueOf(bookId));
    url = AppConfig.addQueryParameter(url, "t", UserSession.token);
    activity.showFragment(true, FragmentNavigator.newMainFragment(url, "", "store", false, true));
  }

  public void saveModifiedDate(String newDate) {
    // Stores the date that checkForSyncMyLibrary compares with the server's value.
    activity.preferences.edit().putString(AppConfig.prefLibraryModifiedDate, newDate).apply();
  }

  public void onShowCollectionsClick(View view) {
    // Ignored while a sync or a load-more request is running.
    if (!isIdle) return;
    PopupMenu popupMenu = new PopupMenu(activity, view);
    // default collections
    addMenuItem(popupMenu, 0, 0, "در حال مطالعه");
    addMenuItem(popupMenu, 1, 1, "خوانده شده");
    addMenuItem(popupMenu, 2, 2, "همه کتاب\u200cها");
    // user collections
    if (collections == null) collections = activity.bookDatabase.getAllMyLibraryCollections();
    for (Object _co : collections) {
      MyLibraryCollection co = (MyLibraryCollection) _co;
      addMenuItem(popupMenu, co.getId(), 3, co.getTitle());
    }
    // create a new collection
    addMenuItem(popupMenu, -1, 4, "+ ایجاد قفسه کتاب");
    popupMenu.show();
    popupMenu.setOnMenuItemClickListener(item -> {
      // -1 opens the create dialog. Choosing the shelf already shown does nothing; any other
      // choice shows the loading page and rebuilds the list for that shelf.
      if (item.getItemId() == -1) showCollectionDialog(-1);
      else if (selectedCollectionId != item.getItemId()) {
        selectedCollectionId = item.getItemId();
        updateCollectionLabel(item.getItemId());
        loadLoadingPage();
        refreshBookList();
      }
      // Returns false for every item.
      return false;
    });
  }

  public void addMenuItem(PopupMenu popupMenu, int id, int order, String title) {
    MenuItem item = popupMenu.getMenu().add(Menu.NONE, id, order, title);
    // mark the currently selected collection
    if (selectedCollectionId == id) {
      item.setCheckable(true);
      item.setChecked(true);
    }
  }

  public void updateCollectionLabel(int collectionId) {
    String text = "";
    switch (collectionId) {
      case 0:
        text = "در حال مطالعه";
        break;
      case 1:
        text = "خوانده شده";
        break;
      case 2:
        text = "همه کتاب\u200cها";
        break;
      // A user collection id that is not in the list leaves the label empty.
      default:
        for (Object _co : collections) {
          MyLibraryCollection co = (MyLibraryCollection) _co;
          if (co.getId() == collectionId) text = co.getTitle();
        }
    }
    setCollectionButtonText(text);
  }

  public void setCollectionButtonText(String text) {
    AppCompatButton btn = rootView.findViewById(R.id.btn_show_mylibrary_collections);
    // Every label gets the same dropdown arrow suffix.
    btn.setText(text + " ▾");
  }

  public void onEditCollectionClick(View view) {
    // The edit button shows only for ids above 10, so this opens the dialog in edit mode for the
    // selected user shelf.
    showCollectionDialog(selectedCollectionId);
  }

  /**
   * -1 opens the dialog in create mode. Any other id is edit mode: the field is prefilled with the
   * matching collection title and the delete button is shown.
   */
  public void showCollectionDialog(int collectionId) {
    // Overwrites the field, so dismissCollectionDialog closes only the dialog opened most
    // recently.
    collectionDialog = new Dialog(activity);
    collectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    collectionDialog.setContentView(R.layout.dialog_add_edit_mylibrary_collection);
    TextView titleView = collectionDialog.findViewById(R.id.tv_dialog_title);
    EditText txtTitle = collectionDialog.findViewById(R.id.et_collection_title);
    String action;
    if (collectionId == -1) action = "ایجاد قفسه کتاب";
    else {
      for (Object _co : collections) {
        MyLibraryCollection co = (MyLibraryCollection) _co;
        if (co.getId() == collectionId) txtTitle.setText(co.getTitle());
      }
      action = "ویرایش قفسه کتاب";
    }
    titleView.setText(action);
    Button btnSubmit = collectionDialog.findViewById(R.id.btn_submit);
    btnSubmit.setText(action);
    btnSubmit.setOnClickListener(v -> {
      if (collectionId == -1) createCollection(txtTitle);
      else editCollectionTitle(collectionId, txtTitle);
    });
    Button btnDelete = collectionDialog.findViewById(R.id.btn_delete_mylibrary_collection);
    btnDelete.setOnClickListener(v -> confirmDeleteCollection(collectionId));
    if (collectionId != -1) btnDelete.setVisibility(View.VISIBLE);
    collectionDialog.setCanceledOnTouchOutside(true);
    collectionDialog.show();
    txtTitle.requestFocus();
  }

  public final void createCollection(EditText txtTitle) {
    // A blank or whitespace-only name is rejected. The length check below uses the untrimmed text,
    // so 31 characters including spaces are rejected even though the trimmed name is what gets
    // sent.
    if (txtTitle.getText().toString().trim().equals("")) {
      txtTitle.setError("الزامی");
      return;
    }
    if (txtTitle.getText().toString().length() > 30) {
      txtTitle.setError("نام قفسه باید حداکثر ۳۰ کاراکتر باشد.");
      return;
    }
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    activity.showProgress();
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createAmlcParams(UserSession.token, AppConfig.apiKey, txtTitle.getText().toString().trim()))
            .asJsonObject()
            .setCallback((e, res) -> {
              try {
                activity.dismissProgress();
                String result = res.get("MessageId").getAsString();
                String message = res.get("MessageText").getAsString();
                if (result.equals("0"))
                  DialogHelper.showDialog(activity, "", message, "متوجه شدم", null, "", null, null);
                else {
                  MyLibraryCollection co = new MyLibraryCollection();
                  // On success MessageId holds the new collection id and MessageText the stored
                  // title, and both go into the local row.
                  co.setId(Integer.parseInt(result));
                  co.setTitle(message);
                  activity.bookDatabase.insertMyLibraryCollection(co);
                  collections = activity.bookDatabase.getAllMyLibraryCollections();
                  activity.toastManager.showToast("قفسه کتاب با موفقیت ایجاد شد.", Toast.LENGTH_LONG);
                }
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "addMylibraryCollection() --> " + ex.getMessage());
              }
              dismissCollectionDialog();
            });
  }

  /**
   * Asks for confirmation, then deletes the collection on the server and, when that succeeds,
   * locally.
   */
  public final void confirmDeleteCollection(final int collectionId) {
    DialogHelper.showDialog(activity, "", "آیا مطمئن هستید؟",
            "بله", (dialog, which) -> {
              if (!AppConfig.isNetworkAvailable(activity)) {
                activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
                return;
              }
              activity.showProgress();
              Ion.with(activity).load(ApiUrls.getBaseUrl())
                      .setBodyParameters(ApiUrls.createDmlcParams(UserSession.token, AppConfig.apiKey, String.valueOf(collectionId)))
                      .asJsonObject()
                      .setCallback((e, res) -> {
                        try {
                          activity.dismissProgress();
                          String result = res.get("MessageId").getAsString();
                          String message = res.get("MessageText").getAsString();
                          if (result.equals("0"))
                            DialogHelper.showDialog(activity, "", message, "متوجه شدم", null, "", null, null);
                          else {
                            activity.bookDatabase.deleteMyLibraryCollection(collectionId);
                            collections = activity.bookDatabase.getAllMyLibraryCollections();
                            // After a delete the view returns to shelf 0, with its label, and the
                            // list is rebuilt, because the deleted shelf may be the one being
                            // viewed.
                            selectedCollectionId = 0;
                            updateCollectionLabel(0);
                            refreshBookList();
                            activity.toastManager.showToast(message, Toast.LENGTH_LONG);
                          }
                        } catch (Exception ex) {
                          Log.i("MyLibraryLog", "deleteMyLibraryCollection() --> " + ex.getMessage());
                        }
                        dismissCollectionDialog();
                      });
            }, "خیر", null, null);
  }

  public final void editCollectionTitle(final int collectionId, EditText txtTitle) {
    if (txtTitle.getText().toString().trim().equals("")) {
      txtTitle.setError("الزامی");
      return;
    }
    if (txtTitle.getText().toString().length() > 30) {
      txtTitle.setError("نام قفسه باید حداکثر ۳۰ کاراکتر باشد.");
      return;
    }
    if (!AppConfig.isNetworkAvailable(activity)) {
      activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
      return;
    }
    activity.showProgress();
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createEmlcParams(UserSession.token, AppConfig.apiKey, txtTitle.getText().toString().trim(), String.valueOf(collectionId)))
            .asJsonObject()
            .setCallback((e, res) -> {
              try {
                activity.dismissProgress();
                String result = res.get("MessageId").getAsString();
                String message = res.get("MessageText").getAsString();
                if (result.equals("0"))
                  DialogHelper.showDialog(activity, "", message, "متوجه شدم", null, "", null, null);
                else {
                  // Stores the title returned by the server, not the text typed, and shows it on
                  // the shelf button.
                  activity.bookDatabase.renameMyLibraryCollection(collectionId, message);
                  collections = activity.bookDatabase.getAllMyLibraryCollections();
                  setCollectionButtonText(message);
                  activity.toastManager.showToast("قفسه کتاب با موفقیت ویرایش شد.", Toast.LENGTH_LONG);
                }
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "editMylibraryCollectionTitle() --> " + ex.getMessage());
              }
              dismissCollectionDialog();
            });
  }

  /**
   * showToast controls only the toasts. Any exception, including a missing record, ends in the
   * failure branch.
   */
  public void deleteBookFiles(final int bookId, final Boolean showToast) {
    try {
      BookRecord book = activity.bookDatabase.getBookById(bookId);
      if (book.getBookType() == 3) {
        List audioBookChapters = activity.bookDatabase.getAudioBookChapters(book.getBookId());
        // Each audiobook chapter lives in AudioBooks under its table-of-contents id. After the
        // chapters are deleted, the book is marked as allowed to sync in
        // AudioBookStorageUtilities.
        for (int i = 0; i < audioBookChapters.size(); i++) deleteRecursively(new File(activity.getExternalFilesDir("AudioBooks"), "" + ((AudioBooksTableOfContent) audioBookChapters.get(i)).getAudioBooksTableOfContentsID()));
        new AudioBookStorageUtilities(activity).setCanSync(bookId, true);
      } else {
        String fileName = book.getFileName();
        // Both the full and the sample copy are removed, along with the cache directory named
        // after the file without ".epub". For example, "abc.epub" also removes cache/booksV5/abc.
        deleteRecursively(new File(booksFolder + "/" + fileName).getAbsoluteFile());
        deleteRecursively(new File(samplesFolder + "/" + fileName).getAbsoluteFile());
        deleteRecursively(new File(activity.getCacheDir(), "booksV5/" + fileName.replace(".epub", "")));
      }
      if (showToast) activity.toastManager.showToast("فایل کتاب حذف شد", Toast.LENGTH_LONG);
    } catch (Exception ex) {
      if (showToast) activity.toastManager.showToast("حذف فایل با خطا مواجه شد", Toast.LENGTH_LONG);
    }
  }

  /**
   * Children are deleted before their parent because File.delete cannot remove a directory that
   * still has entries.
   */
  public void deleteRecursively(final File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      for (File child : fileOrDirectory.listFiles()) deleteRecursively(child);
    }
    if (fileOrDirectory.exists()) fileOrDirectory.delete();
  }

  public boolean isBookDownloaded(BookRecord book) {
    boolean res = false;
    Boolean isSample = book.parseSampleFlag(UserSession.email, UserSession.profileId);
    // An audiobook counts as downloaded when at least one chapter directory exists.
    if (book.getBookType() == 3) {
      List audioBookChapters = activity.bookDatabase.getAudioBookChapters(book.getBookId());
      for (int i = 0; i < audioBookChapters.size(); i++) {
        if (new File(activity.getExternalFilesDir("AudioBooks"), "" + ((AudioBooksTableOfContent) audioBookChapters.get(i)).getAudioBooksTableOfContentsID()).exists()) {
          res = true;
          break;
        }
      }
    } else res = (new File((isSample ? samplesFolder : booksFolder) + "/" + book.getFileName()).exists());
    return res;
  }

  public void dismissCollectionDialog() {
    // Does nothing when no dialog has been created or the dialog is already closed.
    if (collectionDialog != null) if (collectionDialog.isShowing()) collectionDialog.dismiss();
  }

  /**
   * Mode 0 asks for confirmation and then removes the book from its shelf. Mode -1 lets the user
   * pick a shelf. Any other mode does nothing.
   */
  public final void changeBookCollection(final int bookId, final int collectionMode) {
    if (collectionMode == 0) {
      DialogHelper.showDialog(activity, "", "آیا مطمئن هستید؟", "بله", (dialog, which) -> moveBookToCollectionRequest(bookId, 0), "خیر", null, null);
      return;
    }
    if (collectionMode == -1) {
      if (collections == null) collections = activity.bookDatabase.getAllMyLibraryCollections();
      // With no collections, the dialog offers to create one instead of showing an empty picker.
      if (collections.size() == 0)
        DialogHelper.showDialog(activity, "", "کتابخانه شما هیچ قفسه کتابی ندارد! با ایجاد قفسه کتاب می\u200cتوانید کتابخانه خود را دسته بندی کنید.", "ایجاد قفسه کتاب", (dialog, which) -> showCollectionDialog(-1), "", null, null);
      else showSelectCollectionDialog(bookId);
    }
  }

  public void createDownloadDialog() {
    downloadDialog = new ProgressDialog(activity);
    downloadDialog.setMessage(DialogHelper.buildMessage(activity, "در حال دانلود...", DialogHelper.fontName));
    // Indeterminate until the first progress callback sets a max.
    downloadDialog.setIndeterminate(true);
    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    downloadDialog.setCancelable(true);
    downloadDialog.setCanceledOnTouchOutside(false);
    // Cancelling with back cancels every Ion request started with this activity, not only the
    // download.
    downloadDialog.setOnCancelListener(dialogInterface -> Ion.getDefault(activity).cancelAll(activity));
  }

  /**
   * Sends the check only when no sync or load-more request is running, the device is online and
   * syncAllowed is still true. syncAllowed is cleared as soon as the check is sent.
   */
  public final void checkForSyncMyLibrary() {
    if (!syncAllowed || !AppConfig.isNetworkAvailable(activity) || !isIdle) return;
    syncAllowed = false;
    Ion.with(activity).load(ApiUrls.getBaseUrl())
            .setBodyParameters(ApiUrls.createGmlmdParams(UserSession.token, AppConfig.apiKey, AppConfig.currentTimestamp()))
            .asJsonObject()
            .setCallback((e, res) -> {
              // The reply is dropped if a sync or load-more request started while the check was in
              // flight.
              if (e != null || res == null || !isIdle) return;
              try {
                if (res.has("Signout")) {
                  activity.logout();
                  return;
                }
                String mylibraryModifiedDate = res.get("MyLibraryModifiedDate").getAsString();
                String savedModifiedDate = activity.preferences.getString(AppConfig.prefLibraryModifiedDate, "");
                // With no saved date, the server's date is only stored. A full sync starts only
                // when a saved date exists and differs from the server's.
                if (savedModifiedDate.equals("")) {
                  activity.preferences.edit().putString(AppConfig.prefLibraryModifiedDate, mylibraryModifiedDate).apply();
                } else if (!savedModifiedDate.equals(mylibraryModifiedDate)) {
                  activity.preferences.edit().putString(AppConfig.prefLibraryModifiedDate, mylibraryModifiedDate).apply();
                  // The progress dialog opened here is closed by syncBooksToDatabase or by the
                  // error path in syncWithServer.
                  activity.showProgress();
                  // showLoadingPage is false so the current page stays visible. updateAudioChapters is
                  // false, so syncBooks keeps the audiobook chapters it has stored.
                  syncWithServer(false, false);
                }
              } catch (Exception ex) {
                Log.i("MyLibraryLog", "checkForSyncMyLibrary() --> " + ex.getMessage());
              }
            });
  }
}
