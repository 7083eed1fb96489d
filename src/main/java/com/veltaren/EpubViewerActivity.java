/*
 * Displays an encrypted book in a WebView reader and keeps its reading state, settings and popups
 * in this one activity. onCreate sets up the window and web view, reads the intent extras and
 * saved preferences, creates a cache folder for the book, and calls openBook, which shows any
 * cached cover and starts a BookLoadTask behind a loading dialog. decryptBook and extractBook turn
 * the file named by the intent into decrypted bytes, and then into HTML text plus image files in
 * that cache folder. Search, anchors, saved positions and scroll checks set currentPage and
 * targetPage, then start a PageLoadTask with a command string such as "goto" or "update". Reader
 * settings are saved to the default SharedPreferences and pushed into the page through
 * runJavascript. Most state is held in public fields, so listener and task objects given this
 * activity can read and change it.
 */
package com.veltaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.veltaren.main.MainActivity;

import unnamed.BookDecryptor;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.EpubWebViewClient;
import unnamed.ShareSuggestTask;
import unnamed.WebTouchListener;
import unnamed.ScrollChangedListener;
import unnamed.WebLongClickListener;
import unnamed.ProgressTouchListener;
import unnamed.PopupDismissListener;
import unnamed.SearchEditorActionListener;
import unnamed.SearchTextWatcher;
import unnamed.CommentSuggestTask;
import unnamed.BookLoadTask;
import unnamed.JavascriptBridge;
import unnamed.PageLoadTask;

public class EpubViewerActivity extends Activity {
    /**
     * Found by setupWebView, which onCreate calls before anything else uses the view; it must be a
     * CustomizedWebView because setOnScrollChangedCallback is called on it.
     */
    public CustomizedWebView webView;
    public SharedPreferences prefs;
    public Intent intent;

    /**
     * Copied from AppConfig.apiKey in onCreate and sent as the v parameter of the comments URL.
     */
    public String deviceId;
    /**
     * Entries are cast to String and scanned by findMatch, goToAnchor and restorePosition, so the
     * list must be set before any of them runs; it stays null until something outside the shown
     * methods assigns it.
     */
    public List pages = null;
    /**
     * Created by showLoading and dismissed by hideLoading, which assumes showLoading has already
     * run.
     */
    ProgressDialog loadingDialog;
    EditText searchBox;
    /**
     * Path of the "temp" folder under the app cache directory, set by prepareCacheDirs; the cover,
     * the extracted images and the web view's base URL are all built on it.
     */
    public String cachePath;
    /**
     * The "fn" extra with its last extension replaced, e.g. "novel.epub" becomes "novel_files"; it
     * names the per-book subfolder of cachePath.
     */
    String bookFolderName;

    // Lets background tasks read and decrypt the book file.
    public static byte[] decryptBook(EpubViewerActivity activity) {
        // Returns null whenever decryption fails, because decrypt swallows every exception.
        return activity.decrypt();
    }

    void openBook() {
        // extractBook writes image entries under their base names into this folder, so a
        // book-cover.jpg kept from an earlier extraction is found here, and the cover can show
        // before the new load finishes.
        File coverFile = new File(cachePath + "/" + bookFolderName, "book-cover.jpg");
        if (coverFile.exists()) {
            showCoverPage();
        }

        // The dialog is indeterminate and stays up until hideLoading is called; the BookLoadTask
        // started next is given this activity.
        showLoading("لطفا منتظر بمانید...");

        new BookLoadTask(this).execute();
    }

    void showLoading(String message) {
        loadingDialog = ProgressDialog.show(this, "", message, true);
    }

    private void prepareCacheDirs() {
        // mkdir creates only one level, which is enough here because getCacheDir already exists.
        File cacheBase = new File(getCacheDir(), "temp");
        if (!cacheBase.exists())
            cacheBase.mkdir();

        cachePath = cacheBase.getPath();

        // Uses lastIndexOf, so only the final extension is removed: "a.b.epub" gives "a.b_files".
        bookFolderName = intent.getStringExtra("fn").substring(0, intent.getStringExtra("fn").lastIndexOf(".")) + "_files";

        // Both folders must exist before openBook, because extractBook writes image files straight
        // into this path without creating it.
        File cacheFolder = new File(cachePath, bookFolderName);
        if (!cacheFolder.exists())
            cacheFolder.mkdir();
    }

    /**
     * Reads the whole file at appDataFolder/fn into memory, derives a key string with
     * AppConfig.decrypt and hands it to BookDecryptor. A missing file, a bad key or any other
     * exception leaves the result null.
     */
    private byte[] decrypt() {
        byte[] dec = null;

        String appDataFolder = intent.getStringExtra("appDataFolder");
        String filePath = intent.getStringExtra("fn");

        try {
            File epubFile = new File(appDataFolder);
            File input = new File(epubFile, filePath);

            byte[] data = readFileBytes(input);
            // The "dk" extra is decrypted using the concatenation of the ei, email and pId extras
            // followed by AppConfig.getKeyString(); reordering these parts changes the resulting
            // key string.
            String keyString = AppConfig.decrypt(intent.getStringExtra("dk"), intent.getStringExtra("ei") + intent.getStringExtra("email") + intent.getStringExtra("pId") + AppConfig.getKeyString());
            dec = new BookDecryptor(keyString).decrypt(data);
        } catch (Exception ignore) {
        }

        return dec;
    }

