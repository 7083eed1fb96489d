/*
 * Shows either a table-of-contents and notes tab view or full-text search results for the current
 * book, depending on the "Action" extra. onCreate runs setupToolbar first, which sets the content
 * view and fills intent and context, then setupWebView, then either setupTocTabs or searchBook.
 * Search parses page HTML with Jsoup on a background task and loads the resulting links into an
 * asset template. The WebView client intercepts taps on those links and returns them to the caller
 * as a result Intent before finishing. Colours, fonts and layout values all come from static
 * ReaderTheme fields.
 */
package com.veltaren.epub.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.veltaren.R;
import com.veltaren.controls.CustomizedWebView;

import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import unnamed.AppConfig;
import unnamed.EpubBook;
import unnamed.ReaderTheme;
import unnamed.TaskFactory;
import unnamed.TocAdapter;
import unnamed.ToastManager;

public class EpubViewerToolsActivity extends AppCompatActivity {
    public CustomizedWebView webView;
    public Context context;
    public String tempFolder;
    public Intent intent;
    public TocAdapter tocAdapter;
    public View progressBarView;
    public ViewPager2 viewPager;
    public Toolbar toolbar;
    /**
     * Static, so it is shared by every instance; -1 means no tab is preselected, and nothing here
     * resets it after use.
     */
    public static int pendingTabIndex = -1;
    public void setupToolbar() {
        // Must run before the other setup methods, because they use the views, intent and context
        // assigned here.
        setContentView(R.layout.activity_epub_viewer_tools);
        intent = getIntent();
        context = this;
        progressBarView = findViewById(R.id.rlProgressBarSpenner);
        tempFolder = intent.getStringExtra("TempFolder");
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        // The two conditions cover every int, so exactly one branch runs: modes up to 3 get dark
        // icons and title, modes 4 and above get white ones.
        if(ReaderTheme.mode <= 3) {
            toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_reader_arrow_back_dark));
            toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.darkGray));
        } else if(ReaderTheme.mode >= 4){
            toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_reader_arrow_back_white));
            toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        }
        // Color.parseColor throws IllegalArgumentException if bgColor is not a colour string it
        // accepts.
        progressBarView.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Window window = getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ReaderTheme.statusBarColor);

        toolbar.setBackground(new ColorDrawable(ReaderTheme.toolbarColor));
    }
    public void setupTocTabs() {
        toolbar.setTitle(EpubBook.bookData.BookTitle);
        // Removing the outline provider drops the app bar shadow, so the tab layout's own
        // elevation gives the only separation.
        findViewById(R.id.app_bar_layout).setOutlineProvider(null);
        findViewById(R.id.ll_epub_viewer_tools_toc).setVisibility(View.VISIBLE);

        tocAdapter = new TocAdapter(this);
        tocAdapter.setTocHtml(intent.getStringExtra("TocHtml"));
        viewPager = findViewById(R.id.epub_viewer_tools_viewpager);
        viewPager.setAdapter(tocAdapter);
        viewPager.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        // Swiping is off, so pages change only through the tabs.
        viewPager.setUserInputEnabled(false);
        // Set before the mediator attaches, so the mediator picks up this page as the selected
        // tab; false skips the scroll animation.
        if(pendingTabIndex != -1)
            viewPager.setCurrentItem(pendingTabIndex, false);

        final TabLayout tabLayout = findViewById(R.id.epub_viewer_tools_tab_layout);
        tabLayout.setBackground(new ColorDrawable(ReaderTheme.toolbarColor));
        tabLayout.setSelectedTabIndicatorColor(ReaderTheme.accentColor);
        tabLayout.setTabTextColors(ReaderTheme.normalItemTextColor, ReaderTheme.accentColor);
        tabLayout.setElevation(4);

        // The mediator looks up labels by page position, so position 0 is labelled as the contents
        // and 1 as the notes.
        final int[] titles = { R.string.toc, R.string.notes };
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) ->
                tab.setText(titles[position]));
        tabLayoutMediator.attach();
    }
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public void setupWebView() {
        webView = findViewById(R.id.webView1);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(false);
        webView.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        // Returning true for every URL keeps the WebView from navigating, so links act only as
        // commands to this activity.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    final Uri uri = Uri.parse(url);
                    // Shows the toast only when the URL ends in "none" and the book is a sample;
                    // in any other case nothing happens for this branch.
                    if(url.endsWith("none") && EpubBook.bookData.IsBookSample.equals("true"))
                        new ToastManager(context).showToast("در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می‌شود. جهت مطالعه این قسمت از کتاب، لطفا نسخه کامل را خریداری کنید.", 1);
                    else if(uri.getQueryParameter("toc") != null) {
                        Intent intent = new Intent();
                        // Removes every "?toc=" occurrence and passes the rest of the URL back
                        // unchanged.
                        intent.putExtra("GoToToc", url.replace("?toc=", ""));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if(uri.getQueryParameter("ViewPagerPosition") != null) {
                        Intent intent = new Intent();
                        // Both parameters must be integers; a missing or non-numeric one throws
                        // before setResult, so the activity stays open.
                        intent.putExtra("ViewPagerPosition", Integer.parseInt(uri.getQueryParameter("ViewPagerPosition")));
                        intent.putExtra("BodyChildIndex", Integer.parseInt(uri.getQueryParameter("BodyChildIndex")));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } catch (Exception ex) {}
                return true;
            }
        });
        webView.setOnLongClickListener(v -> true);
    }
    // Shortens long text to a window of about 50 characters around the first match, cut at spaces
    public String getSearchSnippet(String text, String word) {
        int wordFirstIndex = text.indexOf(word);
        // If more than 70 characters follow the match, keep the match plus 50 characters, then cut
        // back to the last space after the match, if any, so no word is split. For a 300-character
        // text with a 5-character word at index 100, this keeps characters 0 to 154 and then trims
        // to the last space.
        if (text.length() - (text.indexOf(word) + word.length()) > 70) {
            text = text.substring(0,text.indexOf(word)+ word.length() + 50).trim();
            if (text.lastIndexOf(" ") >= wordFirstIndex + word.length())
                text = text.substring(0, text.lastIndexOf(" "));
        }

        // wordFirstIndex still applies after the first cut, since that cut keeps the text's start.
        // With a match at index 100 the snippet starts at index 50 and then drops everything up to
        // and including the first space, so it opens on a word boundary.
        if (wordFirstIndex > 70) {
            text = text.substring(wordFirstIndex - 50).trim();
            text = text.substring(text.indexOf(" ")+ 1);
        }
        return text;
    }
    private String highlightMatches(String text, String query) {
        // An empty query would match at every position, so it is handled here and the text is only
        // encoded.
        if (query.isEmpty())
            return TextUtils.htmlEncode(text);
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int idx;
        // Matches are found left to right without overlap; text "aaa" with query "aa" yields one
        // highlight followed by a plain "a".
        while ((idx = text.indexOf(query, from)) != -1) {
            // Each piece is encoded on its own so the inserted span markup is not escaped.
            sb.append(TextUtils.htmlEncode(text.substring(from, idx)))
                    .append("<span class=\"highlight\">")
                    .append(TextUtils.htmlEncode(query))
                    .append("</span>");
            from = idx + query.length();
        }
        sb.append(TextUtils.htmlEncode(text.substring(from)));
        return sb.toString();
    }
    public void searchBook(String query) {
        progressBarView.setVisibility(View.VISIBLE);
        // The progress view stays visible until onFinished hides it.
        new TaskFactory.BackgroundTask<String>()
        .inBackground(() -> {
            StringBuilder allSearchResult = new StringBuilder();
            int total = 0;
            // Starts at index 1, so page 0 is never searched.
            for (int i = 1; i < EpubBook.pages.size(); i++) {
                // The parsed document is cached on the page object, so later searches skip
                // reparsing that page.
                if (EpubBook.pages.get(i).document == null)
                    EpubBook.pages.get(i).document = Jsoup.parse(EpubBook.pages.get(i).html);
                ArrayList<Element> paras = EpubBook.pages.get(i).document.body().children();
                for (Element p : paras) {
                    if (p.text().contains(query)) {
                        String allSentence = getSearchSnippet(p.text().trim(), query);
                        allSentence = highlightMatches(allSentence, query);
                        // Swaps the element's inner HTML for the snippet, keeping the element's
                        // own tag and attributes around it.
                        String html = p.outerHtml().replace(p.html(), allSentence);
                        // For a paragraph with id "k12" on page 3 this builds
                        // "?ViewPagerPosition=3&BodyChildIndex=12", which the WebView client
                        // parses back into the result Intent.
                        allSearchResult.append("<a class=\"result-item\" href=\"?ViewPagerPosition=" + i + "&BodyChildIndex=" + p.attr("id").replace("k", "") +
                                "\">" + html + "</a>");
                        total++;
                    }
                    // Only the paragraph loop is exited; each later page still has its first
                    // paragraph checked before breaking again.
                    if (total > 100)
                        break;
                }
            }
            return allSearchResult.toString();
        })
        .onFinished(allSearchResult -> {
            webView.setVisibility(View.VISIBLE);
            progressBarView.setVisibility(View.GONE);
            // An empty result means no paragraph matched, so a themed no-results message is shown
            // instead.
            if(allSearchResult.equals(""))
                allSearchResult = "<br /><br /><p dir=\"RTL\" style=\"padding:3px 5%;color:" + ReaderTheme.textColor + "\">جستجو نتیجه نداشت.</p>";
            String template = AppConfig.readAsset(context, "html/epubsearch.html");
            String font = ReaderTheme.fontSize + "px " + ReaderTheme.fontFamily;
            // Fills the template placeholders with the current font, alignment, line height,
            // colours and the result markup.
            final String html = template.replace("[EpubSettings]", "font:" + font + ";text-align:" + ReaderTheme.textAlign + " !important;line-height:" + ReaderTheme.lineHeight + "%")
                    .replace("[LinkTextColor]", ReaderTheme.textColor)
                    .replace("[ItemBorderBottom]", "1px solid " + String.format("#%06X", (0xFFFFFF & ReaderTheme.toolbarColor)))
                    .replace("[BodyContents]", allSearchResult);
            // Relative hrefs such as "?ViewPagerPosition=..." resolve against this base URL and
            // keep their query parameters, which the client reads.
            webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/", html, "text/html", "UTF-8", "");
        })
        .build()
        .execute();
    }
    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0, 0);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        setupWebView();
        String action = intent.getStringExtra("Action");
        // The "Action" extra must be present; any value other than "toc" or "search" runs neither
        // setup.
        if(action.equals("toc"))
            setupTocTabs();
        else if(action.equals("search")) {
            String query = intent.getStringExtra("query");
            toolbar.setTitle("جستجو به دنبال \"" + query + "\"");
            searchBook(query);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()) {
            // The up arrow closes the screen without setting a result here.
            case android.R.id.home: finish(); break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
