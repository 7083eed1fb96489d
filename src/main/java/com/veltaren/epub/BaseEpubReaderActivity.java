package com.veltaren.epub;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.veltaren.R;
import com.veltaren.data.BookData;
import com.veltaren.epub.tools.EpubViewerToolsActivity;

import java.io.File;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.AppConfig;
import unnamed.BookDatabaseHelper;
import unnamed.EpubBook;
import unnamed.HighlightEntry;
import unnamed.ReaderTheme;
import unnamed.TaskFactory;
import unnamed.TocEntry;
import unnamed.ToastManager;

/**
 * What the paging and the scrolling EPUB readers share: the book read from My Library's extras and
 * opened from its file, the theme, links and table of contents, foot notes in the bottom sheet, the
 * tools, setting and search popups, the reading-mode switch, the suggest popups and the result given back.
 * Each reader builds its own pages, shows a page at an element and shows or hides its menu.
 */
public abstract class BaseEpubReaderActivity extends AppCompatActivity {
    public ViewPager viewPager;
    public BottomSheetBehavior bottomSheetBehavior;
    public WebView noteWebView;
    public BookDatabaseHelper db;
    public BookData book;
    public SharedPreferences preferences;
    public ProgressBar readingProgress;
    public String bookPath;
    public boolean suggestShown;
    private final int layout;
    private final int otherMode;
    private final Class<? extends Activity> otherReader;

    // the reader's layout, and the reading mode (ReaderReadingMode) that opens the other reader
    protected BaseEpubReaderActivity(int layout, int otherMode, Class<? extends Activity> otherReader) {
        this.layout = layout;
        this.otherMode = otherMode;
        this.otherReader = otherReader;
    }

    // the pages, one a page (HTML file) of the book, in the pager's order
    protected abstract PagerAdapter buildAdapter();

    // shows page (HTML file) index at its element kN; a page not built yet goes there when it loads
    public abstract void openPage(int index, int element);

    public abstract void showMenu();

    public abstract void hideMenu();