    /**
     * Scans pages from searchIndex forward when direction is 1 and backward for any other value
     * (searchPrev passes 2), using case-sensitive contains. Example: pages ["a","bx","cx"],
     * searchIndex 0, text "x", direction 1 stops at index 1. It is synchronized on the activity
     * together with goToAnchor, so the two never move the page indices at the same time.
     */
    synchronized Boolean findMatch(int direction) {
        Boolean found = false;
        if (direction == 1) {
            for (int i = searchIndex; i < pages.size(); i++) {
                if (((String) pages.get(i)).contains(searchText)) {
                    searchIndex = i;
                    found = true;
                    break;
                }
            }
        } else {
            for (int i = searchIndex; i >= 0; i--) {
                if (((String) pages.get(i)).contains(searchText)) {
                    searchIndex = i;
                    found = true;
                    break;
                }
            }
        }

        if (found) {
            // While searchActive is false, btnSearchClick ignores the next and previous buttons.
            searchActive = false;
            currentPage = searchIndex;
            targetPage = searchIndex;

            // Sample books are pinned just below sampleLimit: with sampleLimit 10, a match on page
            // 15 loads page 9. A match exactly at sampleLimit is not moved, because the test is
            // strictly greater.
            if (isSample && targetPage > sampleLimit) {
                targetPage = sampleLimit - 1;
                currentPage = sampleLimit - 1;
            }

            new PageLoadTask(this).execute("goto");
        }

        // Callers use a false result to undo the step they made to searchIndex before calling.
        return found;
    }

    /**
     * Walks every zip entry once. Image entries are written into the book's cache folder, and HTML
     * entries are decoded into result, so the returned text is that of the last HTML entry read.
     * Any exception ends the walk and returns what was set so far, which is "" if no HTML entry
     * was reached.
     */
    public String extractBook(byte[] data) {
        String result = "";
        ByteArrayInputStream in = new ByteArrayInputStream(data);

        try {
            ZipInputStream zis = new ZipInputStream(in);
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                // Lowercasing with Locale.ENGLISH makes the extension checks case-insensitive
                // without locale-specific case rules; the lowercased name is also used for the
                // cached file.
                String zeName = ze.getName().toLowerCase(Locale.ENGLISH);

                if (zeName.endsWith(".jpg") || zeName.endsWith(".png") || zeName.endsWith(".gif")) {
                    // Only the part after the last '/' is kept, so "oebps/images/fig1.png" is
                    // written as <bookFolderName>/fig1.png; entries with the same base name in
                    // different folders share one file.
                    File file = new File(cachePath, bookFolderName + "/" + (zeName.substring(zeName.lastIndexOf('/') + 1, zeName.length())));

                    // An existing file is kept, so reopening a book does not rewrite its images,
                    // and for duplicate base names the first one written stays.
                    if (!file.exists()) {
                        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count;

                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
                        while ((count = zis.read(buffer)) != -1) {
                            outBytes.write(buffer, 0, count);
                        }

                        byte[] zResult = outBytes.toByteArray();

                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(zResult);
                        fos.close();
                    }
                }

                if (zeName.endsWith(".htm") || zeName.endsWith(".html")) {
                    ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];
                    int count;

                    while ((count = zis.read(buffer)) != -1) {
                        outBytes.write(buffer, 0, count);
                    }

                    byte[] zResult = outBytes.toByteArray();

                    result = new String(zResult, "UTF-8");
                }

                // Entries that are neither images nor HTML are skipped unread; closeEntry moves
                // the stream to the next entry.
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception ignore) {
        }

