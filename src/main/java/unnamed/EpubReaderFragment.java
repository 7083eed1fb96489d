/*
 * Renders one file of an EPUB book in a WebView as one page of the activity's ViewPager.
 * onCreateView records the pager's current item, then initialWebView prepares the file through
 * EpubBook and fills the paging template with theme, direction, saved highlights and
 * start-position script. It then loads the result. Script in the page calls back through JsBridge
 * for paging, taps, selection sharing, highlights, notes and reading progress. Link clicks are
 * handled in shouldOverrideUrlLoading, and flings are turned into script calls. Most bridge
 * actions pass through the canRunActions gate, which the page script opens and acquireAction
 * closes briefly after each accepted action.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.veltaren.ImageViewerActivity;
import com.veltaren.R;
import com.veltaren.controls.CustomizedWebView;
import com.veltaren.epub.paging.EpubPagingActivity;

import java.io.File;

import org.jsoup.select.Elements;

public class EpubReaderFragment extends Fragment {

    public CustomizedWebView webView;
    public EpubPagingActivity activity;
    public ToastManager toaster;
    /**
     * Starts false, so no gated bridge action or link runs until the page script calls
     * SetWebViewCanDoAction(true); acquireAction clears it again for 350 ms after each action it
     * accepts.
     */
    public Boolean canRunActions=false;