    protected abstract boolean isMenuShown();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the pages are rebuilt from the book file and the saved last-read point, never restored
        super.onCreate(null);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // ReaderTheme is static, so these values apply to every page built later. The defaults are
        // theme 1, size 27, line height 180 and margin 4.
        ReaderTheme.mode = preferences.getInt("ReaderThemeMode", 1);
        ReaderTheme.fontSize = preferences.getInt("FontSize", 27);
        ReaderTheme.lineHeight = preferences.getInt("LineHeight", 180);
        ReaderTheme.horizontalPadding = preferences.getInt("PageMargin", 4);
        ReaderTheme.fontFamily = "serif";
        ReaderTheme.textAlign = "justify";
        ReaderTheme.applyTheme(this);
        // applyTheme runs before the content is set, because the colours applied to the bars come
        // from it.
        setContentView(layout);
        getWindow().setStatusBarColor(ReaderTheme.statusBarColor);
        findViewById(R.id.rl_epub_book_tools_top_popup).setBackgroundColor(ReaderTheme.toolbarColor);
        findViewById(R.id.ll_book_tools_popup).setBackgroundColor(ReaderTheme.toolbarColor);
        viewPager = findViewById(R.id.viewPager);
        readingProgress = findViewById(R.id.pb_read_percent);
        noteWebView = findViewById(R.id.bottomSheetWebView);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.ll_bottom_sheet));
        // The sheet must be hideable so it can start hidden and be closed again by back.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        Intent intent = getIntent();
        book = new BookData();
        // These are the extras from My Library. A missing int becomes 0 and a missing string null;
        // the cache folder below is derived from "fn".
        book.EbookId = intent.getIntExtra("ei", 0);
        book.Dk = intent.getStringExtra("dk");
        book.FileName = intent.getStringExtra("fn");
        book.TotalPage = intent.getIntExtra("tp", 0);
        book.BookTitle = intent.getStringExtra("bt");
        // The sample flag is kept as the text "true" or "false"; showSuggest parses it back.
        book.IsBookSample = String.valueOf(intent.getBooleanExtra("ibs", false));
        book.Language = intent.getStringExtra("ln");
        book.TotalComments = intent.getIntExtra("tc", 0);
        ((TextView) findViewById(R.id.tv_book_title)).setText(book.BookTitle);
        db = new BookDatabaseHelper(this);
        // For example, "abc.epub" gives <cacheDir>/booksV5/abc.
        bookPath = new File(getCacheDir(), "booksV5/" + book.FileName.replace(".epub", "")).getAbsolutePath();

        final EpubBook epubBook = new EpubBook(this, book, bookPath, intent.getStringExtra("BooksFolderPath"),
                intent.getStringExtra("email"), intent.getStringExtra("pId"), 0);
        final boolean getHighlights = intent.getBooleanExtra("CanGetHighlightFromServer", false);
        // The archive loads off the UI thread, and the pager stays hidden behind the spinner until
        // showBook runs.
        new TaskFactory.BackgroundTask<Boolean>().inBackground(() -> {
            // right after a download the book's highlights come from the server
            if (getHighlights) HighlightEntry.download(getApplicationContext(), book.EbookId);
            return epubBook.loadArchive(book.Dk);
        }).onFinished(loaded -> {
            // A book that fails to load closes the reader with a message.
            if (!loaded) {
                new ToastManager(this).showToast(R.string.problem_msg);
                finish();
                return;
            }
            showBook();
        }).build().execute();
    }

    public void showBook() {
        viewPager.setAdapter(buildAdapter());
        // Progress is counted in elements across the whole book, not per page.
        readingProgress.setMax(EpubBook.totalElementCount);
        findViewById(R.id.rlProgressBarSpenner).setVisibility(View.GONE);
        // the last-read point saved by SetLastReadPoint; the pager, hidden until now, is first laid out there
        String lastFile = preferences.getString("LastReadHtmlFile-" + book.EbookId, "");
        int lastPage = 0;
        // The loop starts at 1, so a missing or unmatched file opens page 0. When two pages share
        // a name, the later one wins.
        for (int i = 1; i < EpubBook.pages.size(); i++) {
            if (EpubBook.pages.get(i).fileName.equals(lastFile)) lastPage = i;
        }
        // The saved element is used only past the first page; page 0 opens at its top (-1).
        openPage(lastPage, lastPage == 0 ? -1 : preferences.getInt("LastReadElement-" + book.EbookId, -1));
        viewPager.setVisibility(View.VISIBLE);
    }

    // the menu bars over the page (shown), or the tools button alone with every popup closed
    protected void showTools(boolean shown) {
        findViewById(R.id.rl_epub_book_tools_top_popup).setVisibility(shown ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_book_tools_popup).setVisibility(shown ? View.VISIBLE : View.GONE);
        if (!shown) {
            findViewById(R.id.rl_epub_setting_popup).setVisibility(View.GONE);
            findViewById(R.id.ll_epub_search_popup).setVisibility(View.GONE);
        }
        findViewById(R.id.ll_book_tools_button).setVisibility(shown ? View.GONE : View.VISIBLE);
    }

    // index of the page a link points at ("…/0002.htm#anchor"), -1 when the book has no such page
    public int pageIndexOf(String url) {
        String fileName = url.substring(url.lastIndexOf('/') + 1).split("#")[0];
        // Page 0 is never matched, so a link to the first file gives -1.
        for (int i = 1; i < EpubBook.pages.size(); i++) {
            if (EpubBook.pages.get(i).fileName.equals(fileName)) return i;
        }
        return -1;
    }

    public boolean canOpenTocLink(String url) {
        return pageIndexOf(url) != -1;
    }

    public void openTocLink(String url) {
        int index = pageIndexOf(url);
        // The anchor is everything after the first '#'. A link with none gives "" and so element
        // -1.
        String anchor = url.contains("#") ? url.substring(url.indexOf('#') + 1) : "";
        openPage(index, elementOf(index, anchor));
    }

    // the number N of the element kN that holds the anchor (an id or a name), -1 for none
    public int elementOf(int index, String anchor) {
        if (anchor.isEmpty()) return -1;
        // The page's document has to be parsed before it can be searched.
        EpubBook.prepareDocument(index, this);
        Element element = EpubBook.pages.get(index).document.getElementById(anchor);
        // An id is tried first, then the first element whose name attribute matches.
        if (element == null) {
            Elements named = EpubBook.pages.get(index).document.getElementsByAttributeValue("name", anchor);
            element = named.isEmpty() ? null : named.first();
        }
        while (element != null && !element.id().matches("k\\d+")) element = element.parent();
        return element == null ? -1 : Integer.parseInt(element.id().substring(1));
    }

    // a foot note, shown in the bottom sheet
    public void showNoteInBottomSheet(String noteHtml) {
        // The base URL is the book's folder, so relative images and styles in the note resolve
        // there.
        noteWebView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + bookPath + "/",
                "<html><body style=\"" + ReaderTheme.buildPaddedStyle() + "\">" + noteHtml + "</body></html>", "text/html", "UTF-8", "");
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    public String buildTocHtml() {
        StringBuilder toc = new StringBuilder();
        for (TocEntry entry : EpubBook.tocEntries) {
            String[] href = entry.href.split("#");
            // Enabled entries keep their file and fragment with "?toc=" between them, e.g.
            // "ch2.htm#s1" becomes "ch2.htm?toc=#s1". Disabled entries link to "none".
            toc.append("<a class=\"toc-item\" dir=\"" + entry.direction + "\" href=\""
                    + (entry.enabled ? href[0] + "?toc=" + (href.length > 1 ? "#" + href[1] : "") : "none")
                    + "\">" + entry.title + "</a>");
        }
        return toc.toString();
    }

    public void openTools(String action, String query) {
        hideMenu();
        Intent intent = new Intent(this, EpubViewerToolsActivity.class);
        intent.putExtra("Action", action);
        intent.putExtra("query", query);
        intent.putExtra("TempFolder", bookPath);
        intent.putExtra("TocHtml", buildTocHtml());
        // The tools' answer is read in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        // GoToToc takes precedence; otherwise the page and element given back are opened.
        if (data.hasExtra("GoToToc")) openTocLink(data.getStringExtra("GoToToc"));
        else if (data.hasExtra("ViewPagerPosition"))
            openPage(data.getIntExtra("ViewPagerPosition", 0), data.getIntExtra("BodyChildIndex", -1));
    }

    public void btnBookToolsButtonClick(View v) {
        showMenu();
    }

    public void btnTocClick(View v) {
        openTools("toc", null);
    }

    public void btnShowSearchClick(View v) {
        hideMenu();
        findViewById(R.id.ll_epub_search_popup).setVisibility(View.VISIBLE);
    }

    public void btnSearchClick(View v) {
        // Arabic yeh and kaf are replaced by their Persian forms before searching.
        String query = ((EditText) findViewById(R.id.search)).getText().toString()
                .replace("\u064a", "\u06cc").replace("\u0643", "\u06a9").trim();
        // A blank query opens nothing.
        if (!query.equals("")) openTools("search", query);
    }

    public void btnSettingClick(View v) {
        hideMenu();
        findViewById(R.id.rl_epub_setting_popup).setVisibility(View.VISIBLE);
    }

    // theme buttons carry the ReaderTheme mode, font buttons the step, as their tag
    public void btnThemeClick(View v) {
        preferences.edit().putInt("ReaderThemeMode", Integer.parseInt(v.getTag().toString())).apply();
        // recreate reruns onCreate, which reads the saved theme and reopens the book at its
        // last-read point.
        recreate();
    }

    public void btnFontSizeClick(View v) {
        // The size never goes below 10; e.g. 27 with a step of -2 gives 25.
        preferences.edit().putInt("FontSize", Math.max(10, ReaderTheme.fontSize + Integer.parseInt(v.getTag().toString()))).apply();
        recreate();
    }

    // 1 scrolling, 2 paging: the book reopens in the chosen reader
    public void btnReadingModeClick(View v) {
        int mode = Integer.parseInt(v.getTag().toString());
        preferences.edit().putInt("ReaderReadingMode", mode).apply();
        // Choosing this reader's own mode only saves it. The other mode hands the same extras to
        // the other reader.
        if (mode == otherMode) {
            // FORWARD_RESULT passes the new reader's result on to My Library, since this one
            // finishes. Highlights are not fetched again.
            Intent intent = new Intent(getIntent()).setClass(this, otherReader)
                    .putExtra("CanGetHighlightFromServer", false).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(intent);
            finish();
        }
    }

    public void showSuggest() {
        // Once shown, the flag keeps the suggestion from coming back; samples never get it.
        if (suggestShown || Boolean.parseBoolean(book.IsBookSample)) return;
        suggestShown = true;
        findViewById(R.id.ll_epub_add_comment_suggest).setVisibility(View.VISIBLE);
    }

    public void btnCloseSuggestClick(View v) {
        // Closing the comment suggestion brings up the share one, and closing the share one hides
        // both.
        boolean commentShown = findViewById(R.id.ll_epub_add_comment_suggest).getVisibility() == View.VISIBLE;
        findViewById(R.id.ll_epub_add_comment_suggest).setVisibility(View.GONE);
        findViewById(R.id.ll_epub_share_suggest).setVisibility(commentShown ? View.VISIBLE : View.GONE);
    }

    // My Library opens the store page it gets back
    public void btnCommentsClick(View v) {
        setResult(RESULT_OK, new Intent().putExtra("url", AppConfig.baseUrl + "/store?comments=1&limit-action=1&book-id=" + book.EbookId));
        finish();
    }

    public void btnShareBookClick(View v) {
        findViewById(R.id.ll_epub_share_suggest).setVisibility(View.GONE);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, book.BookTitle + "\n" + AppConfig.baseUrl + "/go/b" + book.EbookId);
        startActivity(Intent.createChooser(intent, getString(R.string.share_title)));
    }

    @Override
    public void onBackPressed() {
        // Back closes the note first, then the menu or a popup, and only then leaves the reader.
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (isMenuShown() || findViewById(R.id.rl_epub_setting_popup).getVisibility() == View.VISIBLE
                || findViewById(R.id.ll_epub_search_popup).getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            super.onBackPressed();
        }
    }
}
