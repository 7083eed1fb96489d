/*
 * Fragment that shows one tab of the reader's tools screen in a WebView. The tab is either the
 * table of contents or the list of saved highlights and notes. onViewCreated sets the context,
 * host activity and highlight store, configures the WebView, then reads the "position" argument to
 * pick which page to render; loadTocPage and loadHighlights depend on those fields being set
 * first. Both pages fill placeholders in an HTML asset with theme values and load against a
 * content base URL under the activity's temp folder. Link taps are intercepted and either finish
 * the activity with a result naming where to jump, or delete a highlight and remove its row
 * through JavaScript.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.veltaren.R;
import com.veltaren.controls.CustomizedWebView;
import com.veltaren.epub.tools.EpubViewerToolsActivity;

import java.util.List;

public class EpubToolsFragment extends Fragment {

    public Context context;
    public EpubViewerToolsActivity activity;
    public BookDatabaseHelper highlightStore;

    public CustomizedWebView webView;
    public View progressBar;

    /**
     * htmlContent is inserted as-is into [BodyContents], so it must already be finished markup;
     * webView, progressBar, context and activity must be set before this runs.
     */
    public void loadTocPage(String htmlContent) {
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        String template = AppConfig.readAsset(context, "html/epubtoc.html");
        // Builds one CSS declaration list; with fontSize 18, family serif, align justify and
        // lineHeight 150 it yields font:18px serif;text-align:justify;line-height:150%;
        template = template.replace("[EpubSettings]", "font:" + (ReaderTheme.fontSize + "px ") + ReaderTheme.fontFamily + ";text-align:" + ReaderTheme.textAlign + ";line-height:" + ReaderTheme.lineHeight + "%;");
        template = template.replace("[LinkTextColor]", ReaderTheme.textColor);
        // Masking with 0xffffff drops the alpha byte so exactly six hex digits print, e.g.
        // 0xFF336699 becomes #336699.
        template = template.replace("[ItemBorderBottom]", "1px solid " + String.format("#%06X", ReaderTheme.toolbarColor & 0xffffff));
        template = template.replace("[BodyContents]", htmlContent);

        // The content base URL makes relative links and resources in the page resolve under the
        // activity's temp folder.
        webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + activity.tempFolder + "/", template, "text/html", "UTF-8", "");
    }

    public void initialWebView(View view) {
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(false);
        // bgColor must be a string Color.parseColor accepts, otherwise this throws while the view
        // is being set up.
        webView.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    // Branches are tested in order, so on a sample book a URL ending in none shows
                    // the message even if it also carries query parameters.
                    Uri uri = Uri.parse(url);

                    //sample copy: this part is not available, show purchase message
                    if (url.endsWith("none") && EpubBook.bookData.IsBookSample.equals("true")) {
                        ToastManager toastManager = new ToastManager(context);
                        toastManager.showToast("در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می‌شود. جهت مطالعه این قسمت از کتاب، لطفا نسخه کامل را خریداری کنید.", 1);
                    }
                    else if (uri.getQueryParameter("toc") != null) {
                        Intent intent = new Intent();
                        // The caller gets the URL with the ?toc= marker removed under GoToToc;
                        // setResult must come before finish for the result to reach the launching
                        // activity.
                        intent.putExtra("GoToToc", url.replace("?toc=", ""));
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                    //open the selected position in the reader
                    else if (uri.getQueryParameter("ViewPagerPosition") != null) {
                        Intent intent = new Intent();
                        // Both values must parse as integers; a missing or non-numeric one throws,
                        // the catch below swallows it and the activity stays open.
                        intent.putExtra("ViewPagerPosition", Integer.parseInt(uri.getQueryParameter("ViewPagerPosition")));
                        intent.putExtra("BodyChildIndex", Integer.parseInt(uri.getQueryParameter("BodyChildIndex")));
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    } else if (uri.getQueryParameter("RemoveHighlight") != null) {
                        int id = Integer.parseInt(uri.getQueryParameter("HighlightId"));
                        String htmlFileName = uri.getQueryParameter("HtmlFileName");
                        // Deletes by id, file name and the open book's id, then removes the list
                        // row whose class is built the same way as in loadHighlights, e.g. id 7 in
                        // file 3 gives hl-7-3.
                        highlightStore.deleteHighlightById(id, htmlFileName, EpubBook.bookData.EbookId);

                        runJavaScript("removeHighlightItem('hl-" + id + "-" + htmlFileName + "');");
                    }
                } catch (Exception ignored) {
                }


                // Returning true on every path, including after an exception, means the WebView
                // never navigates to these links itself.
                return true;
            }
        });
        // The listener consumes long presses so the WebView's default long-press handling does not
        // run.
        webView.setOnLongClickListener(v -> true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epub_viewer_tools_viewpager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        context = getContext();
        // The cast requires the host to be EpubViewerToolsActivity; any other host throws
        // ClassCastException.
        activity = (EpubViewerToolsActivity) getActivity();
        highlightStore = new BookDatabaseHelper(context);

        progressBar = view.findViewById(R.id.rlProgressBarSpenner);

        initialWebView(view);

        Bundle bundle = getArguments();
        // Without arguments the WebView is configured but nothing is loaded.
        if (bundle == null) return;

        int position = bundle.getInt("position");
        // The tab index is published to the activity's static field before loading; positions
        // other than 0 and 1 load no page.
        EpubViewerToolsActivity.pendingTabIndex = position;
        if (position == 0) {
            loadTocPage(bundle.getString("TocHtml"));
        } else if (position == 1) {
            loadHighlights();
        }
    }

    public void runJavaScript(String javaScriptCode) {
        // Wrapping the code in an immediately invoked function and running it through a
        // javascript: URL executes it in the page currently loaded.
        webView.loadUrl("javascript:(function(){" + javaScriptCode + "})()");
    }

    public final void loadHighlights() {
        // The database query and string building run in inBackground; the views are changed only
        // in onFinished.
        new TaskFactory.BackgroundTask<String>()
            .inBackground(() -> {
                String template = AppConfig.readAsset(context, "html/epubhighlights.htm");

                StringBuilder builder = new StringBuilder();
                // A heading is emitted only when the title differs from the previous item's, so
                // titles A, A, B, A give headings A, B, A.
                String lastChapter = "";

                List<HighlightEntry> results = highlightStore.getHighlightsForBook(EpubBook.bookData.EbookId);
                for (HighlightEntry item : results) {
                    // Entries without a file name are skipped because the name feeds the chapter
                    // lookup, the jump link and the row class.
                    if (item.getHashFileName().equals(""))
                        continue;

                    String chapterTitle = EpubBook.findTocTitle(item.getHashFileName());
                    if (!chapterTitle.equals("") && !chapterTitle.equals(lastChapter)) {
                        builder.append("<div class=\"chapter-title\" id=\"chapter-" + item.getHashFileName() + "\">" + chapterTitle + "</div>");
                        lastChapter = chapterTitle;
                    }

                    // The hl-id-file class is what removeHighlightItem targets, so it must match
                    // the string built in the RemoveHighlight branch.
                    builder.append("<div class=\"item " + item.getStyleName() + " hl-" + item.getId() + "-" + item.getHashFileName() + "\">");

                    builder.append("<div class=\"details\">");
                    // ExtraId is parsed as an integer body-child index for the page lookup; a
                    // non-numeric value throws inside the background task.
                    builder.append("" + EpubBook.getPagePosition(Integer.parseInt(item.getExtraId()), item.getHashFileName()) + "</span>");
                    builder.append("</div>");
                    builder.append("<div class=\"main\">");
                    // The file name doubles as the pager position and must parse as an integer;
                    // tapping the link returns through the ViewPagerPosition branch of
                    // shouldOverrideUrlLoading.
                    builder.append("<a href=\"?ViewPagerPosition=" + Integer.parseInt(item.getHashFileName()) + "&BodyChildIndex=" + item.getExtraId() + "\" class=\"text\">" + TextUtils.htmlEncode(item.getText()) + "");

                    // The note block is added only when the note is non-empty.
                    if (item.getNote().length() > 0) {
                        builder.append("<div class=\"note\">");
                        builder.append("<div class=\"details\">");
                        builder.append("<span>یادداشت</span>");
                        builder.append("</div>");
                        builder.append("<div class=\"text\">" + TextUtils.htmlEncode(item.getNote()) + "</div>");
                        builder.append("</div>");
                    }

                    builder.append("</div>");
                    builder.append("</div>");
                }

                //no highlights: show an empty-state message
                if(builder.length()==0){
                    builder.append("<br><br><p style=\"text-align:center;direction:rtl\">هیچ نشان و یادداشتی ثبت نشده است.</p>");
                }

                // Because [BodyContents] is replaced last, placeholder-like text inside highlights
                // or notes is left untouched.
                return template.replace("[ViewModeStyleCssClass]", ReaderTheme.getThemeClass()).replace("[FontSize]", ReaderTheme.fontSize + "").replace("[FontFamily]", ReaderTheme.fontFamily).replace("[BodyContents]", builder.toString());
            })
            .onFinished(htmlContent -> {
                // Same view switch as loadTocPage: show the WebView and hide the spinner, then
                // load.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + activity.tempFolder + "/", htmlContent, "text/html", "UTF-8", "");
            })
            .build()
            .execute();
    }
}