//region Que Constructions

    public static Fragment newInstance(String text, int position) {
        // Title and position are kept in the arguments bundle, which outlives recreation of the
        // fragment; getTitle and getPosition read them back from it.
        Bundle args = new Bundle();
        args.putString("title", text);
        args.putInt("position", position);
        EpubReaderFragment fragment = new EpubReaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

//endregion

//region Queue: Methods
    private boolean acquireAction()
    {
        // Accepts at most one action per 350 ms window and none while text is being selected.
        // Accepting clears the flag and posts a delayed task that sets it back to true, so the
        // flag is re-opened 350 ms later even if the page closed it during that window.
        if (!canRunActions)
        {
            return  false;
        }
        if (activity.isSelecting)
        {
            return false;
        }
        canRunActions=false;
        new Handler().postDelayed(() -> canRunActions=true, 350);
        return  true;
    }
    public void runScript(final String js) {
        // Posted to the WebView because bridge callbacks do not arrive on the UI thread; a
        // javascript: URL runs the code in the currently loaded page without navigating away.
        webView.post(() -> webView.loadUrl("javascript:" + js));
    }
    public int getPosition() {
        // If the arguments are missing or unreadable, the exception is caught and the pager's
        // current item is used instead.
        try {
            return getArguments().getInt("position");
        }
        catch (Exception e)
        {
            // The position might not set correctly (the position of fragment itself)
            return activity.viewPager.getCurrentItem();
        }
    }
    public String getTitle()
    {
        return getArguments().getString("title");
    }
    public void initialWebView(View view)
    {
        webView = view.findViewById(R.id.webView);
        webView.setGestureDetector(new GestureDetector(new GestureListener()));

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        // Exposed to page script as the global Android object; the template's script calls the
        // JsBridge methods through it.
        JsBridge jsBridge = new JsBridge(getActivity());
        webView.addJavascriptInterface(jsBridge, "Android");

        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try
                {
                    // Every link is answered with true, so the WebView never navigates on its own.
                    // Links act only while the gate is open. A link ending in "none" in a sample
                    // book shows a fixed message. A link containing "_toc" either opens that file
                    // or shows the same message. A link containing "_ftn" opens a footnote.
                    if (canRunActions) {
                        if (url.endsWith("none") && EpubBook.bookData.IsBookSample.equals("true")) {
                            toaster.showToast("\u062f\u0631 \u0646\u0633\u062e\u0647 \u0646\u0645\u0648\u0646\u0647 \u062a\u0646\u0647\u0627 \u0628\u062e\u0634 \u0645\u062e\u062a\u0635\u0631\u06cc \u0627\u0632 \u06a9\u062a\u0627\u0628 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f. \u062c\u0647\u062a \u0645\u0637\u0627\u0644\u0639\u0647 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0627\u0632 \u06a9\u062a\u0627\u0628\u060c \u0644\u0637\u0641\u0627 \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u0644 \u0631\u0627 \u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0646\u06cc\u062f.");
                        } else if (url.toLowerCase().contains("_toc")) {
                            if (activity.canOpenTocLink(url)) {
                                // Hidden before the activity moves to the linked file, so this
                                // page does not stay on screen during the switch.
                                webView.setVisibility(View.GONE);
                                activity.openTocLink(url);
                            } else {
                                toaster.showToast("\u062f\u0631 \u0646\u0633\u062e\u0647 \u0646\u0645\u0648\u0646\u0647 \u062a\u0646\u0647\u0627 \u0628\u062e\u0634 \u0645\u062e\u062a\u0635\u0631\u06cc \u0627\u0632 \u06a9\u062a\u0627\u0628 \u0646\u0645\u0627\u06cc\u0634 \u062f\u0627\u062f\u0647 \u0645\u06cc\u200c\u0634\u0648\u062f. \u062c\u0647\u062a \u0645\u0637\u0627\u0644\u0639\u0647 \u0627\u06cc\u0646 \u0642\u0633\u0645\u062a \u0627\u0632 \u06a9\u062a\u0627\u0628\u060c \u0644\u0637\u0641\u0627 \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u0644 \u0631\u0627 \u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u06a9\u0646\u06cc\u062f.");
                            }
                        } else if (url.toLowerCase().contains("_ftn")) {
                            showFootNote(url);
                        }
                    }
                    return true;
                }
                catch (Exception ex){
                    // A failure while handling a link still returns true, so the WebView still
                    // does not navigate.
                    return true;
                }
            }
        });
        // While the page scrolls, the menu is hidden if the activity asks for that. An expanded
        // bottom sheet, such as one showing a footnote, is hidden too.
        webView.setOnScrollChangedCallback((scrollX, scrollY) -> {
            if(activity.hideMenuOnScroll)
            {
                if (activity.isMenuVisible)
                    activity.onPageScrolled();
            }
            if(activity.bottomSheetBehavior!=null) {
                if (activity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // alerts are swallowed: answered at once, so the page's script goes on
                result.confirm();
                return true;
            }
        });

        //loading page
        int pos=getPosition();
        // Must run before getPageName and getPageBody for this position, since both read the
        // prepared page.
        EpubBook.prepareDocument(pos,getContext());
        //load rtl to end of page
        String loadToEndPage = "";
        // Decides whether this page opens at its end rather than its start. In RTL mode the
        // current index is mirrored first. Example: with 10 pages in RTL and currentPageIndex 3,
        // the compared value is 10 - 1 - 3 = 6, so positions 0 to 5 get the goToEndPage script. In
        // LTR mode with currentPageIndex 3, positions 0 to 2 get it.
        if (activity.isRtl && EpubBook.pages.size()-1-EpubBook.currentPageIndex  > pos ||
                !activity.isRtl && EpubBook.currentPageIndex > pos)
        {
            loadToEndPage = "canHideLoading = false;$(window).on('load', function() {goToEndPage();});";
        }
        //go to element
        String goToElement = "";
        // -1 means no jump is pending. Only the fragment whose position matches the mirrored or
        // plain current index takes the jump. It then resets both fields, so later fragments do
        // not repeat it.
        if (EpubBook.goToElementIndex!=-1)
        {
            if (activity.isRtl && EpubBook.pages.size()-1-EpubBook.currentPageIndex  == pos ||
                    !activity.isRtl && EpubBook.currentPageIndex == pos)
            {
                goToElement = "canHideLoading = false;$(window).on('load', function() {goToElement(" +  EpubBook.goToElementIndex + ");});";
                EpubBook.goToElementIndex=-1;
                EpubBook.goToElementPosition=-1;
            }
        }

        //load highlights page
        String bookHighlights = HighlightEntry.buildQuery(activity.db.
                getHighlightsForBookAndFile(activity.book.EbookId, EpubBook.getPageName(pos)));
        String pageContent =EpubBook.getPageBody(pos);
        //set html content
        String finalPageContentStr = EpubBook.pagingTemplate
                .replace("[ThemeCssFile]", "<link href=\"file:///android_asset/html/css/reader/themes/" + ReaderTheme.cssFile + "\" type=\"text/css\" rel=\"Stylesheet\" />")
                .replace("[ContainerStyle]", "direction:" + (activity.isRtl ? "rtl" : "ltr"))
                .replace("[EpubSettings]", ReaderTheme.buildStyle())
                .replace("[BackgroundColor]", ReaderTheme.bgColor)
                .replace("[BodyContents]", pageContent + "<script type=\"text/javascript\">" +
                        "isRtl=" + activity.isRtl + ";" +
                        loadToEndPage + goToElement +
                        (!bookHighlights.equals("")?"serializedBookHighlights = \"" +  bookHighlights + "\";" : "") +
                        "</script>"
                );
        // The base URL points into the book's directory through a content URI, so relative image
        // and style paths in the page resolve against the book's own files.
        webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + EpubBook.bookDirectory + "/", finalPageContentStr, "text/html", "UTF-8", "");
    }

    //endregion Queue : Methods

    //region lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epub_reader_fragment, container, false);
        //set current page
        EpubBook.currentPageIndex = ((ViewPager) container).getCurrentItem();
        // Set before initialWebView, which reads many activity fields.
        activity = (EpubPagingActivity) getActivity();
        toaster=new ToastManager(activity);
        LinearLayout ll = view.findViewById(R.id.ll_epub_reader_fragment);
        ll.setBackgroundColor(Color.parseColor(ReaderTheme.bgColor));
        // Loads the page content as part of view creation, so each new view of this fragment
        // prepares and loads its file again.
        initialWebView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lifecycle overrides only log; they do not release the WebView or change state.
        Log.i("EpubPagingFragment", this + " ondestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("EpubPagingFragment", this + " onPause " + this.getUserVisibleHint());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("EpubPagingFragment", this + " onResume " + this.getUserVisibleHint());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("EpubPagingFragment", "onstart " + this.getUserVisibleHint());
    }

    //endregion lifecycle

    // loads the page named in the foot note link and jumps to its anchor
    private void showFootNote(String fileName)
    {
        // Keeps the last path segment and splits it at '#' into the page file name and the anchor
        // name. Example: ".../ch3.xhtml#n2" gives "ch3.xhtml" and "n2".
        fileName=fileName.substring(fileName.lastIndexOf('/') + 1);
        String htmlPage=fileName.split("#")[0];
        String elementId=fileName.split("#")[1];

        // Searches pages from index 1 onward. Each page with that file name is prepared, and the
        // parent element of the first element whose name attribute equals the anchor is shown as
        // HTML in the bottom sheet.
        for(int i = 1; i< EpubBook.pages.size(); ++i) {
            if (EpubBook.pages.get(i).fileName.equals(htmlPage)) {

                EpubBook.prepareDocument(i, getContext());
                Elements elements=EpubBook.pages.get(i).document.getElementsByAttributeValue("name",elementId);
                if(elements.size()>0)
                {
                    activity.showNoteInBottomSheet(elements.get(0).parent().outerHtml());
                }
            }
        }
    }

    // region JsBBridge
    public class JsBridge {
        public Context mContext;

        /** Instantiate the interface and set the context */
        public JsBridge(Context bridgeContext) {
            mContext = bridgeContext;
        }

        @JavascriptInterface
        public void GoToNextPage(int width, int contentScrollWidth, int shownPage) {
            if (!acquireAction()) return;
            if (activity.isMenuVisible)
                activity.hideMenu();
            if (shownPage == contentScrollWidth/width)
            {
                activity.goToNextFile();
            }
            else {
                runScript("nextPage();");
            }
        }
        @JavascriptInterface
        public void GoToPreviousPage(int width, int contentScrollWidth, int shownPage) {
            if (!acquireAction()) return;
            if (activity.isMenuVisible)
                activity.hideMenu();
            // On the first page of the file, the activity moves to the previous file; otherwise
            // the script turns back one page.
            if (shownPage == 1)
            {
                activity.goToPreviousFile();
            }
            else {
                runScript("previousPage();");
            }
        }
        @JavascriptInterface
        public void TapEvent() {
            // A tap that passes the gate toggles the reader menu.
            if (!acquireAction()) return;
            if (activity.isMenuVisible) {
                activity.hideMenu();
            } else {
                activity.showMenu();
            }
        }
        @JavascriptInterface
        public void MakeToast(String errorType, String text) {
            // Error type "1" shows a fixed resource message; any other type shows the text passed
            // from the script.
            if (errorType.equals("1")) {
                toaster.showToast(R.string.long_text_error_message, Toast.LENGTH_SHORT);
                return;
            }
            toaster.showToast(text);
        }
        @JavascriptInterface
        public void SetWebViewCanDoAction(boolean canDoAction) {
            // Lets the page script open or close the action gate directly, for example while it is
            // still laying out the page.
            canRunActions = canDoAction;
        }
        @JavascriptInterface
        public void ShareSelectedText(String text) {
            try {
                // Selections over 600 characters are refused. Otherwise the text is followed by a
                // link built from the book id and sent through the system share chooser. Any
                // failure, including when the chooser cannot start, shows the generic problem
                // message.
                if (text.length() > 600) {
                    toaster.showToast("متن انتخاب شده طولانی‌تر از حد مجاز است.",0);
                    return;
                }
                String shareText = "https://bookstore.example/go/b" + String.valueOf(EpubBook.bookData.EbookId);
                shareText = AppConfig.shortenText(text, 600) + "\n" + shareText;
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_title)));
            } catch (Exception ex) {
                toaster.showToast(R.string.problem_msg, Toast.LENGTH_SHORT);
            }
        }
        @JavascriptInterface
        public void SetLastReadPoint(final String visibleElementId) {
            // Runs in the background. Element ids have the form "k" plus a number, local to the
            // file. The book-wide index starts at 1 and adds the element counts of pages 1 up to,
            // but not including, the current spine index. Example: pages 1 and 2 with 40 and 60
            // elements, spine index 3 and id "k5" give 1 + 40 + 60 + 5 = 106. Errors are ignored.
            new TaskFactory.BackgroundTask<Boolean>().inBackground(() -> {
                try {
                    int currentScrollIndex=0;
                    int prevFilesElementCount=1;
                    int spineIndex = EpubBook.resolvePageIndex(activity.viewPager.getCurrentItem(),activity.isRtl);
                    for (int i = 1; i < spineIndex; ++i)
                    { prevFilesElementCount += EpubBook.pages.get(i).elementCount; }
                    currentScrollIndex=Integer.parseInt(visibleElementId.replace("k", ""));
                    currentScrollIndex += prevFilesElementCount;
                    activity.readingProgress.setProgress(currentScrollIndex);
                    //===========================
                    int bookId = activity.book.EbookId;
                    // The local element number, the file name, the book's total element count and
                    // the book-wide index are stored under keys suffixed with the book id.
                    activity.preferences.edit().putInt("LastReadElement-" + bookId, Integer.parseInt(visibleElementId.replace("k", ""))).apply();
                    activity.preferences.edit().putString("LastReadHtmlFile-" + bookId, EpubBook.pages.get(spineIndex).fileName).apply();
                    activity.preferences.edit().putInt("TotalElementsCount-" + bookId, EpubBook.totalElementCount).apply();
                    activity.preferences.edit().putInt("CurrentElementIndexOfTotal-" + bookId, currentScrollIndex).apply();
                } catch (Exception ex) {
                }
                return true;
            }).onFinished(result -> {
            }).build().execute();
        }
        @JavascriptInterface
        public void AddNote(String highlightId) {
            // called on the bridge's thread: the dialog is made on the UI thread
            activity.runOnUiThread(() -> showNoteDialog(Integer.parseInt(highlightId)));
        }
        @JavascriptInterface
        public void ShowLargeImage(String imageSrc) {
            // Checks the gate without closing it. The image path is relative to the book's folder.
            // A missing file is ignored, and an existing one opens in the image viewer.
            if (!canRunActions) return;
           String imagePath = activity.bookPath + "/" + imageSrc;
           if (!new File(imagePath).exists()) {
               return;
           }
           Intent intent = new Intent(activity, ImageViewerActivity.class);
           intent.putExtra("image-url", imagePath);
           startActivity(intent);
        }
        @JavascriptInterface
        public void HighlightAdded(String id, String startIndex, String endIndex, String style, String text, String startElementId, String keptHighlightIds) {
           // Rejects a start element that is empty or "0", text over 600 characters, and a page
           // with no name. Each refusal shows a message and stores nothing.
           if (startElementId.equals("") || startElementId.equals("0")) {
               toaster.showToast("خطا در ثبت علامت");
               return;
           }
           if (text.length() > 600) {
               toaster.showToast("متن انتخاب شده طولانی‌تر از حد مجاز است.",0);
               return;
           }
           String hashFileName = EpubBook.getPageName(getPosition());
           if (hashFileName.equals("")) {
               toaster.showToast("خطا در ثبت علامت");
               return;
           }
           // The new highlight is stored with status 2, sync state 0 and an empty note. Its extra
           // id is the start element id, lowercased, with "k" removed.
           final HighlightEntry newHighlight = new HighlightEntry();
           newHighlight.setId(Integer.parseInt(id));
           newHighlight.setStart(Integer.parseInt(startIndex));
           newHighlight.setEnd(Integer.parseInt(endIndex));
           newHighlight.setStyle(HighlightEntry.styleIndex(style));
           newHighlight.setText(text);
           newHighlight.setNote("");
           newHighlight.setDateAdded(AppConfig.getCurrentDateTime());
           newHighlight.setExtraId(startElementId.toLowerCase().replace("k", ""));
           newHighlight.setHashFileName(hashFileName);
           newHighlight.setBookIndex(activity.book.EbookId);
           newHighlight.setSyncState(0);
           newHighlight.setStatus(2);
           activity.db.insertHighlight(newHighlight);
           // The script sends the ids still present on the page. One trailing comma is trimmed, so
           // "3,7," becomes "3,7". Every other highlight of this book and file is then marked
           // deleted. An upload of highlights follows.
           if (!keptHighlightIds.equals("")) {
               if (keptHighlightIds.endsWith(","))
                   keptHighlightIds = keptHighlightIds.substring(0, keptHighlightIds.length() - 1);
               activity.db.markHighlightsDeletedExcept(keptHighlightIds, activity.book.EbookId, EpubBook.getPageName(getPosition()));
           }
           HighlightEntry.upload(activity.syncContext);
        }
        @JavascriptInterface
        public void HighlightRemoved(String id) {
            // Sets status 1 for this highlight in this book and file, then starts an upload of
            // highlights.
            activity.db.updateHighlightStatus(Integer.parseInt(id), 1, activity.book.EbookId, EpubBook.getPageName(getPosition()));
            HighlightEntry.upload(activity.syncContext);
        }
        @JavascriptInterface
        public void SendError(String error) {
        }
    }

    // endregion JsBridge

    //region Gesture Listener

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Null events and multi-finger flings are ignored. A horizontal fling needs more than
            // 100 px of travel and more than 800 px/s of speed. Leftward flings ask for the next
            // page in LTR and the previous page in RTL, and rightward flings do the reverse.
            // During a selection, either direction clears the selection instead.
            if (e1 == null || e2 == null) {
                return false;
            }
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }
            try {
                //for paging
                if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
                    if (activity.isSelecting) {
                        //clear selection
                        runScript("ClearSelection();");
                        return true;
                    }
                    if (activity.isRtl) {
                        runScript("requestPreviousPage();");
                    } else {
                        runScript("requestNextPage();");
                    }
                    return true;
                } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
                    if (activity.isSelecting) {
                        //clear selection
                        runScript("ClearSelection();");
                        return true;
                    }
                    if (activity.isRtl) {
                        runScript("requestNextPage();");
                    } else {
                        runScript("requestPreviousPage();");
                    }
                    return true;
                } else if (e1.getY() - e2.getY() > 100 && Math.abs(velocityY) > 800) {
                    // An upward fling is consumed only once the view is scrolled to the bottom of
                    // its scaled content. A downward fling that passes the thresholds is always
                    // consumed. Anything else returns false, so the WebView handles it.
                    if (webView.getScrollY() >= (webView.getContentHeight() - webView.getHeight()) * webView.getScale()) {
                        return true;
                    }
                } else if (e2.getY() - e1.getY() > 100 && Math.abs(velocityY) > 800) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    //endregion gesture listener

    //region NoteDialog
    private void showNoteDialog(int id) {
        // Looks up the highlight by book, this page's file name and id; if none is found, a
        // problem message is shown and no dialog opens.
        final HighlightEntry selectedHighLight = activity.db.getHighlightByKey(EpubBook.bookData.EbookId, EpubBook.getPageName(getPosition()), String.valueOf(id));
        if(selectedHighLight==null)
        {
            toaster.showToast(R.string.problem_msg);
            return;
        }
        final Dialog noteDialog = new Dialog(activity);
        noteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noteDialog.setCancelable(true);
        noteDialog.setContentView(R.layout.dialog_epub_reader_add_note);
        noteDialog.findViewById(R.id.ll_dialog_epub_reader_add_note).setBackgroundColor(ReaderTheme.toolbarColor);
        View highlightedColor = noteDialog.findViewById(R.id.tv_highlighted_color);
        highlightedColor.setBackgroundColor(Color.parseColor(selectedHighLight.getStyleColor()));
        TextView highlightedTextView = noteDialog.findViewById(R.id.tv_highlighted_text);
        highlightedTextView.setTextColor(ReaderTheme.textColorInt);
        // Shows at most 130 characters of the highlighted text, and fills the editor with any
        // saved note.
        highlightedTextView.setText(AppConfig.shortenText(selectedHighLight.getText(), 130));
        final EditText noteEditText = noteDialog.findViewById(R.id.tv_note);
        noteEditText .setTextColor(ReaderTheme.textColorInt);
        if(!selectedHighLight.getNote().equals(""))
        {
            noteEditText.setText(selectedHighLight.getNote());
        }
        Button btnSave = noteDialog.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(v -> {
            // A trimmed note over 500 characters is refused and the dialog stays open. Otherwise
            // the note is saved for the highlight's book and file, an upload starts and the dialog
            // closes.
            if (noteEditText.getText().toString().trim().length() > 500) {
                toaster.showToast("متن یادداشت طولانی‌تر از حد مجاز است.",0);
                return;
            }
            else {
                activity.db.updateHighlightNote(selectedHighLight.getId(),
                        noteEditText.getText().toString().trim(), selectedHighLight.getBookIndex(), selectedHighLight.getHashFileName());
                HighlightEntry.upload(activity.syncContext);
            }
            noteDialog.dismiss();

        });
        Button btnCancel = noteDialog.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            noteDialog.dismiss();
        });

        // In theme modes 4 and 5, the color swatch gets alpha 153 out of 255, about 60 %, and the
        // hint and cancel text turn gray.
        if (ReaderTheme.mode == 5 || ReaderTheme.mode == 4) {
            highlightedColor.getBackground().setAlpha(153);
            noteEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.gray));
            btnCancel.setTextColor(ContextCompat.getColor(activity, R.color.gray));
        }
        // Asks for the soft keyboard when the dialog appears; the editor takes focus once the
        // dialog is shown.
        noteDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        noteDialog.show();
        noteEditText.requestFocus();
    }

    //endregion NoteDialog
}
