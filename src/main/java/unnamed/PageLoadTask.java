/*
 * doInBackground, holding the activity's lock, collects paragraphs from pages into one HTML
 * string, moving targetPage forward or currentPage backward until a character budget is met.
 * onPostExecute then loads a full document or injects the string into the current body through
 * JavaScript.
 */
package unnamed;

import android.os.AsyncTask;
import android.text.Html;

import com.veltaren.EpubViewerActivity;
import com.veltaren.EpubViewerActivity2;

/**
 * Builds the next run of paragraphs of EpubViewerActivity's book off the UI thread and shows it:
 * "showbook", "goto" and "gotopoint" load a new page, "update" appends, "goupupdate" prepends
 * (EpubViewerActivity2.PageLoader, on the first viewer's members).
 */
public class PageLoadTask extends AsyncTask<String, Void, String[]> {
    private final EpubViewerActivity activity;

    public PageLoadTask(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String[] doInBackground(String... updateType) {
        // targetPage and currentPage are written here and by the viewer's findMatch and goToAnchor
        synchronized (activity) {
            EpubViewerActivity a = activity;
            int wordCount = 0;
            String newPage = "";
            // The budget counts characters of rendered text: appends use 1300 or 3000 and full
            // loads 2500 or 3500, depending on whether screenSizeClass is at least 3.
            int pageSize = a.screenSizeClass >= 3 ? 3000 : 1300;
            if (updateType[0].equals("showbook") || updateType[0].equals("goto")
                    || updateType[0].equals("goupupdate") || updateType[0].equals("gotopoint"))
                pageSize = a.screenSizeClass >= 3 ? 3500 : 2500;
            if (updateType[0].equals("goupupdate")) {
                // Prepend earlier paragraphs until the character budget is reached
                a.currentPage--;
                // Example: with currentPage 10, a budget of 2500 and paragraphs of 1300
                // characters, paragraphs 9 and 8 are prepended (2600) and the loop stops at 7.
                while (a.currentPage >= 0 && wordCount < pageSize) {
                    newPage = a.pages.get(a.currentPage) + newPage;
                    wordCount += Html.fromHtml((String) a.pages.get(a.currentPage)).toString().length();
                    a.currentPage--;
                }
                // Stepping forward one makes currentPage the earliest shown paragraph, 8 in the
                // example; at -1 the start of the book was reached and the value stays -1.
                if (a.currentPage >= 0)
                    a.currentPage++;
            } else {
                if (updateType[0].equals("goto")) {
                    // A jump clears ready and restoring before the new page is built.
                    a.ready = false;
                    a.restoring = false;
                }
                // The jump marker is placed only for a goto made while searchActive is set.
                boolean setGotoPoint = (updateType[0].equals("goto") && a.searchActive);
                boolean highlightSearchText = !a.searchText.equals("");
                // Samples stop at sampleLimit instead of the full paragraph count. Example: a
                // budget of 1300 with 500-character paragraphs takes three (500, 1000, 1500).
                while (a.targetPage < (a.isSample ? a.sampleLimit : a.pages.size()) && wordCount < pageSize) {
                    String page = (String) a.pages.get(a.targetPage);
                    // Only the paragraph at searchIndex gets every literal occurrence of
                    // searchText wrapped in a highlight span.
                    if (highlightSearchText && a.targetPage == a.searchIndex)
                        newPage += page.replace(a.searchText, "<span style=\"background:#67B465;color:#fff\">" + a.searchText + "</span>");
                    else
                        newPage += page;
                    wordCount += Html.fromHtml(page).toString().length();
                    // The marker goes after the first paragraph that pushes the count past 100, so
                    // the goto scroll lands about 100 characters into the text.
                    if (setGotoPoint && wordCount > 100) {
                        newPage += "<div id=\"gotoelement\"></div>";
                        setGotoPoint = false;
                    }
                    a.targetPage++;
                }
            }
            // Line breaks are stripped because the HTML may be embedded in a single-quoted
            // JavaScript string. In-book anchors become kr-anchor queries, which EpubWebViewClient
            // routes to goToAnchor.
            newPage = newPage.replace("\n", "").replace("\r", "").replace("href=\"#", "href=\"?kr-anchor=");
            return new String[]{updateType[0], newPage};
        }
    }

    @Override
    protected void onPostExecute(String[] builtHtml) {
        EpubViewerActivity a = activity;
        // These three types replace the whole document. goupupdate inserts at the body start,
        // followed by a goup marker that it scrolls to, so the text that was on top stays in view;
        // any other type appends at the end. Single quotes are escaped for the JavaScript string.
        if (builtHtml[0].equals("showbook") || builtHtml[0].equals("goto") || builtHtml[0].equals("gotopoint")) {
            a.isLoading = false;
            a.lastScrollRange = a.webView.getVerticalScrollRange();
            // currentVisible scans the elements k<startlocation> onward and reports the last one
            // whose top is not below the scroll offset, or startlocation if the first is already
            // below it; if no element lies below, it reports 0.
            String page = "<html><head>" +
                    "<meta http-equiv=Content-Type content=\"text/html; charset=utf-8\">" +
                    "<style>@font-face{font-family:'BMitra'; src: url('file:///android_asset/BMitra.ttf');}*{font-family:'BMitra'}a[href]{text-decoration:none;color:#005DC5}img{max-width:100%}p{margin:0.6em 0}</style></head>" +
                    "<body style=\"word-wrap:break-word;padding:0;margin-right:" + a.pageMargin + "%;margin-left:" + a.pageMargin + "%;line-height:" + a.lineHeight + "%;font-size:" + a.fontSize + "px;background-color:" + a.colorMode + ";color:" + a.textColor + ";\">" +
                    "<br />" +
                    "<script type=\"text/javascript\">" +
                    "function currentVisible(startlocation,showCover){" +
                    "var isSetLastReadPoint = false;" +
                    "var itemId=startlocation;" +
                    "for (var i = startlocation; i < " + a.pages.size() + "; i++){" +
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
                    (builtHtml[0].equals("showbook") ? "<br />" : "") + builtHtml[1] +
                    (builtHtml[0].equals("goto") ?
                            "<script type=\"text/javascript\">window.scrollTo(0,document.getElementById('gotoelement').offsetTop)</script>" : "") +
                    (builtHtml[0].equals("gotopoint") ?
                            "<script type=\"text/javascript\">window.scrollTo(0,15)</script>" : "") +
                    EpubViewerActivity2.SELECTION_SCRIPT;
            // Relative resources in the HTML resolve against a base built from the cache folder.
            a.webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + a.cachePath + "/", page, "text/html", "UTF-8", "");
        } else if (builtHtml[0].equals("goupupdate"))
            a.webView.loadUrl("javascript:(function(){document.getElementsByTagName('body')[0].insertAdjacentHTML('afterbegin','" + builtHtml[1].replace("'", "\\'") + "<div id=\"goup" + a.targetPage + "\"></div>');" +
                    "window.scrollTo(0,document.getElementById('goup" + a.targetPage + "').offsetTop);})()");
        else
            a.webView.loadUrl("javascript:(function(){document.getElementsByTagName('body')[0].insertAdjacentHTML('beforeend','" + builtHtml[1].replace("'", "\\'") + "');})()");

        // Runs after every load type, re-enabling further updates once this one has been handed to
        // the WebView.
        a.startTime.setToNow();
        a.updateAllowed = true;
        a.searchActive = true;
        if (a.currentPage > 0)
            a.anchorPending = true;
    }
}