        return result;
    }


    /**
     * Enables file access and JavaScript, allows zoom without the built-in controls, and attaches
     * the bridge, web client, touch, scroll and long-click handlers, each constructed with this
     * activity.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void setupWebView() {
        webView = (CustomizedWebView) findViewById(R.id.webView1);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(false);
        // Page scripts reach the bridge object under the global name Android.
        webView.addJavascriptInterface(new JavascriptBridge(this, this), "Android");
        webView.setWebViewClient(new EpubWebViewClient(this));

        webView.setOnTouchListener(new WebTouchListener(this));
        webView.setOnScrollChangedCallback(new ScrollChangedListener(this));
        webView.setOnLongClickListener(new WebLongClickListener(this));
    }

    /**
     * Sets the page-side variable canSelect. Opening the tools popup turns it off, and every key
     * press and configuration change turns it back on.
     */
    void setSelectionEnabled(Boolean state) {
        runJavascript("canSelect=" + (state ? "true" : "false") + ";");
    }

    /**
     * Clears ready and restoring first, then opens the first page that contains the anchor text
     * but not "#" + anchor. Example: for anchor "ch3", a page with id="ch3" matches and a page
     * with only href="#ch3" is skipped; a page holding both is skipped as well. If no page
     * matches, nothing is loaded and ready stays false.
     */
    public synchronized void goToAnchor(String anchor) {
        ready = false;
        restoring = false;

        for (int i = 0; i < pages.size(); i++) {
            if (((String) pages.get(i)).contains(anchor) && !((String) pages.get(i)).contains("#" + anchor)) {
                anchorPending = false;
                currentPage = i;
                targetPage = i;

                // Same sample-book limit as in findMatch.
                if (isSample && targetPage > sampleLimit) {
                    targetPage = sampleLimit - 1;
                    currentPage = sampleLimit - 1;
                }

                new PageLoadTask(this).execute("gotopoint");
                break;
            }
        }
    }

    /**
     * Calls the page function currentVisible with the page index and an unload flag, e.g.
     * currentVisible(12,1); the back key passes true and onPause passes false.
     */
    void reportCurrentPage(boolean isUnload) {
        runJavascript("currentVisible(" + currentPage + "," + (isUnload ? 1 : 0) + ")");
    }

    /**
     * Reads the whole file into one array and closes it in the finally block even when reading
     * fails.
     */
    byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longLength = f.length();
            int length = (int) longLength;

            // The int cast truncates lengths of 2^31 bytes or more, so a changed value shows that
            // the file cannot fit into one array.
            if (length != longLength)
                throw new IOException("File size >= 2 GB");

            byte[] data = new byte[length];
            f.readFully(data);

            return data;
        } finally {
            f.close();
        }
    }

    /**
     * Resets both page indices to 0 and sets isLoading, which blocks the menu-key popup, position
     * reporting on pause and back, and checkSyncProgress, until something clears it.
     */
    public void showCoverPage() {
        currentPage = 0;
        targetPage = 0;
        isLoading = true;

        if (toolsButtonPopup != null && toolsButtonPopup.isShowing()) {
            toolsButtonPopup.dismiss();
        }

        // The image path is relative, and the CSS fits the cover to the page height without
        // letting it grow wider than the page.
        String html = "<html><head><style>html,body,img{height:100%;max-width:100%}</style></head><body style=\"margin:0;padding:0;text-align:center\"><img src=\"" + bookFolderName + "/book-cover.jpg\" /></body></html>";
        // The relative image path resolves against a content URI made from the app's localfile
        // authority and cachePath, so the cover is read from cachePath/bookFolderName.
        webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + cachePath + "/", html, "text/html", "UTF-8", "");
    }

    void runJavascript(String command) {
        // Wrapping the command in an anonymous function keeps its local variables out of the
        // page's global scope. A javascript: URL runs inside the current page without navigating
        // away, e.g. "ClearSelection();" becomes javascript:(function(){ClearSelection();})().
        webView.loadUrl("javascript:(function(){" + command + "})()");
    }

    /**
     * measureScreen runs first so that scrollThreshold matches the current screen. The page saved
     * under "scbv-" + ei is read back; a value outside 0..pages.size()-1 falls back to 0, e.g. a
     * saved 57 for a 40-page list. Page 0 opens with "showbook", and any other page opens with
     * "gotopoint".
     */
    public void restorePosition() {
        measureScreen();
        String ei = intent.getStringExtra("ei");

        currentPage = prefs.getInt("scbv-" + ei, 0);
        targetPage = currentPage;

        if (currentPage < 0 || currentPage > pages.size() - 1) {
            currentPage = 0;
            targetPage = 0;
        }

        if (currentPage == 0) {
            anchorPending = false;
            new PageLoadTask(this).execute("showbook");
        } else {
            new PageLoadTask(this).execute("gotopoint");
        }
    }

    /**
     * Runs only while updates are allowed and no load is in progress; each branch that starts a
     * task first clears updateAllowed, so at most one update runs until the flag is set again.
     */
    public void checkSyncProgress() {
        if (updateAllowed && !isLoading) {
            Time t = new Time();
            t.setToNow();
            // Elapsed milliseconds since startTime, which onCreate sets.
            long diff = t.toMillis(true) - startTime.toMillis(true);

            // At the very top of a page after the first, the first check only sets anchorPending.
            // A later check, more than 900 ms after startTime, starts "goupupdate".
            if (webView.getScrollY() == 0 && currentPage > 0) {
                if (anchorPending && diff > 900) {
                    updateAllowed = false;
                    new PageLoadTask(this).execute("goupupdate");
                } else {
                    anchorPending = true;
                }
            } else if (lastScrollRange != webView.getVerticalScrollRange() && diff > 2000 && (webView.getVerticalScrollRange() - webView.getScrollY()) < scrollThreshold * 3) {
                updateAllowed = false;
                // Remembering the range stops another "update" for the same content length.
                lastScrollRange = webView.getVerticalScrollRange();
                new PageLoadTask(this).execute("update");
            }
        }
    }

    /**
     * Both branches end in showBookToolsPopup, which does nothing if the tools popup is already
     * showing. An open top tools popup is closed and its selection cleared.
     */
    public void btnBookToolsButtonClick(View v) {
        if (settingsPopup != null && settingsPopup.isShowing()) {
            settingsPopup.dismiss();
            showBookToolsPopup();
        } else {
            showBookToolsPopup();
        }

        if (topToolsPopup != null && topToolsPopup.isShowing()) {
            topToolsPopup.dismiss();
            clearSelection();
        }
    }

    public void btnEpubSettingClick(View v) {
        // toolsPopup is used without a null check, so this expects the tools popup to have been
        // created already.
        toolsPopup.dismiss();
        showSettingsPopup();
    }

    /**
     * Maps the clicked button to a background and text colour; an unknown id leaves background
     * "#fff" and the previous textColor. Only the background is compared with colorMode, so
     * choosing the current mode again saves and changes nothing.
     */
    public void btnEpubSettingColorModeClick(View v) {
        String newBackgroundColor = "#fff";

        switch (v.getId()) {
            case R.id.mode_white:
                newBackgroundColor = "#fff";
                textColor = "#000";
                break;
            case R.id.mode_sepia:
                newBackgroundColor = "#FAECCF";
                textColor = "#473307";
                break;
            case R.id.mode_black:
                newBackgroundColor = "#111";
                textColor = "#ddd";
                break;
        }

        if (!newBackgroundColor.equals(colorMode)) {
            colorMode = newBackgroundColor;
            // Each commit writes its value to storage synchronously before the page is restyled.
            prefs.edit().putString("ColorMode", colorMode).commit();
            prefs.edit().putString("TextColor", textColor).commit();
            runJavascript("document.getElementsByTagName('body')[0].style.backgroundColor='" + colorMode + "';" +
                    "document.getElementsByTagName('body')[0].style.color='" + textColor + "';");
        }
    }

    /**
     * Larger adds 2 px with no upper bound; smaller subtracts 2 only above 10, so 12 becomes 10
     * and 10 stays. The size is saved and reapplied even when it did not change.
     */
    public void btnEpubSettingFontSizeClick(View v) {
        switch (v.getId()) {
            case R.id.font_size_larger:
                fontSize += 2;
                break;
            case R.id.font_size_smaller:
                if (fontSize > 10) {
                    fontSize -= 2;
                }
                break;
        }

        prefs.edit().putInt("FontSize", fontSize).commit();
        runJavascript("document.getElementsByTagName('body')[0].style.fontSize='" + fontSize + "px';");
    }

    /**
     * The three buttons give line heights of 150%, 180% and 250%; an unknown id gives 210%.
     * Nothing is saved or applied unless the value changes.
     */
    public void btnEpubSettingLineHeightClick(View v) {
        int newLineHeight = 210;

        switch (v.getId()) {
            case R.id.line_height1:
                newLineHeight = 150;
                break;
            case R.id.line_height2:
                newLineHeight = 180;
                break;
            case R.id.line_height3:
                newLineHeight = 250;
                break;
        }

        if (newLineHeight != lineHeight) {
            lineHeight = newLineHeight;
            prefs.edit().putInt("LineHeight", lineHeight).commit();
            runJavascript("document.getElementsByTagName('body')[0].style.lineHeight='" + lineHeight + "%';");
        }
    }

    /**
     * The increase_page_margin button lowers pageMargin by 2 while it is above 4, and
     * decrease_page_margin raises it by 2 while it is below 20. Starting from the even defaults 4
     * or 6, the margin stays between 4 and 20 percent on each side.
     */
    public void btnEpubSettingPageMarginClick(View v) {
        int newPageMargin = pageMargin;

        switch (v.getId()) {
            case R.id.increase_page_margin:
                if (newPageMargin > 4) {
                    newPageMargin -= 2;
                }

                break;
            case R.id.decrease_page_margin:
                if (newPageMargin < 20) {
                    newPageMargin += 2;
                }

                break;
        }

        if (newPageMargin != pageMargin) {
            pageMargin = newPageMargin;
            prefs.edit().putInt("PageMargin", pageMargin).commit();
            runJavascript("document.getElementsByTagName('body')[0].style.marginRight='" + pageMargin + "%';" +
                    "document.getElementsByTagName('body')[0].style.marginLeft='" + pageMargin + "%';");
        }
    }

    /**
     * Closes the tools and comment-suggestion popups, then opens MainActivity with a comments URL
     * whose query carries the ei and tokenId extras and deviceId.
     */
    public void btnEpubShowCommentsClick(View v) {
        if (toolsPopup != null) {
            toolsPopup.dismiss();
        }

        if (commentPopup != null && commentPopup.isShowing()) {
            commentPopup.dismiss();
        }

        Intent commentsActivity = new Intent(this, MainActivity.class);
        commentsActivity.putExtra("url", "https://s.bookshop.example/android-comments?id=" + intent.getStringExtra("ei") + "&t=" + intent.getStringExtra("tokenId") + "&v=" + deviceId);
        commentsActivity.putExtra("title", "نظرات");
        startActivity(commentsActivity);
    }

    public void btnEpubShowSearchBoxClick(View v) {
        toolsPopup.dismiss();

        showSearchPopup();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * The shared link is built by AppUtils.buildShareUrl from the "ei" extra and the stored
     * AccountId, which defaults to "". The "bt" extra is used in the subject, text and chooser
     * title.
     */
    public void btnEpubShowShareClick(View v) {
        if (toolsPopup != null) {
            toolsPopup.dismiss();
        }

        if (sharePopup != null && sharePopup.isShowing()) {
            sharePopup.dismiss();
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String shareUrl = AppUtils.buildShareUrl("http://bookshop.example/go/b" + intent.getStringExtra("ei"), prefs.getString("AccountId", ""));
        String text = "کتاب " + intent.getStringExtra("bt") + "\n" + shareUrl;

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "کتاب " + intent.getStringExtra("bt"));
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(shareIntent, "معرفی کتاب " + intent.getStringExtra("bt") + " به دوستان"));
    }

    /**
     * Only acts while searchActive is true, so a search has to be running before the next and
     * previous buttons do anything.
     */
    public void btnSearchClick(View v) {
        if (searchActive) {
            switch (v.getId()) {
                case R.id.search_next:
                    searchNext();
                    break;
                case R.id.search_prev:
                    searchPrev();
                    break;
            }
        }
    }

    /**
     * Keeps a per-book running total under "tcs-" + ei of the characters shared. Sharing is
     * allowed while the total before adding is under 4200, so one share can pass the limit, e.g.
     * 4100 + 500 = 4600, after which every later share only shows the toast. The selection, top
     * tools popup and page selection are cleared on both paths.
     */
    public void btnTextShare(View v) {
        int textCopyShared = prefs.getInt("tcs-" + intent.getStringExtra("ei"), 0);
        if (textCopyShared < 4200) {
            // apply() saves the new total asynchronously, so the share chooser is not held up by
            // the disk write.
            prefs.edit().putInt("tcs-" + intent.getStringExtra("ei"), (textCopyShared + selectedText.length())).apply();

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String shareUrl = AppUtils.buildShareUrl("http://bookshop.example/go/b" + intent.getStringExtra("ei"), prefs.getString("AccountId", ""));
            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedText + shareUrl);

            startActivity(Intent.createChooser(shareIntent, "ارسال به"));

        } else {
            Toast.makeText(this, "حداکثر تعداد کلمه از این کتاب به اشتراک گذاشته شده است.", Toast.LENGTH_LONG).show();
        }

        selectedText = "";

        if (topToolsPopup != null && topToolsPopup.isShowing()) {
            topToolsPopup.dismiss();
        }

        clearSelection();
    }

    /**
     * Example: pages.size() 50, estimated index 10, pageCount 300 gives 20 percent and page 60. A
     * result of 0 is shown as page 1. Any exception, such as an empty or null pages list, leaves
     * the previous values, which are then written into the tools popup if it exists.
     */
    public void updateReadPercent() {
        try {
            int cp = computeCurrentPage();
            readPercent = 100 * cp / pages.size();
            currentPageNumber = (cp * pageCount) / pages.size();

            if (currentPageNumber == 0) currentPageNumber = 1;

            // While scrolling down, neither value may go below the last one shown, so the display
            // does not jump back. isScrollingDown also stores the scroll position, so it must be
            // called only once per update.
            if (isScrollingDown()) {
                if (readPercent < lastReadPercent)
                    readPercent = lastReadPercent;
                if (currentPageNumber < lastPageNumber)
                    currentPageNumber = lastPageNumber;
            }

            lastReadPercent = readPercent;
            lastPageNumber = currentPageNumber;

        } catch (Exception ignore) {
        }

        if (toolsPopup != null) {
            TextView tv = (TextView) toolsPopup.getContentView().findViewById(R.id.tv_read_percent);
            tv.setText(currentPageNumber + " / " + pageCount);

            ProgressBar progression = (ProgressBar) toolsPopup.getContentView().findViewById(R.id.pb_read_percent);
            progression.setProgress(readPercent);
        }
    }

    /**
     * Interpolates between currentPage and targetPage by how far the view is scrolled. Example:
     * current 10, target 14, scrollY 500 of range 1000 gives 50 percent, so 10 + 4 × 50 / 100 =
     * 12. A zero range is treated as 1 to avoid dividing by zero, and integer division rounds
     * down.
     */
    int computeCurrentPage() {
        scrollRange = webView.getVerticalScrollRange();
        if (scrollRange == 0)
            scrollRange = 1;

        int percent = 100 * webView.getScrollY() / scrollRange;

        int delta = targetPage - currentPage;
        return (percent == 0) ? currentPage : currentPage + (delta * percent) / 100;
    }

    /**
     * Does nothing while the popup is already showing. The popup is not focusable, so the page
     * keeps its input, and a CommentSuggestTask is scheduled 7000 ms later on suggestTimer. Once
     * onDestroy has cancelled the timer, schedule throws IllegalStateException, which the catch
     * swallows.
     */
    public void showCommentSuggest() {
        if (commentPopup == null || !commentPopup.isShowing()) {
            try {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.epub_add_comment_suggest_popup, (ViewGroup) findViewById(R.id.ll_epub_add_comment_suggest));

                commentPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                commentPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                commentPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

                suggestTimer.schedule(new CommentSuggestTask(this), 7000);

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Same pattern as showCommentSuggest, with the share popup and a ShareSuggestTask.
     */
    public void showShareSuggest() {
        if (sharePopup == null || !sharePopup.isShowing()) {
            try {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.epub_share_suggest_popup, (ViewGroup) findViewById(R.id.ll_epub_share_suggest));

                sharePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                sharePopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                sharePopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

                suggestTimer.schedule(new ShareSuggestTask(this), 7000);

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Shown at the bottom-right without checking for an existing one; each call replaces the
     * toolsButtonPopup reference that showCoverPage dismisses.
     */
    public void showBookToolsButton() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.book_tools_button, (ViewGroup) findViewById(R.id.ll_book_tools_button));

            toolsButtonPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            toolsButtonPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            toolsButtonPopup.showAtLocation(popupView, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);

        } catch (Exception ignore) {
        }
    }

    /**
     * Calls the page's ClearSelection function.
     */
    void clearSelection() {
        runJavascript("ClearSelection();");
    }

    public void hideLoading() {
        loadingDialog.dismiss();
    }

    void showBookToolsPopup() {
        // Does nothing if the tools popup is already showing.
        if (toolsPopup == null || !toolsPopup.isShowing()) {
            try {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.epub_book_tools_popup, (ViewGroup) findViewById(R.id.ll_book_tools_popup));

                toolsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
                toolsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                // Runs after toolsPopup is assigned, so updateReadPercent finds the popup and
                // fills its page count and progress bar before it is shown.
                updateReadPercent();

                toolsPopup.getContentView().findViewById(R.id.pb_read_percent).setOnTouchListener(new ProgressTouchListener(this));

                toolsPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);
                // Text selection stays off while the tools popup is open, until a key press or
                // configuration change turns it back on.
                setSelectionEnabled(false);

            } catch (Exception ignore) {
            }
        }
    }

    void showSettingsPopup() {
        // Returns early so that a second tap does not stack another settings popup.
        if (settingsPopup != null && settingsPopup.isShowing()) {
            return;
        }

        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.epub_setting_popup, (ViewGroup) findViewById(R.id.rl_epub_setting_popup));

            // Refreshes screenWidth, which the width below depends on.
            measureScreen();
            // Popup width depends on the screen size class and orientation
            int width = screenSizeClass == 1 ? screenWidth
                    : screenSizeClass == 2 ? (isLandscape() ? (int) (screenWidth * 0.7) : screenWidth)
                    : screenSizeClass == 3 ? (isLandscape() ? (int) (screenWidth * 0.4) : screenWidth)
                    : screenSizeClass == 4 ? (isLandscape() ? (int) (screenWidth * 0.3) : (int) (screenWidth * 0.4)) : 0;

            settingsPopup = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            settingsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            settingsPopup.showAtLocation(popupView, Gravity.BOTTOM, 0, 0);

        } catch (Exception ignore) {
        }
    }

    void showSearchPopup() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.epub_search_popup, (ViewGroup) findViewById(R.id.ll_epub_search_popup));

            measureScreen();
            // Popup width depends on the screen size class and orientation
            int width = screenSizeClass == 1 ? screenWidth
                    : screenSizeClass == 2 ? (isLandscape() ? (int) (screenWidth * 0.7) : screenWidth)
                    : screenSizeClass == 3 ? (isLandscape() ? (int) (screenWidth * 0.6) : screenWidth)
                    : screenSizeClass == 4 ? (isLandscape() ? (int) (screenWidth * 0.5) : (int) (screenWidth * 0.7)) : 0;

            // Focusable with INPUT_METHOD_NEEDED so the keyboard can type into the box. Setting a
            // background drawable and outside-touchable lets a touch outside the popup dismiss it.
            searchPopup = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            searchPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            searchPopup.setBackgroundDrawable(new BitmapDrawable());
            searchPopup.setOutsideTouchable(true);
            searchPopup.setOnDismissListener(new PopupDismissListener(this));

            // The buttons and box are kept in fields, because searchNext reads the box and
            // restyles the buttons after a first match.
            searchNextButton = (ImageView) searchPopup.getContentView().findViewById(R.id.search_next);
            searchPrevButton = (ImageView) searchPopup.getContentView().findViewById(R.id.search_prev);
            searchBox = (EditText) searchPopup.getContentView().findViewById(R.id.search);
            searchBox.setOnEditorActionListener(new SearchEditorActionListener(this));
            searchBox.addTextChangedListener(new SearchTextWatcher(this));

            searchPopup.setAnimationStyle(android.R.style.Animation_Toast);
            searchPopup.showAtLocation(popupView, Gravity.TOP, 0, 0);

        } catch (Exception ignore) {
        }
    }

    public void searchNext() {
        // Normalize Arabic Yeh and Kaf to their Persian forms
        searchText = searchBox.getText().toString().replace("\u064a", "\u06cc").replace("\u0643", "\u06a9").trim();

        // Blank input does nothing. searchBox must already exist, so showSearchPopup has to have
        // run first.
        if (!searchText.trim().equals("")) {
            if (searchText.equals(lastSearchText)) {
                // Repeating the same text steps one page past the last match before scanning; e.g.
                // a match on page 7 makes the next scan start at 8, so the same page is not found
                // again. A failed scan steps back, leaving searchIndex on the last match.
                searchIndex++;
                if (!findMatch(1)) {
                    searchIndex--;
                    Toast.makeText(this, "به پایان کتاب رسیدید", Toast.LENGTH_LONG).show();
                }
            } else {
                lastSearchText = searchText;
                // New text always restarts from the first page.
                searchIndex = 0;

                if (findMatch(1)) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    searchNextButton.setImageResource(R.drawable.next);
                    searchPrevButton.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    Toast.makeText(this, "جستجو نتیجه نداشت", Toast.LENGTH_LONG).show();
                    // Clearing both texts makes the next attempt count as a new search that starts
                    // from page 0.
                    searchText = "";
                    lastSearchText = "";
                }
            }
        }
    }

    /**
     * Reuses the current searchText without reading the box again. From searchIndex 0 the index
     * becomes -1, the backward loop does not run, and the index is restored to 0.
     */
    void searchPrev() {
        searchIndex--;
        if (!findMatch(2)) {
            searchIndex++;
            Toast.makeText(this, "به ابتدای کتاب رسیدید", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The tools, settings and search popups are sized for the old screen, so they are closed, and
     * text selection is re-enabled. The top tools and suggestion popups are left open.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (toolsPopup != null && toolsPopup.isShowing()) {
            toolsPopup.dismiss();
        }

        if (settingsPopup != null && settingsPopup.isShowing()) {
            settingsPopup.dismiss();
        }

        if (searchPopup != null && searchPopup.isShowing()) {
            searchPopup.dismiss();
        }

        setSelectionEnabled(true);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_viewer);

        // The web view is set up before openBook, which may load the cover into it.
        setupWebView();

        intent = getIntent();
        deviceId = AppConfig.apiKey;
        isSample = Boolean.parseBoolean(intent.getStringExtra("ibs"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        screenSizeClass = AppUtils.getScreenSizeClass(this);
        // 20 dp in pixels, e.g. 40 px at density 2.
        touchSlopPx = 20.0f * getResources().getDisplayMetrics().density;
        startTime.setToNow();
        // Integer.parseInt throws if the "tp" extra is missing or not a number.
        pageCount = Integer.parseInt(intent.getStringExtra("tp"));

        lineHeight = prefs.getInt("LineHeight", 180);
        // Default font size is 32 for size class 4, 29 for class 3 and 27 otherwise; default
        // margins are 6 for class 3 and up and 4 otherwise.
        fontSize = prefs.getInt("FontSize", screenSizeClass >= 3 ? (screenSizeClass == 4 ? 32 : 29) : 27);
        colorMode = prefs.getString("ColorMode", "#fff");
        textColor = prefs.getString("TextColor", "#000");
        pageMargin = prefs.getInt("PageMargin", screenSizeClass >= 3 ? 6 : 4);

        // The cache folders and bookFolderName must exist before openBook looks for the cover.
        prepareCacheDirs();
        openBook();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press first re-enables text selection. The menu key is always consumed: it
        // swaps an open settings or search popup for the tools popup, closes an open tools popup,
        // or opens the tools popup unless a load is in progress.
        boolean handled = true;
        setSelectionEnabled(true);

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settingsPopup != null && settingsPopup.isShowing()) {
                settingsPopup.dismiss();
                showBookToolsPopup();
            } else if (searchPopup != null && searchPopup.isShowing()) {
                searchPopup.dismiss();
                showBookToolsPopup();
            } else if (toolsPopup != null && toolsPopup.isShowing()) {
                toolsPopup.dismiss();
            } else if (!isLoading) {
                showBookToolsPopup();
            }
        } else {
            // Back closes the first open popup in the order settings, search, tools, then top
            // tools, clearing the selection for top tools. Otherwise, when no load is running, it
            // reports the page with the unload flag and consumes the key, so the activity is not
            // finished here. During a load, back falls through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (settingsPopup != null && settingsPopup.isShowing()) {
                    settingsPopup.dismiss();
                    return handled;
                }

                if (searchPopup != null && searchPopup.isShowing()) {
                    searchPopup.dismiss();
                    return handled;
                }

                if (toolsPopup != null && toolsPopup.isShowing()) {
                    toolsPopup.dismiss();
                    return handled;
                }

                if (topToolsPopup != null && topToolsPopup.isShowing()) {
                    topToolsPopup.dismiss();
                    clearSelection();
                    return handled;
                }

                if (!isLoading) {
                    reportCurrentPage(true);
                    return handled;
                }
            }

            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The page is reported only when no load is running.
        if (!isLoading) {
            reportCurrentPage(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer drops pending suggestion tasks and ends its thread.
        suggestTimer.cancel();
        super.onDestroy();
    }

    /**
     * Non-focusable and full-width at the top. The back key, the tools button and text sharing
     * each dismiss it and clear the selection.
     */
    public void showTopToolsPopup() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = layoutInflater.inflate(R.layout.epub_book_tools_top_popup, (ViewGroup) findViewById(R.id.rl_epub_book_tools_top_popup));

            topToolsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            topToolsPopup.setAnimationStyle(android.R.style.Animation_Toast);
            topToolsPopup.showAtLocation(popupView, Gravity.TOP, 0, 0);

        } catch (Exception ignore) {
        }
    }

    /**
     * Compares with the last stored position and then stores the new one, so a second call with no
     * scroll in between returns false.
     */
    boolean isScrollingDown() {
        boolean scrollingDown = lastScrollY < webView.getScrollY();
        lastScrollY = webView.getScrollY();
        return scrollingDown;
    }

    /**
     * Uses Display.getSize from API 13 on and the older getWidth/getHeight before that.
     * scrollThreshold is three screen heights, e.g. 800 px gives 2400.
     */
    @SuppressLint("NewApi")
    void measureScreen() {
        Point size = new Point();
        WindowManager windowManager = getWindowManager();
        int height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
            height = size.y;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            height = display.getHeight();
        }

        scrollThreshold = height * 3;
    }

    Boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Reader settings loaded in onCreate, changed by the setting buttons and saved to preferences
     * under matching keys.
     */
    public int lineHeight;
    public int fontSize;
    public String colorMode;
    public String textColor;
    public int pageMargin;
    /**
     * Size class from AppUtils; the popup widths and the default font size and margins depend on
     * it.
     */
    public int screenSizeClass;

    /**
     * Holds the normalized query; lastSearchText tells a repeat of the same query from a new one.
     */
    public String searchText = "";
    public String lastSearchText = "";
    public ImageView searchNextButton;
    public ImageView searchPrevButton;

    /**
     * Indices into pages; computeCurrentPage estimates the visible page between them from the
     * scroll fraction.
     */
    public int currentPage = 0;
    public int targetPage = 0;
    int lastScrollY = 0;
    /**
     * Default used until measureScreen sets it to three screen heights.
     */
    int scrollThreshold = 900;
    int screenWidth = 0;

    /**
     * Set when the activity is created; checkSyncProgress measures its delays from this moment.
     */
    public Time startTime = new Time();
    public int savedPage = 0;
    public int pageCount = 0;
    public int currentPageNumber = 1;
    int lastPageNumber = 1;

    /**
     * Set by showCoverPage; while true it blocks the menu-key popup, position reports and
     * checkSyncProgress.
     */
    public Boolean isLoading = false;
    public Boolean searchActive = false;

    /**
     * Each popup stays null until first shown; most callers test for null and isShowing before
     * dismissing.
     */
    public PopupWindow toolsPopup = null;
    public PopupWindow commentPopup = null;
    public PopupWindow sharePopup = null;
    PopupWindow toolsButtonPopup = null;
    public PopupWindow topToolsPopup = null;
    public PopupWindow settingsPopup = null;
    public PopupWindow searchPopup = null;
    public int readPercent = 0;
    public int lastReadPercent = 0;
    int scrollRange = 0;
    public int lastScrollRange = 0;
    /**
     * Cleared by checkSyncProgress whenever it starts an update task, so only one runs at a time.
     */
    public Boolean updateAllowed = true;
    public Boolean anchorPending = true;
    public float touchSlopPx = 0;
    public Boolean touchMovedPastSlop = false;
    public float startX = 0;
    public float startY = 0;
    /**
     * Page index of the last search match, moved by searchNext and searchPrev and updated by
     * findMatch.
     */
    public int searchIndex = 0;
    /**
     * Parsed from the "ibs" extra; Boolean.parseBoolean gives false for null or any text other
     * than "true" in any case.
     */
    public Boolean isSample = false;
    /**
     * Upper page limit applied by findMatch and goToAnchor when isSample is true.
     */
    public int sampleLimit = 0;
    public Boolean ready = true;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     */
    public final Handler handler = new Handler();
    // one thread for the suggestion popups' 7-second timeouts, ended when the viewer is destroyed
    final Timer suggestTimer = new Timer();
    /**
     * Text to share in btnTextShare, which empties it afterwards.
     */
    public String selectedText = "";
    public Boolean restoring = true;

}
