/*
 * Shows an encrypted single-HTML ebook in a WebView as one continuously scrolling page, with
 * paragraphs loaded in windows around the reading position. onCreate reads the launching intent
 * and stored display settings. BookParser then decrypts and unzips the book in the background,
 * writes its images to a cache folder and splits the HTML into the pages list of paragraph
 * strings. PageLoader turns a slice of that list into HTML and either loads it as a fresh document
 * or inserts it at the top or bottom through JavaScript; the slice runs from currentPage up to,
 * but not including, targetPage. Scroll callbacks drive the incremental loads, the read-percent
 * estimate and one-time suggestion popups. The injected scripts report the saved reading position
 * and the tapped text selection back through JsBridge.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.veltaren.main.MainActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.BookDecryptor;

public class EpubViewerActivity2 extends Activity {

    /** Tap-to-select paragraphs for sharing; the page calls back through the "Android" bridge. */
    public static final String SELECTION_SCRIPT = "<script type=\"text/javascript\">\n" +
            "    var canSelect=true;\n" +
            "    function SelectText(element) {\n" +
            "        if (canSelect&&element.textContent.trim().replace('&nbsp;', '').length > 3) {\n" +
            "            if (element.classList.contains('highlightedforshare')) {\n" +
            "                DeselectElement(element)\n" +
            "            } else {\n" +
            "                if (GetSelectionCharCount() < 420) {\n" +
            "                    var tagName = element.tagName.toLowerCase();\n" +
            "                    if (tagName !== 'html' && tagName !== 'body' && tagName !== 'div' && tagName !== 'a') {\n" +
            "                        SelectElement(element)\n" +
            "                    }\n" +
            "                }else\n" +
            "                    Android.ShowMaxCharSelectionLimit()\n" +
            "            }\n" +
            "        } else{\n" +
            "            if (canSelect && element.hasAttribute('src'))\n" +
            "                Android.ShowLargeImage(element.getAttribute('src'));\n" +
            "            ClearSelection();\n" +
            "            canSelect=true;\n" +
            "        }\n" +
            "        if (GetSelectionCharCount() > 3)\n" +
            "            Android.ShowTextShare(GetTextShare());\n" +
            "    }\n" +
            "    function GetSelectionCharCount() {\n" +
            "        var count = 0;\n" +
            "        var hlfs = document.getElementsByClassName(\"highlightedforshare\");\n" +
            "        for (var i = 0; i < hlfs.length; i++)\n" +
            "            count += hlfs[i].textContent.length;\n" +
            "        return count;\n" +
            "    }\n" +
            "    function SelectElement(element) {\n" +
            "        element.style.backgroundColor = '#DEEDFF';\n" +
            "        element.style.color = '#222';\n" +
            "        element.className = 'highlightedforshare';\n" +
            "    }\n" +
            "    function DeselectElement(element) {\n" +
            "        element.style.backgroundColor = 'inherit';\n" +
            "        element.style.color = 'inherit';\n" +
            "        element.removeAttribute(\"class\");\n" +
            "    }\n" +
            "    function GetTextShare() {\n" +
            "        var textShare=''\n" +
            "        var hlfs = document.getElementsByClassName('highlightedforshare');\n" +
            "        for (var i = 0; i < hlfs.length; i++)\n" +
            "            textShare += hlfs[i].textContent + '\\n';\n" +
            "        return textShare;\n" +
            "    }\n" +
            "    function ClearSelection() {\n" +
            "        var hlfs = document.getElementsByClassName('highlightedforshare');\n" +
            "        var j = hlfs.length;\n" +
            "        for (var i = 0; i < j; i++)\n" +
            "            DeselectElement(hlfs[0]);\n" +
            "    }\n" +
            "    document.onclick = function (e) {\n" +
            "        SelectText(e.target);\n" +
            "    };" +
            "</script>";

    /**
     * Created by showProgress and dismissed by hideProgress once BookParser delivers its result.
     */
    ProgressDialog progressDialog;
    CustomizedWebView webView;
    Intent bookIntent;
    SharedPreferences prefs;
    int deviceTier;
    Context context;
    String appVersion;
    String cacheFolder;
    String bookFilesFolder;
    /**
     * Null until BookParser finishes, so methods that index it only work after that. Each entry is
     * the outer HTML of one block element, and p/h1/h2/h3 entries carry an id "k" plus their list
     * index. The injected currentVisible script relies on those ids.
     */
    List<String> pages = null;
    String searchText = "";
    String lastSearchText = "";
    int searchIndex = 0;
    Boolean searchReady = false;
    /**
     * First paragraph index of the loaded window. goupupdate moves it back, and it can end at -1
     * once the start of the book has been prepended.
     */
    int currentPage = 0;
    /**
     * One past the last paragraph in the loaded window. buildPageHtml advances it for every
     * paragraph it appends.
     */
    int targetPage = 0;
    int lastScrollY = 0;
    /**
     * Remaining-scroll distance used by checkAutoUpdate. It stays 900 until updateScreenSize sets
     * it to three screen heights.
     */
    int scrollThreshold = 900;
    int screenWidth = 0;
    Time lastUpdateTime = new Time();
    /**
     * Scroll range recorded at the last bottom append. A new append waits until the content height
     * differs from this value.
     */
    int lastScrollRange = 0;
    /**
     * Despite the name, this holds a page number: the currentPageNumber at the first scroll, which
     * the suggestion popups measure from.
     */
    int scrollStartY = 0;
    int totalPages = 0;
    /**
     * Estimated printed page, scaled from the paragraph position by totalPages, which comes from
     * the "tp" extra.
     */
    int currentPageNumber = 1;
    int lastPageNumber = 1;
    Boolean showingCover = false;
    PopupWindow toolsPopup = null;
    PopupWindow commentPopup = null;
    Boolean commentSuggestEnabled = true;
    PopupWindow sharePopup = null;
    Boolean shareSuggestEnabled = true;
    PopupWindow toolsButtonPopup = null;
    PopupWindow settingsPopup = null;
    PopupWindow searchPopup = null;
    PopupWindow topPopup = null;
    EditText searchInput;
    ImageView searchNextButton;
    ImageView searchPrevButton;
    int readPercent = 0;
    int lastReadPercent = 0;
    int scrollRange = 0;
    /**
     * Cleared before a PageLoader is started from scrolling or the progress bar, and set again in
     * showPage. This keeps one such load running at a time.
     */
    Boolean autoUpdateAllowed = true;
    /**
     * Set to false after a jump so that the first arrival at the top only re-arms checkAutoUpdate
     * and does not load earlier paragraphs at once.
     */
    Boolean canGoUp = true;
    float touchSlop = 0;
    Boolean touchMoved = false;
    float touchDownX = 0;
    float touchDownY = 0;
    Boolean sampleMode = false;
    /**
     * In sample mode, the exclusive end index of readable paragraphs, including the inserted
     * end-of-sample block.
     */
    int sampleEndPage = 0;
    final Handler handler = new Handler();
    // one thread for the suggestion popups' 7-second timeouts, ended when the viewer is destroyed
    final Timer suggestTimer = new Timer();
    /**
     * Text sent by the page's GetTextShare, one line per highlighted element. It is consumed and
     * reset by btnTextShare.
     */
    String selectedText = "";
    /**
     * fontSize, lineHeight, colorMode, textColor and pageMargin are loaded from preferences in
     * onCreate. They are written into the body style of every fresh page, and the settings
     * handlers change them live through runScript.
     */
    int fontSize;
    int lineHeight;
    String colorMode;
    String textColor;
    int pageMargin;

    /**
     * Ensures cacheDir/temp and a per-book subfolder exist. Extracted images and the cover are
     * stored in that subfolder and served to the WebView through the content base URL.
     */
    private void prepareFolders() {
        File cFolder = new File(this.getCacheDir(), "temp");
        if (!cFolder.exists()) {
            cFolder.mkdir();
        }
        cacheFolder = cFolder.getPath();
        // Drops the last extension and adds "_files", so "novel.v2.epub" becomes "novel.v2_files".
        // The "fn" extra must contain a '.', otherwise substring(0, -1) throws.
        bookFilesFolder = bookIntent.getStringExtra("fn").substring(0, bookIntent.getStringExtra("fn").lastIndexOf(".")) + "_files";
        File bFiles = new File(cacheFolder, bookFilesFolder);
        if (!bFiles.exists()) {
            bFiles.mkdir();
        }
    }

    /**
     * Reads the encrypted book file from the "appDataFolder" extra and decrypts it with
     * BookDecryptor. The key comes from AppConfig.decrypt applied to the "dk" extra, with the
     * "ei", "email" and "pId" extras plus AppConfig.getKeyString() concatenated as the second
     * argument. Any exception makes this return null.
     */
    private byte[] readBookBytes() {
        byte[] buff = null;
        String appDataFolder = this.bookIntent.getStringExtra("appDataFolder");
        String fileName = this.bookIntent.getStringExtra("fn");
        try {
            byte[] fileContent = this.readFileBytes(new File(new File(appDataFolder), fileName));
            buff = new BookDecryptor(AppConfig.decrypt(this.bookIntent.getStringExtra("dk"), this.bookIntent.getStringExtra("ei") + this.bookIntent.getStringExtra("email") + this.bookIntent.getStringExtra("pId") + AppConfig.getKeyString())).decrypt(fileContent);
        } catch (Exception ex) {
        }
        return buff;
    }

    /**
     * Scans whole paragraphs for a literal match of searchText, starting at searchIndex: forward
     * when point is 1, backward otherwise. An out-of-range start just finds nothing. On a hit it
     * records the index, jumps the window there and clears searchReady until showPage sets it
     * again.
     */
    synchronized Boolean searchFrom(int point) {
        Boolean found = false;
        if (point == 1) {
            for (int i = searchIndex; i < pages.size(); i++)
                if (pages.get(i).contains(searchText)) {
                    searchIndex = i;
                    found = true;
                    break;
                }
        } else {
            for (int i = searchIndex; i >= 0; i--)
                if (pages.get(i).contains(searchText)) {
                    searchIndex = i;
                    found = true;
                    break;
                }
        }
        if (found) {
            searchReady = false;
            targetPage = currentPage = searchIndex;
            // Keeps a hit beyond the sample inside the readable part. For example, with
            // sampleEndPage 50 a hit at 70 loads from 49.
            if (sampleMode && targetPage > sampleEndPage)
                targetPage = currentPage = sampleEndPage - 1;
            new PageLoader().execute("goto");
            return true;
        } else
            return false;
    }

    /**
     * Walks the decrypted zip once. Images are saved to the book folder, and the text of the HTML
     * entry is kept; if there are several .htm/.html entries, the last one read wins. Returns ""
     * when no HTML entry exists. The ByteArrayInputStream is built outside the try, so a null
     * buffer throws to the caller.
     */
    String extractBook(byte[] buff) {
        String html = "";
        ByteArrayInputStream ebuff = new ByteArrayInputStream(buff);
        try {
            ZipEntry entry;
            ZipInputStream zis = new ZipInputStream(ebuff);
            while ((entry = zis.getNextEntry()) != null) {
                String entryName = entry.getName().toLowerCase(Locale.ENGLISH);
                if (entryName.endsWith(".jpg") || entryName.endsWith(".png") || entryName.endsWith(".gif")) {
                    // Directory parts are dropped and the lowercased base name is kept, so
                    // "OEBPS/Images/Fig1.JPG" becomes "fig1.jpg" in the book folder. Two images
                    // with the same base name share one file.
                    File destinationFile = new File(cacheFolder, bookFilesFolder + "/" + entryName.substring(entryName.lastIndexOf('/') + 1, entryName.length()));
                    // Images already on disk from an earlier open are not rewritten. This is also
                    // why loadBook can show a cached cover before parsing begins.
                    if (!destinationFile.exists()) {
                        ByteArrayOutputStream fout = new ByteArrayOutputStream();
                        byte[] fbuff = new byte[1024];
                        int readedBytes;
                        while ((readedBytes = zis.read(fbuff)) != -1)
                            fout.write(fbuff, 0, readedBytes);
                        byte[] fileContent = fout.toByteArray();
                        FileOutputStream fos = new FileOutputStream(destinationFile);
                        fos.write(fileContent);
                        fos.close();
                    }
                } else if (entryName.endsWith(".htm") || entryName.endsWith(".html")) {
                    ByteArrayOutputStream fout = new ByteArrayOutputStream();
                    byte[] fbuff = new byte[1024];
                    int readedBytes;
                    while ((readedBytes = zis.read(fbuff)) != -1)
                        fout.write(fbuff, 0, readedBytes);
                    byte[] fileContent = fout.toByteArray();
                    html = new String(fileContent, "UTF-8");
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception ex) {
        }
        return html;
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setupWebView() {
        webView = (CustomizedWebView) findViewById(R.id.webView1);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(false);
        webView.addJavascriptInterface(new JsBridge(this.context), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Uri uri = Uri.parse(url);
                    // Link checks run in this order: the comment-link suffix, the buy-book suffix,
                    // then a kr-anchor query that buildPageHtml created from an in-book "#" link.
                    // Any other URL is handed to an external ACTION_VIEW activity.
                    if (url.endsWith("kr-add-comment"))
                        btnEpubShowCommentsClick(null);
                    else if (url.endsWith("kr-buybook")) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("url", "https://s.shop.example/android-bookstore?book=" + bookIntent.getStringExtra("ei") + "&t=" + bookIntent.getStringExtra("tokenId") + "&v=" + appVersion);
                        startActivity(intent);
                    } else if (uri.getQueryParameter("kr-anchor") != null)
                        gotoAnchor(uri.getQueryParameter("kr-anchor"));
                    else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                }
                // Returning true for every URL stops the WebView from navigating away from the
                // generated page. Exceptions, such as no activity to view the link, are swallowed.
                return true;
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchMoved = false;
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // touchSlop is 20dp. Once the finger moves beyond it in either axis, the
                        // gesture counts as a scroll and the popups stay open on release.
                        if (Math.abs(event.getX() - touchDownX) > touchSlop
                                || Math.abs(event.getY() - touchDownY) > touchSlop)
                            touchMoved = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap without movement closes any open popup
                        if (!touchMoved) {
                            if (settingsPopup != null && settingsPopup.isShowing())
                                settingsPopup.dismiss();
                            if (searchPopup != null && searchPopup.isShowing())
                                searchPopup.dismiss();
                            if (toolsPopup != null && toolsPopup.isShowing())
                                toolsPopup.dismiss();
                            if (topPopup != null && topPopup.isShowing())
                                topPopup.dismiss();
                        }
                        break;
                }
                // While the cover is shown, the first touch event of any kind leaves it and
                // restores the saved reading position.
                if (showingCover) {
                    showingCover = false;
                    restorePosition();
                    showToolsButton();
                }
                // Returning false lets the WebView still scroll and deliver the click to the page
                // script.
                return false;
            }
        });
        webView.setOnScrollChangedCallback(new CustomizedWebView.OnScrollChangedCallback() {
            @Override
            public void onScroll(int x, int y) {
                updateReadPercent();
                checkAutoUpdate();
                // Each suggestion fires at most once per viewer. With scrolling first seen at page
                // 12, the comment suggestion appears past page 18 and the share suggestion past
                // page 22, provided the other popups are closed. A "goto" load or an anchor jump
                // disables both.
                if (commentSuggestEnabled) {
                    if (scrollStartY == 0)
                        scrollStartY = currentPageNumber;
                    if (currentPageNumber - scrollStartY > 6)
                        if ((settingsPopup == null || !settingsPopup.isShowing())
                                && (searchPopup == null || !searchPopup.isShowing())
                                && (toolsPopup == null || !toolsPopup.isShowing())) {
                            commentSuggestEnabled = false;
                            showCommentSuggest();
                        }
                } else {
                    if (shareSuggestEnabled)
                        if (currentPageNumber - scrollStartY > 10)
                            if ((settingsPopup == null || !settingsPopup.isShowing())
                                    && (searchPopup == null || !searchPopup.isShowing())
                                    && (toolsPopup == null || !toolsPopup.isShowing())
                                    && (commentPopup == null || !commentPopup.isShowing())) {
                                shareSuggestEnabled = false;
                                showShareSuggest();
                            }
                }
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming long clicks suppresses the WebView's own text selection. Selection is
                // done by the tap handler in SELECTION_SCRIPT instead.
                return true;
            }
        });
    }

    /**
     * Toggles the page script's canSelect flag. While it is false, a tap on a text element clears
     * the selection and re-enables selection instead of highlighting.
     */
    void setCanSelect(Boolean canSelect) {
        runScript("canSelect=" + (canSelect ? "true" : "false") + ";");
    }

    /**
     * Jumps to the first paragraph that contains the anchor name but not "#name". pages keeps the
     * original hrefs, so the paragraph holding the link itself is skipped and the target's id or
     * name attribute matches. An unknown name does nothing.
     */
    synchronized void gotoAnchor(String name) {
        commentSuggestEnabled = false;
        shareSuggestEnabled = false;
        for (int i = 0; i < pages.size(); i++)
            if (pages.get(i).contains(name) && !pages.get(i).contains("#" + name)) {
                canGoUp = false;
                targetPage = i;
                currentPage = i;
                if (sampleMode && targetPage > sampleEndPage)
                    targetPage = currentPage = sampleEndPage - 1;
                new PageLoader().execute("gotopoint");
                break;
            }
    }

    /**
     * Asks the page to find the first paragraph at or below the viewport. The answer comes back
     * asynchronously in JsBridge.SetLastReadPoint, which also shows the cover when showCover is
     * true.
     */
    void saveReadPosition(boolean showCover) {
        runScript("currentVisible(" + currentPage + "," + (showCover ? 1 : 0) + ")");
    }

    byte[] readFileBytes(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            // The int cast truncates files of 2GB or more, so the length is compared with the
            // original long to reject them before allocating.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    void loadBook() {
        // A cover cached from an earlier open is shown before decryption starts. On a first open,
        // BookParser's completion shows the cover after the images have been extracted.
        if ((new File(cacheFolder + "/" + bookFilesFolder, "book-cover.jpg")).exists())
            showCover();
        showProgress("لطفا منتظر بمانید...");
        new BookParser().execute(new Void[0]);
    }

    void showProgress(String message) {
        progressDialog = ProgressDialog.show(this, "", message, true);
    }

    public void btnBookToolsButtonClick(View v) {
        // Re-shows the tools popup, replacing an open settings popup, and also closes the share
        // bar and clears any highlighted paragraphs.
        if (settingsPopup != null && settingsPopup.isShowing()) {
            settingsPopup.dismiss();
            showToolsPopup();
        } else
            showToolsPopup();
        if (topPopup != null && topPopup.isShowing()) {
            topPopup.dismiss();
            clearSelection();
        }
    }

    public void btnEpubSettingClick(View v) {
        toolsPopup.dismiss();
        showSettingsPopup();
    }

    public void btnEpubSettingColorModeClick(View v) {
        // Each preset sets a background and text color pair. An id outside the three presets keeps
        // the white background and leaves textColor unchanged. Preferences and the live body style
        // change only when the background differs from the current one.
        String newColorMode = "#fff";
        switch (v.getId()) {
            case R.id.mode_white:
                newColorMode = "#fff";
                textColor = "#000";
                break;
            case R.id.mode_sepia:
                newColorMode = "#FAECCF";
                textColor = "#473307";
                break;
            case R.id.mode_black:
                newColorMode = "#111";
                textColor = "#ddd";
                break;
        }
        if (!newColorMode.equals(colorMode)) {
            colorMode = newColorMode;
            prefs.edit().putString("ColorMode", colorMode).apply();
            prefs.edit().putString("TextColor", textColor).apply();
            runScript("document.getElementsByTagName('body')[0].style.backgroundColor='" + colorMode + "';" +
                    "document.getElementsByTagName('body')[0].style.color='" + textColor + "';");
        }
    }

    public void btnEpubSettingFontSizeClick(View v) {
        switch (v.getId()) {
            case R.id.font_size_larger:
                fontSize += 2;
                break;
            case R.id.font_size_smaller:
                // Steps of 2px. Shrinking stops once the size is 10 or less, so an odd size such
                // as 27 bottoms out at 9.
                if (fontSize > 10)
                    fontSize -= 2;
                break;
        }
        prefs.edit().putInt("FontSize", fontSize).apply();
        runScript("document.getElementsByTagName('body')[0].style.fontSize='" + fontSize + "px';");
    }

    public void btnEpubSettingLineHeightClick(View v) {
        // 210 is the fallback for an id outside the three shown. Nothing is saved or restyled when
        // the chosen value equals the current one.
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
            prefs.edit().putInt("LineHeight", lineHeight).apply();
            runScript("document.getElementsByTagName('body')[0].style.lineHeight='" + lineHeight + "%';");
        }
    }

    public void btnEpubSettingPageMarginClick(View v) {
        int newPageMargin = pageMargin;
        switch (v.getId()) {
            // The value is the left and right margin percentage. R.id.increase_page_margin
            // subtracts 2 while above 4, and R.id.decrease_page_margin adds 2 while below 20, so
            // even values stay within 4..20.
            case R.id.increase_page_margin:
                if (newPageMargin > 4)
                    newPageMargin -= 2;
                break;
            case R.id.decrease_page_margin:
                if (newPageMargin < 20)
                    newPageMargin += 2;
                break;
        }
        if (newPageMargin != pageMargin) {
            pageMargin = newPageMargin;
            prefs.edit().putInt("PageMargin", pageMargin).apply();
            runScript("document.getElementsByTagName('body')[0].style.marginRight='" + pageMargin + "%';" +
                    "document.getElementsByTagName('body')[0].style.marginLeft='" + pageMargin + "%';");
        }
    }

    public void btnEpubShowCommentsClick(View v) {
        if (toolsPopup != null)
            toolsPopup.dismiss();
        if (commentPopup != null && commentPopup.isShowing())
            commentPopup.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        // Opens the in-app web screen on the store's comments page for this book, passing the "ei"
        // extra, the "tokenId" extra and appVersion.
        intent.putExtra("url", "https://s.shop.example/android-comments?id=" + bookIntent.getStringExtra("ei")
                + "&t=" + bookIntent.getStringExtra("tokenId") + "&v=" + appVersion);
        intent.putExtra("title", "نظرات");
        startActivity(intent);
    }

    public void btnEpubShowSearchBoxClick(View v) {
        toolsPopup.dismiss();
        showSearchPopup();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void btnEpubShowShareClick(View v) {
        if (toolsPopup != null)
            toolsPopup.dismiss();
        if (sharePopup != null && sharePopup.isShowing())
            sharePopup.dismiss();

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Builds the book's referral link through AppUtils.buildShareUrl with the stored
        // "AccountId" preference, which defaults to an empty string.
        String refrealLink = AppUtils.buildShareUrl("http://shop.example/go/b" + bookIntent.getStringExtra("ei"), prefs.getString("AccountId", ""));
        String shareBody = "کتاب " + bookIntent.getStringExtra("bt") + "\n" + refrealLink;
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "کتاب " + bookIntent.getStringExtra("bt"));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "معرفی کتاب " + bookIntent.getStringExtra("bt") + " به دوستان"));
    }

    public void btnSearchClick(View v) {
        // Ignored while a search jump is still loading. searchFrom clears searchReady and showPage
        // sets it again, so repeated presses cannot stack loads.
        if (searchReady) {
            switch (v.getId()) {
                case R.id.search_next:
                    searchNext();
                    break;
                case R.id.search_prev:
                    searchPrevious();
                    break;
            }
        }
    }

    public void btnTextShare(View v) {
        // Tracks the characters shared from this book under "tcs-" plus the book id. The check
        // runs before adding, so one share can pass the 4200 cap: a total of 4000 plus 500
        // selected gives 4500, and later shares are refused.
        int tcs = prefs.getInt("tcs-" + bookIntent.getStringExtra("ei"), 0);
        if (tcs < 4200) {
            tcs += selectedText.length();
            prefs.edit().putInt("tcs-" + bookIntent.getStringExtra("ei"), tcs).apply();

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String refrealLink = AppUtils.buildShareUrl("http://shop.example/go/b" + bookIntent.getStringExtra("ei"), prefs.getString("AccountId", ""));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, selectedText + refrealLink);
            startActivity(Intent.createChooser(sharingIntent, "ارسال به"));
        } else
            Toast.makeText(context, "حداکثر تعداد کلمه از این کتاب به اشتراک گذاشته شده است.", Toast.LENGTH_LONG).show();
        selectedText = "";
        if (topPopup != null && topPopup.isShowing())
            topPopup.dismiss();
        clearSelection();
    }

    @SuppressWarnings("all")
    public void showCover() {
        targetPage = 0;
        currentPage = 0;
        showingCover = true;
        if (toolsButtonPopup != null && toolsButtonPopup.isShowing())
            toolsButtonPopup.dismiss();
        // The relative img src resolves against the content base URL built from cacheFolder, which
        // points at the extracted book-cover.jpg.
        String page = "<html><head><style>html,body,img{height:100%;max-width:100%}</style></head><body style=\"margin:0;padding:0;text-align:center\"><img src=\"" + bookFilesFolder + "/book-cover.jpg\" /></body></html>";
        webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + cacheFolder + "/", page, "text/html", "UTF-8", "");
    }

    void runScript(String script) {
        // Wraps the statement in an immediately called function and runs it through a javascript:
        // URL in the current document. It has no effect if the document lacks the referenced
        // elements or functions.
        webView.loadUrl("javascript:(function(){" + script + "})()");
    }

    void restorePosition() {
        updateScreenSize();
        String bookId = bookIntent.getStringExtra("ei");
        // Reads the paragraph index saved by SetLastReadPoint and falls back to 0 when it is
        // outside the list. A start at 0 loads with the extra top break; any other start uses
        // gotopoint, which scrolls 15px down.
        currentPage = targetPage = prefs.getInt("scbv-" + bookId, 0);
        if (currentPage < 0 || currentPage > pages.size() - 1)
            targetPage = currentPage = 0;
        if (currentPage == 0) {
            canGoUp = false;
            new PageLoader().execute("showbook");
        } else
            new PageLoader().execute("gotopoint");
    }

    void checkAutoUpdate() {
        if (autoUpdateAllowed && !showingCover) {
            Time now = new Time();
            now.setToNow();
            // Milliseconds since the last PageLoader result was shown. Time.toMillis(true) ignores
            // daylight-saving flags.
            long timespanm = now.toMillis(true) - lastUpdateTime.toMillis(true);
            // At the top: load earlier paragraphs; near the bottom: append the following ones
            if (webView.getScrollY() == 0 && currentPage > 0) {
                // Earlier paragraphs load only if the top was reached while armed and at least
                // 900ms after the last load. The first arrival at the top after a jump just arms
                // canGoUp.
                if (canGoUp && timespanm > 900) {
                    autoUpdateAllowed = false;
                    new PageLoader().execute("goupupdate");
                } else
                    canGoUp = true;
            } else if (lastScrollRange != webView.getVerticalScrollRange() && timespanm > 2000
                    && webView.getVerticalScrollRange() - webView.getScrollY() < scrollThreshold * 3) {
                // Appends once the distance from the scroll top to the content end falls below
                // three times scrollThreshold, which is about nine screen heights after
                // updateScreenSize. The last append must also have changed the content height, and
                // 2 seconds must have passed.
                autoUpdateAllowed = false;
                lastScrollRange = webView.getVerticalScrollRange();
                new PageLoader().execute("update");
            }
        }
    }

    void showToolsPopup() {
        if (toolsPopup == null || !toolsPopup.isShowing())
            try {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.epub_book_tools_popup, (ViewGroup) findViewById(R.id.ll_book_tools_popup));
                // Not focusable, so the page stays scrollable under the bar. A new popup is built
                // only when none is showing.
                toolsPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
                toolsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                updateReadPercent();
                toolsPopup.getContentView().findViewById(R.id.pb_read_percent).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (autoUpdateAllowed) {
                            autoUpdateAllowed = false;
                            // Maps the touch x to a percentage of the bar and then to a paragraph.
                            // On a bar 1000px wide, a touch at x 250 gives 25%, and with 400
                            // paragraphs that jumps to paragraph 100.
                            readPercent = lastReadPercent = (int) (event.getX() / v.getWidth() * 100);
                            targetPage = currentPage = readPercent * pages.size() / 100;
                            if (sampleMode && targetPage > sampleEndPage) {
                                targetPage = currentPage = sampleEndPage - 1;
                                updateReadPercent();
                            }
                            new PageLoader().execute("goto");
                        }
                        return false;
                    }
                });
                toolsPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                // Taps on the page only close popups while the toolbar is open. onKeyDown and
                // onConfigurationChanged turn selection back on.
                setCanSelect(false);
            } catch (Exception ex) {
            }
    }

    void updateReadPercent() {
        try {
            int currentPosition = computeCurrentPosition();
            // For example, at paragraph position 45 of 300 with 150 printed pages, readPercent is
            // 15 and the page number is 22. If pages is null or empty the arithmetic throws, and
            // the previous values stay.
            readPercent = currentPosition * 100 / pages.size();
            currentPageNumber = currentPosition * totalPages / pages.size();
            if (currentPageNumber == 0) currentPageNumber = 1;
            // Window changes can make the estimate jump backward. While scrolling down, neither
            // value is allowed to drop below the last one shown.
            if (isScrollingDown()) {
                if (readPercent < lastReadPercent)
                    readPercent = lastReadPercent;
                if (currentPageNumber < lastPageNumber)
                    currentPageNumber = lastPageNumber;
            }
            lastReadPercent = readPercent;
            lastPageNumber = currentPageNumber;
        } catch (Exception ex) {
        }
        if (toolsPopup != null) {
            ((TextView) toolsPopup.getContentView().findViewById(R.id.tv_read_percent)).setText(currentPageNumber + " / " + totalPages);
            ((ProgressBar) toolsPopup.getContentView().findViewById(R.id.pb_read_percent)).setProgress(readPercent);
        }
    }

    // Estimates the paragraph index at the current scroll position within the loaded range
    int computeCurrentPosition() {
        scrollRange = webView.getVerticalScrollRange();
        if (scrollRange == 0)
            scrollRange = 1;
        // Interpolates across the loaded window. With currentPage 40, targetPage 60, scrollY 500
        // and range 2000, the scroll is 25% and the position is 40 + 25*20/100 = 45. A scroll
        // range of 0 is treated as 1 to avoid division by zero.
        int scrollPercent = webView.getScrollY() * 100 / scrollRange;
        int pageConcent = targetPage - currentPage;
        return (scrollPercent == 0 ? currentPage : currentPage + (scrollPercent * pageConcent / 100));
    }

    /**
     * Floating tools button at the bottom right, shown after the cover is left. Each call builds a
     * new popup.
     */
    void showToolsButton() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.book_tools_button, (ViewGroup) findViewById(R.id.ll_book_tools_button));
            toolsButtonPopup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
            toolsButtonPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            toolsButtonPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
        } catch (Exception ex) {
        }
    }

    void clearSelection() {
        runScript("ClearSelection();");
    }

    void hideProgress() {
        progressDialog.dismiss();
    }

    void showSettingsPopup() {
        if (settingsPopup == null || !settingsPopup.isShowing())
            try {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.epub_setting_popup, (ViewGroup) findViewById(R.id.rl_epub_setting_popup));
                updateScreenSize();
                // Panel width depends on the class from AppUtils.getScreenSizeClass and the
                // orientation. For example, class 3 in landscape on a 2000px screen gives 800px.
                // Any other class leaves the width 0.
                int settingsPanelWidth = 0;
                if (deviceTier == 1)
                    settingsPanelWidth = screenWidth;
                else if (deviceTier == 2)
                    settingsPanelWidth = isLandscape() ? (int) (screenWidth * 0.7) : screenWidth;
                else if (deviceTier == 3)
                    settingsPanelWidth = isLandscape() ? (int) (screenWidth * 0.4) : screenWidth;
                else if (deviceTier == 4)
                    settingsPanelWidth = (isLandscape() ? (int) (screenWidth * 0.3) : (int) (screenWidth * 0.4));
                settingsPopup = new PopupWindow(view, settingsPanelWidth, WindowManager.LayoutParams.WRAP_CONTENT, false);
                settingsPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                settingsPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
            } catch (Exception ex) {
            }
    }

    void showSearchPopup() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.epub_search_popup, (ViewGroup) findViewById(R.id.ll_epub_search_popup));
            updateScreenSize();
            int popupWidth = 0;
            if (deviceTier == 1)
                popupWidth = screenWidth;
            else if (deviceTier == 2)
                popupWidth = isLandscape() ? (int) (screenWidth * 0.7) : screenWidth;
            else if (deviceTier == 3)
                popupWidth = isLandscape() ? (int) (screenWidth * 0.6) : screenWidth;
            else if (deviceTier == 4)
                popupWidth = isLandscape() ? (int) (screenWidth * 0.5) : (int) (screenWidth * 0.7);
            // Focusable so the EditText can take keyboard input. The empty background drawable
            // lets outside touches dismiss it.
            searchPopup = new PopupWindow(view, popupWidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
            searchPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            searchPopup.setBackgroundDrawable(new BitmapDrawable());
            searchPopup.setOutsideTouchable(true);
            searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing forgets the previous query, so the next search starts again from
                    // the first paragraph.
                    searchIndex = 0;
                    lastSearchText = "";
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
            });
            searchNextButton = (ImageView) searchPopup.getContentView().findViewById(R.id.search_next);
            searchPrevButton = (ImageView) searchPopup.getContentView().findViewById(R.id.search_prev);
            searchInput = (EditText) searchPopup.getContentView().findViewById(R.id.search);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    searchNext();
                    return true;
                }
            });
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Editing the query switches the button back to the plain search icon and
                    // collapses the previous button until a new hit is found.
                    searchNextButton.setImageResource(R.drawable.search);
                    searchPrevButton.getLayoutParams().width = 0;
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            searchPopup.setAnimationStyle(android.R.style.Animation_Toast);
            searchPopup.showAtLocation(view, Gravity.TOP, 0, 0);
        } catch (Exception ex) {
        }
    }

    void searchNext() {
        // Normalize Arabic yeh and kaf to their Persian forms
        searchText = searchInput.getText().toString().replace("ي", "ی").replace("ك", "ک").trim();
        // A repeat of the same query continues from the paragraph after the last hit and steps
        // back if nothing follows. A new query starts at paragraph 0 and, on a hit, reveals the
        // previous button.
        if (!searchText.trim().equals("")) {
            if (searchText.equals(lastSearchText)) {
                searchIndex++;
                if (!searchFrom(1)) {
                    searchIndex--;
                    Toast.makeText(this, "به پایان کتاب رسیدید", Toast.LENGTH_LONG).show();
                }
            } else {
                lastSearchText = searchText;
                searchIndex = 0;
                if (searchFrom(1)) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    searchNextButton.setImageResource(R.drawable.next);
                    searchPrevButton.getLayoutParams().width = WindowManager.LayoutParams.WRAP_CONTENT;
                } else {
                    Toast.makeText(this, "جستجو نتیجه نداشت", Toast.LENGTH_LONG).show();
                    searchText = "";
                    lastSearchText = "";
                }
            }
        }
    }

    void searchPrevious() {
        // Steps back one paragraph before scanning backward. From index 0 this gives -1, the scan
        // finds nothing and the index is restored.
        searchIndex--;
        if (!searchFrom(2)) {
            searchIndex++;
            Toast.makeText(this, "به ابتدای کتاب رسیدید", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Open popups are closed when the configuration changes, since the settings and search
        // widths were computed for the old orientation.
        if (toolsPopup != null && toolsPopup.isShowing())
            toolsPopup.dismiss();
        if (settingsPopup != null && settingsPopup.isShowing())
            settingsPopup.dismiss();
        if (searchPopup != null && searchPopup.isShowing())
            searchPopup.dismiss();
        setCanSelect(true);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. setupWebView needs the inflated
        // layout, and prepareFolders and loadBook need bookIntent and prefs, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epub_viewer2);

        context = this;
        setupWebView();
        bookIntent = getIntent();
        appVersion = AppConfig.apiKey;
        sampleMode = Boolean.parseBoolean(bookIntent.getStringExtra("ibs"));
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceTier = AppUtils.getScreenSizeClass(this);
        // 20dp converted to pixels, the movement that separates a drag from a tap.
        touchSlop = 20 * getResources().getDisplayMetrics().density;
        lastUpdateTime.setToNow();

        // parseInt throws if the "tp" extra is missing or not a number, which would end onCreate.
        totalPages = Integer.parseInt(bookIntent.getStringExtra("tp"));

        lineHeight = prefs.getInt("LineHeight", 180);
        // Default font size by screen class: 32 for class 4, 29 for class 3, otherwise 27.
        fontSize = prefs.getInt("FontSize", (deviceTier >= 3 ? (deviceTier == 4 ? 32 : 29) : 27));
        colorMode = prefs.getString("ColorMode", "#fff");
        textColor = prefs.getString("TextColor", "#000");
        pageMargin = prefs.getInt("PageMargin", (deviceTier >= 3 ? 6 : 4));

        prepareFolders();
        loadBook();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press re-enables tap selection, undoing setCanSelect(false) from showToolsPopup.
        setCanSelect(true);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (settingsPopup != null && settingsPopup.isShowing()) {
                settingsPopup.dismiss();
                showToolsPopup();
            } else if (searchPopup != null && searchPopup.isShowing()) {
                searchPopup.dismiss();
                showToolsPopup();
            } else if (toolsPopup != null && toolsPopup.isShowing())
                toolsPopup.dismiss();
            else if (!showingCover)
                showToolsPopup();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the topmost open popup first. With nothing open it saves the position
            // and returns to the cover; a further Back on the cover goes to the default handling.
            if (settingsPopup != null && settingsPopup.isShowing())
                settingsPopup.dismiss();
            else if (searchPopup != null && searchPopup.isShowing())
                searchPopup.dismiss();
            else if (toolsPopup != null && toolsPopup.isShowing())
                toolsPopup.dismiss();
            else if (topPopup != null && topPopup.isShowing()) {
                topPopup.dismiss();
                clearSelection();
            } else if (!showingCover)
                saveReadPosition(true);
            else
                return super.onKeyDown(keyCode, event);
        } else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves without switching to the cover. Nothing is saved while the cover is shown, since
        // the cover has no paragraph ids.
        if (!showingCover)
            saveReadPosition(false);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread so pending dismiss tasks do not run after the activity is gone.
        suggestTimer.cancel();
        super.onDestroy();
    }

    /**
     * Methods here are called by page JavaScript on a WebView thread, not the UI thread. That is
     * why view changes are posted through handler or runOnUiThread.
     */
    class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void SetLastReadPoint(int lastLocation, int showCover) {
            String bookId = bookIntent.getStringExtra("ei");
            prefs.edit().putInt("scbv-" + bookId, lastLocation).apply();
            if (showCover == 1)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCover();
                    }
                });
        }

        @JavascriptInterface
        public void ShowLargeImage(String imagePath) {
            // Image src values are relative to cacheFolder, such as the book folder plus a file
            // name, so the full path is rebuilt here. The viewer opens only when the file exists.
            String largeImagePath = cacheFolder + "/" + imagePath;
            if (new File(largeImagePath).exists()) {
                Intent i = new Intent(context, ImageViewerActivity.class);
                i.putExtra("image-url", largeImagePath);
                startActivity(i);
            }
        }

        @JavascriptInterface
        public void ShowTextShare(String text) {
            // The popup is posted while selectedText is set right away, so the text is in place
            // before the share button can be pressed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTopPopup();
                }
            });
            selectedText = text;
        }

        @JavascriptInterface
        public void ShowMaxCharSelectionLimit() {
            Toast.makeText(context, "حداکثر تعداد کلمه انتخاب شده است.", Toast.LENGTH_SHORT).show();
        }
    }

    class PageLoader extends AsyncTask<String, Void, String[]> {

        protected String[] buildPageHtml(String... updateType) {
            int wordCount = 0;
            String newPage = "";
            // The budget counts visible characters, not words. Fresh loads and upward loads use
            // 3500 or 2500 by screen class, and bottom appends use 3000 or 1300.
            int pageSize = deviceTier >= 3 ? 3000 : 1300;
            if (updateType[0].equals("showbook") || updateType[0].equals("goto")
                    || updateType[0].equals("goupupdate") || updateType[0].equals("gotopoint"))
                pageSize = deviceTier >= 3 ? 3500 : 2500;
            if (updateType[0].equals("goupupdate")) {
                // Prepend earlier paragraphs until the character budget is reached
                currentPage--;
                while (currentPage >= 0 && wordCount < pageSize) {
                    newPage = pages.get(currentPage) + newPage;
                    wordCount += Html.fromHtml(pages.get(currentPage)).toString().length();
                    currentPage--;
                }
                // When the budget stops the loop, this moves currentPage back onto the first
                // prepended paragraph. If the start of the book was reached it stays -1, which
                // stops further upward loads because checkAutoUpdate needs currentPage above 0.
                if (currentPage >= 0)
                    currentPage++;
            } else {
                if (updateType[0].equals("goto")) {
                    commentSuggestEnabled = false;
                    shareSuggestEnabled = false;
                }
                // The scroll marker is added only for a "goto" while searchReady is true, after
                // the first 100 characters.
                boolean setGotoPoint = (updateType[0].equals("goto") && searchReady);
                boolean highlightSearchText = !searchText.equals("");
                // Stops at the sample end in sample mode, so later paragraphs are never rendered.
                // The highlight wraps every literal occurrence in the hit paragraph.
                while (targetPage < (sampleMode ? sampleEndPage : pages.size()) && wordCount < pageSize) {
                    if (highlightSearchText && targetPage == searchIndex)
                        newPage += pages.get(targetPage).replace(searchText, "<span style=\"background:#67B465;color:#fff\">" + searchText + "</span>");
                    else
                        newPage += pages.get(targetPage);
                    wordCount += Html.fromHtml(pages.get(targetPage)).toString().length();
                    if (setGotoPoint && wordCount > 100) {
                        newPage += "<div id=\"gotoelement\"></div>";
                        setGotoPoint = false;
                    }
                    targetPage++;
                }
            }
            // Upward and bottom inserts pass this HTML inside a single-quoted JavaScript literal,
            // so line breaks are removed. In-book "#" links become "?kr-anchor=" queries that
            // shouldOverrideUrlLoading sends to gotoAnchor.
            newPage = newPage.replace("\n", "").replace("\r", "").replace("href=\"#", "href=\"?kr-anchor=");
            return new String[]{updateType[0], newPage};
        }

        protected void showPage(String[] buildedHtml) {
            super.onPostExecute(buildedHtml);
            // Fresh loads replace the whole document and scroll by marker or fixed offset.
            // goupupdate inserts at the body start with a marker at the old top and scrolls to it,
            // so the reader's place stays put. Other types append at the end. Both inserts escape
            // single quotes for the JavaScript literal.
            if (buildedHtml[0].equals("showbook") || buildedHtml[0].equals("goto") || buildedHtml[0].equals("gotopoint")) {
                showingCover = false;
                lastScrollRange = webView.getVerticalScrollRange();
                // currentVisible walks the "k" ids from the given index. It reports the last
                // element above the scroll top once one below is found, or 0 if none lies below.
                String page = "<html><head>" +
                        "<meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">" +
                        "<style>@font-face{font-family:'BMitra'; src: url('file:///android_asset/BMitra.ttf');}*{font-family:'BMitra'}a[href]{text-decoration:none;color:#005DC5}img{max-width:100%}p{margin:0.6em 0}</style></head>" +
                        "<body style=\"word-wrap:break-word;padding:0;margin-right:" + pageMargin + "%;margin-left:" + pageMargin + "%;line-height:" + lineHeight + "%;font-size:" + fontSize + "px;background-color:" + colorMode + ";color:" + textColor + ";\">" +
                        "<br />" +
                        "<script type=\"text/javascript\">" +
                        "function currentVisible(startlocation,showCover){" +
                        "var isSetLastReadPoint = false;" +
                        "var itemId=startlocation;" +
                        "for (var i = startlocation; i < " + pages.size() + "; i++){" +
                        "var element = document.getElementById('k'+i);" +
                        "if (typeof (element) != 'undefined' && element != null){" +
                        "if (element.offsetTop > (window.pageYOffset || document.documentElement.scrollTop)) {" +
                        "Android.SetLastReadPoint(itemId,showCover);isSetLastReadPoint=true;break;" +
                        "}" +
                        "else{" +
                        "itemId=i;" +
                        "}" +
                        "}" +
                        " else{}" +
                        "}" +
                        "if(!isSetLastReadPoint){" +
                        "Android.SetLastReadPoint(0,showCover);" +
                        "}" +
                        "}" +
                        "</script>" +
                        (buildedHtml[0].equals("showbook") ? "<br />" : "") + buildedHtml[1] +
                        (buildedHtml[0].equals("goto") ?
                                "<script type=\"text/javascript\">window.scrollTo(0,document.getElementById('gotoelement').offsetTop)</script>" : "") +
                        (buildedHtml[0].equals("gotopoint") ?
                                "<script type=\"text/javascript\">window.scrollTo(0,15)</script>" : "") +
                        SELECTION_SCRIPT;
                webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + cacheFolder + "/", page, "text/html", "UTF-8", "");
            } else if (buildedHtml[0].equals("goupupdate"))
                webView.loadUrl("javascript:(function(){document.getElementsByTagName('body')[0].insertAdjacentHTML('afterbegin','" + buildedHtml[1].replace("'", "\\'") + "<div id=\"goup" + targetPage + "\"></div>');" +
                        "window.scrollTo(0,document.getElementById('goup" + targetPage + "').offsetTop);})()");
            else
                webView.loadUrl("javascript:(function(){document.getElementsByTagName('body')[0].insertAdjacentHTML('beforeend','" + buildedHtml[1].replace("'", "\\'") + "');})()");

            // A finished load restarts the auto-update timing, allows new loads and search steps,
            // and arms upward loading when earlier paragraphs exist.
            lastUpdateTime.setToNow();
            autoUpdateAllowed = true;
            searchReady = true;
            if (currentPage > 0)
                canGoUp = true;
        }

        @Override
        protected String[] doInBackground(String... params) {
            // targetPage and currentPage are written here and by searchFrom and gotoAnchor
            synchronized (EpubViewerActivity2.this) {
                return buildPageHtml(params);
            }
        }

        @Override
        protected void onPostExecute(String[] buildedHtml) {
            showPage(buildedHtml);
        }
    }

    class BookParser extends AsyncTask<Void, Void, List<String>> {

        protected List<String> parseBook(Void... something) {
            try {

                // If decryption fails the buffer is null, extractBook throws, and the catch below
                // returns null as the pages list.
                byte[] buff = readBookBytes();
                String html = extractBook(buff);

                List<String> pages = new ArrayList<String>();

                // Flattens up to three levels of nested divs into a list of paragraphs
                int eachPageRunNum = 0;
                // Only top-level style elements are skipped. Children of a third-level div are
                // added whatever their tag. Every added element advances the counter, so a "k" id
                // always equals the list index.
                for (Element tag : Jsoup.parse(html).body().children()) {
                    if (tag.tagName().equals("style"))
                        continue;
                    if (tag.tagName().equals("div")) {
                        for (Element div : tag.children()) {
                            if (div.tagName().equals("div")) {
                                for (Element div2 : div.children()) {
                                    if (div2.tagName().equals("div")) {
                                        for (Element tag2 : div2.children()) {
                                            if (tag2.tagName().equals("p") || tag2.tagName().equals("h1") || tag2.tagName().equals("h2") || tag2.tagName().equals("h3"))
                                                tag2.attr("id", "k" + eachPageRunNum);
                                            pages.add(tag2.toString());
                                            eachPageRunNum++;
                                        }
                                    } else {
                                        if (div2.tagName().equals("p") || div2.tagName().equals("h1") || div2.tagName().equals("h2") || div2.tagName().equals("h3"))
                                            div2.attr("id", "k" + eachPageRunNum);
                                        pages.add(div2.toString());
                                        eachPageRunNum++;
                                    }
                                }
                            } else {
                                if (div.tagName().equals("p") || div.tagName().equals("h1") || div.tagName().equals("h2") || div.tagName().equals("h3"))
                                    div.attr("id", "k" + eachPageRunNum);
                                pages.add(div.toString());
                                eachPageRunNum++;
                            }
                        }
                    } else {
                        if (tag.tagName().equals("p") || tag.tagName().equals("h1") || tag.tagName().equals("h2") || tag.tagName().equals("h3"))
                            tag.attr("id", "k" + eachPageRunNum);
                        pages.add(tag.toString());
                        eachPageRunNum++;
                    }
                }

                if (sampleMode) {
                    // Sample length in characters: 800 per ten printed pages, capped at 10000. For
                    // example, 95 pages gives 9*800 = 7200, and 200 pages gives the cap. Under 10
                    // pages the limit is 0, so the first paragraph with text ends the sample.
                    int SampleWordCount = (totalPages / 10) * 800;
                    if (SampleWordCount > 10000)
                        SampleWordCount = 10000;
                    int wordCount = 0;
                    for (sampleEndPage = 0; sampleEndPage < pages.size(); sampleEndPage++) {
                        wordCount += Html.fromHtml(pages.get(sampleEndPage)).toString().length();
                        if (wordCount > SampleWordCount) {
                            // The end-of-sample block is inserted right after the paragraph that
                            // crossed the limit, and sampleEndPage ends just past it. If the book
                            // never crosses the limit, the loop leaves sampleEndPage at the list
                            // size.
                            pages.add(++sampleEndPage, "<div style=\"text-align:center;direction:rtl\"><br /><br />" +
                                    "<h1 style=\"color:#70944E\">«پایان نسخه نمونه»</h1>" +
                                    "<p>در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می شود.</p>" +
                                    "<a href=\"kr-buybook\"style=\"display:inline-block;padding:15px 25px;color:#f5f5f5;border-radius:3px;background:#3897CD;text-decoration:none\">خرید نسخه کامل کتاب</a><br /><br /><br /><br /><br /></div>");
                            sampleEndPage++;
                            break;
                        }
                    }
                } else {
                    // Full books get a closing block whose kr-add-comment link opens the comments
                    // screen through shouldOverrideUrlLoading.
                    pages.add("<br /><div style=\"text-align:center;direction:rtl;border-top:1px dotted #aaa\"><br /><p>نظر شما در مورد این کتاب چیست؟</p>" +
                            "<p>چه امتیازی به این کتاب می\u200cدهید؟</p>" +
                            "<p>لطفا دیدگاه خود را در مورد این کتاب با دیگران به اشتراک بگذارید.</p>" +
                            "<a href=\"kr-add-comment\"style=\"display:inline-block;padding:15px 25px;color:#f5f5f5;border-radius:3px;background:#3897CD;text-decoration:none\">ثبت امتیاز و دیدگاه</a><br /><br /><br /><br /><br /></div>");
                }
                return pages;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        protected void onBookParsed(List<String> pages) {
            super.onPostExecute(pages);
            // Publishes the parsed list, or null on failure, then shows the cover unless the
            // cached cover is already up. Reading starts on the first touch of the cover.
            EpubViewerActivity2.this.pages = pages;
            if (!showingCover)
                EpubViewerActivity2.this.showCover();
            EpubViewerActivity2.this.hideProgress();
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            return parseBook(params);
        }

        @Override
        protected void onPostExecute(List<String> pages) {
            onBookParsed(pages);
        }
    }

    boolean isScrollingDown() {
        // Also records the current scroll as the new reference, so each call compares against the
        // previous call, not the previous scroll event.
        Boolean result = lastScrollY < webView.getScrollY();
        lastScrollY = webView.getScrollY();
        return result;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    void updateScreenSize() {
        int sh;
        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            screenWidth = size.x;
            sh = size.y;
        } else {
            screenWidth = display.getWidth();
            sh = display.getHeight();
        }
        // Three screen heights; checkAutoUpdate triples this again for the append distance.
        scrollThreshold = sh * 3;
    }

    Boolean isLandscape() {
        return Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
    }

    void showCommentSuggest() {
        if (commentPopup == null || !commentPopup.isShowing())
            try {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.epub_add_comment_suggest_popup, (ViewGroup) findViewById(R.id.ll_epub_add_comment_suggest));
                commentPopup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
                commentPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                commentPopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                // All suggestion timeouts share one Timer thread. After 7 seconds the dismiss runs
                // on the UI thread, and only if the popup is still showing.
                suggestTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (commentPopup != null && commentPopup.isShowing())
                                            commentPopup.dismiss();
                                    }
                                });
                            }
                        },
                        7000
                );
            } catch (Exception ex) {
            }
    }

    void showShareSuggest() {
        if (sharePopup == null || !sharePopup.isShowing())
            try {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.epub_share_suggest_popup, (ViewGroup) findViewById(R.id.ll_epub_share_suggest));
                sharePopup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
                sharePopup.setAnimationStyle(android.R.style.Animation_InputMethod);
                sharePopup.showAtLocation(view, Gravity.BOTTOM, 0, 0);
                suggestTimer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sharePopup != null && sharePopup.isShowing())
                                            sharePopup.dismiss();
                                    }
                                });
                            }
                        },
                        7000
                );
            } catch (Exception ex) {
            }
    }

    void showTopPopup() {
        try {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.epub_book_tools_top_popup, (ViewGroup) findViewById(R.id.rl_epub_book_tools_top_popup));
            // Share bar at the top, shown for each new selection. Each call replaces the topPopup
            // reference with a new window.
            topPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, false);
            topPopup.setAnimationStyle(android.R.style.Animation_Toast);
            topPopup.showAtLocation(view, Gravity.TOP, 0, 0);
        } catch (Exception ex) {
        }
    }

}
