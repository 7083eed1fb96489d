/*
 * Shows either the table of contents or full-text search results for the open EPUB book in a
 * WebView, and reports the picked location back to the calling activity with setResult. onCreate
 * styles the toolbar and window from the static ReaderTheme values and calls setupWebView, which
 * must run before any page is loaded. It then branches on the "Action" extra: "toc" fills an asset
 * HTML template with the supplied markup, and "search" runs performSearch as a background scan of
 * EpubBook.pages. The WebViewClient intercepts clicked links, turns their query parameters into
 * result extras and finishes.
 */
package com.veltaren;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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

import com.veltaren.controls.CustomizedWebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import unnamed.AppConfig;
import unnamed.EpubBook;
import unnamed.ReaderTheme;
import unnamed.TaskFactory;
import unnamed.ToastManager;

public class EpubViewerToolsActivity
        extends AppCompatActivity {
    /**
     * All four fields are assigned in onCreate or setupWebView; _context is the activity itself,
     * so the anonymous WebViewClient can reach it.
     */
    public Intent _intent;
    public CustomizedWebView _webView;
    public Context _context;
    public View _progressBar;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_epub_viewer_tools);
        _intent = getIntent();
        _context = this;
        _progressBar = findViewById(R.id.rlProgressBarSpenner);
        // Used only by the toc branch, as a path segment of the base URL, so relative links in the
        // TOC markup resolve under that folder.
        String tempFolder = this._intent.getStringExtra("TempFolder");
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // Modes up to 3 (negatives included) get the dark arrow and gray title; any higher mode
        // gets the white arrow and keeps the default title color.
        if (ReaderTheme.mode <= 3) {
            toolbar.setNavigationIcon(ContextCompat.getDrawable(_context, R.drawable.ic_reader_arrow_back_dark));
            toolbar.setTitleTextColor(ContextCompat.getColor(_context, R.color.darkGray));
        } else if (ReaderTheme.mode >= 4) {
            toolbar.setNavigationIcon(ContextCompat.getDrawable(_context, R.drawable.ic_reader_arrow_back_white));
        }
        // Color.parseColor throws IllegalArgumentException if bgColor is not a parsable color
        // string.
        _progressBar.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        this.setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after the setSupportActionBar call above,
        // so this order matters.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ReaderTheme.statusBarColor);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new ColorDrawable(ReaderTheme.toolbarColor));
        }
        this.setupWebView();
        // For example, fontSize 18 and fontFamily "serif" give "18px serif".
        String font = ReaderTheme.fontSize + "px " + ReaderTheme.fontFamily;
        String action = this._intent.getStringExtra("Action");
        // Any Action value other than "toc" or "search" leaves the WebView empty.
        if (action.equals("toc")) {
            toolbar.setTitle(R.string.toc);
            String tocHtml = this._intent.getStringExtra("TocHtml");
            // Masking with 0xffffff drops the alpha byte, so a toolbarColor of 0xFF336699 becomes
            // the border color "#336699".
            String pageHtml = AppConfig.readAsset(_context, "html/epubtoc.html")
                    .replace("[EpubSettings]", "font:" + font + ";text-align:" + ReaderTheme.textAlign + ";line-height:" + ReaderTheme.lineHeight + "%;")
                    .replace("[LinkTextColor]", ReaderTheme.textColor)
                    .replace("[ItemBorderBottom]", "1px solid " + String.format("#%06X", 0xffffff & ReaderTheme.toolbarColor))
                    .replace("[BodyContents]", tocHtml);
            this._webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + tempFolder + "/", pageHtml, "text/html", "UTF-8", "");
        } else if (action.equals("search")) {
            String query = this._intent.getStringExtra("query");
            toolbar.setTitle("جستجو به دنبال \"" + query + "\"");
            this.performSearch(query);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the Up button falls out of the switch to finish(); it sets no result, and every
        // other item goes to the superclass.
        switch (menuItem.getItemId()) {
            default:
                return super.onOptionsItemSelected(menuItem);
            case android.R.id.home:
        }
        this.finish();
        return true;
    }

    @SuppressLint(value = {"SetJavaScriptEnabled"})
    public void setupWebView() {

        _webView = (CustomizedWebView) findViewById(R.id.webView1);
        _webView.getSettings().setAllowFileAccess(true);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setBuiltInZoomControls(false);
        _webView.getSettings().setSupportZoom(true);
        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Together with the consuming long-click listener below, this keeps long presses from
        // reaching the WebView.
        _webView.setLongClickable(false);
        _webView.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        _webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every path returns true, so the WebView never navigates by itself and each link
                // ends here, even when parsing throws.
                boolean handled = true;
                try {
                    Uri uri = Uri.parse(url);
                    // In a sample book, links ending in "none" only show a toast and keep the
                    // activity open.
                    if (url.endsWith("none") && ((EpubBook.bookData.IsBookSample)).equals("true")) {
                        new ToastManager(EpubViewerToolsActivity.this._context).showToast("در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می‌شود. جهت مطالعه این قسمت از کتاب، لطفا نسخه کامل را خریداری کنید.", 1);
                        return handled;
                    }
                    // For a TOC link such as ".../ch3.xhtml?toc=", GoToToc becomes ".../ch3.xhtml"
                    // because the "?toc=" text is cut out of the full URL.
                    if (uri.getQueryParameter("toc") != null) {
                        Intent intent = new Intent();
                        intent.putExtra("GoToToc", url.replace("?toc=", ""));
                        EpubViewerToolsActivity.this.setResult(RESULT_OK, intent);
                    } else {
                        // Links with neither parameter are ignored and the activity stays open.
                        if (uri.getQueryParameter("ViewPagerPosition") == null) {
                            return handled;
                        }
                        Intent intent = new Intent();
                        // If either value is not an integer, parseInt throws before setResult and
                        // finish, and the catch below leaves the activity open.
                        intent.putExtra("ViewPagerPosition", Integer.parseInt(uri.getQueryParameter("ViewPagerPosition")));
                        intent.putExtra("BodyChildIndex", Integer.parseInt(uri.getQueryParameter("BodyChildIndex")));
                        EpubViewerToolsActivity.this.setResult(RESULT_OK, intent);
                    }
                    EpubViewerToolsActivity.this.finish();
                } catch (Exception ignored) {
                }
                return handled;
            }
        });
        _webView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                return true;
            }
        });

    }

    /**
     * The WebView stays hidden behind the progress view until onFinished has the result HTML.
     */
    public void performSearch(final String searchTerm) {
        this._webView.setVisibility(View.GONE);
        this._progressBar.setVisibility(View.VISIBLE);
        TaskFactory.BackgroundTask<String> task = new TaskFactory.BackgroundTask<String>();
        task.inBackground( () -> {
            StringBuilder stringBuilder = new StringBuilder();
            int resultCount = 0;
            // The first spine item is skipped; chapter documents are parsed on first use.
            for (int i = 1; i < EpubBook.pages.size(); ++i) {
                // A parsed document is cached on its page entry, so later searches reuse it
                // instead of parsing the HTML again.
                if (EpubBook.pages.get(i).document == null) {
                    EpubBook.pages.get(i).document = Jsoup.parse(EpubBook.pages.get(i).html);
                }
                for (Element element : EpubBook.pages.get(i).document.body().children()) {
                    // The match is a case-sensitive substring test on each direct body child's
                    // text, and each matching child yields one result link.
                    if (element.text().contains(searchTerm)) {
                        String highlightedText = highlightMatches(element.text(), searchTerm);
                        // The child's inner markup is replaced by escaped plain text with
                        // highlight spans, so nested tags inside a result are dropped.
                        String itemHtml = element.outerHtml().replace(element.html(), highlightedText);
                        // BodyChildIndex comes from the child's id with every "k" removed, e.g.
                        // "k12" gives 12, which the click handler parses back with parseInt.
                        stringBuilder.append("<a class=\"result-item\" href=\"?ViewPagerPosition=").append(i).append("&BodyChildIndex=").append(element.attr("id").replace("k", "")).append("\">").append(itemHtml).append("</a>");
                        ++resultCount;
                    }
                    // This break leaves only the current page once more than 100 results exist.
                    // Each later page still checks its first child, because the count is tested
                    // after the match.
                    if (resultCount > 100) {
                        break;
                    }
                }
            }
            return stringBuilder.toString();
        });
        task.onFinished( (String result) -> {
            _webView.setVisibility(View.VISIBLE);
            _progressBar.setVisibility(View.GONE);
            // An empty result is replaced by a right-to-left "no results" paragraph in the theme
            // text color.
            String bodyContents = result.equals("") ? "<br /><br /><p dir=\"RTL\" style=\"padding:3px 5%;color:" + ReaderTheme.textColor + "\">جستجو نتیجه نداشت.</p>" : result;
            // Unlike the TOC page, text-align here carries !important.
            String pageHtml = AppConfig.readAsset(_context, "html/epubsearch.html")
                    .replace("[EpubSettings]", "font:" + ReaderTheme.fontSize + "px " + ReaderTheme.fontFamily + ";text-align:" + ReaderTheme.textAlign + " !important;line-height:" + ReaderTheme.lineHeight + "%")
                    .replace("[LinkTextColor]", ReaderTheme.textColor)
                    .replace("[ItemBorderBottom]", "1px solid " + String.format("#%06X", 0xffffff & ReaderTheme.toolbarColor))
                    .replace("[BodyContents]", bodyContents);
            // The base URL has no temp folder, because result links hold only query strings.
            _webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/", pageHtml, "text/html", "UTF-8", "");
        });
        task.build().execute();
    }

    /**
     * Escapes the text around each occurrence and the term itself, then wraps every
     * non-overlapping occurrence in a highlight span. For example, "a<b a" with term "a" gives
     * "<span class="highlight">a</span>&lt;b <span class="highlight">a</span>".
     */
    private static String highlightMatches(String text, String term) {
        // An empty term would match at the same index forever in the loop below, so the text is
        // only escaped.
        if (term.isEmpty()) {
            return TextUtils.htmlEncode(text);
        }
        StringBuilder builder = new StringBuilder();
        int start = 0;
        int index;
        while ((index = text.indexOf(term, start)) >= 0) {
            builder.append(TextUtils.htmlEncode(text.substring(start, index)))
                    .append("<span class=\"highlight\">").append(TextUtils.htmlEncode(term)).append("</span>");
            // Skipping past the whole match keeps matches from overlapping: "aaa" with term "aa"
            // highlights the first two characters, and the last "a" stays plain.
            start = index + term.length();
        }
        builder.append(TextUtils.htmlEncode(text.substring(start)));
        return builder.toString();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every exit path, including link clicks and the Up button, so the activity closes
        // without an animation.
        this.overridePendingTransition(0, 0);
    }

}
