/*
 * Shows one spine item of an EPUB book in a WebView for the scrolling reader and connects its page
 * scripts to the app. onCreateView records the pager's current item, binds the hosting
 * EpubScrollingActivity and calls initialWebView. initialWebView fills the shared scrolling
 * template with theme styles, the page body, any pending scroll target and the saved highlights,
 * then loads it. Page scripts call back through ReaderJsBridge, registered as "Android", to store
 * or remove highlights, open the note dialog, save the reading point, share text, go back a page
 * and toggle the system UI. Book state is read from and written to static fields of EpubBook,
 * which all fragments share.
 */
package com.veltaren.epub.scrolling;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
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

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.veltaren.ImageViewerActivity;
import com.veltaren.R;
import com.veltaren.controls.CustomizedWebView;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

import unnamed.AppConfig;
import unnamed.EpubBook;
import unnamed.HighlightEntry;
import unnamed.PagerTouchListener;
import unnamed.ReaderTheme;
import unnamed.TaskFactory;
import unnamed.ToastManager;

public class EpubScrollingContentFragment extends Fragment {


    /**
     * Set in onCreateView from getActivity(). Most code here and in the bridge reaches book data,
     * the database, prefs and the pager through it, so onCreateView must run first.
     */
    public EpubScrollingActivity activity;


    public CustomizedWebView webView;

    public ToastManager toastHelper;

    /**
     * Throttle flag for the scroll callback. It stays false for 300 ms after each
     * hideContextMenu() call.
     */
    public boolean hideMenuEnabled = true;



    /**
     * Title and position go into the arguments bundle so they survive recreation by the state
     * pager adapter. The pager is stored as a Serializable and read back in initialWebView for the
     * touch listener.
     */
    public static Fragment newInstance(String title, int position, DummyViewPager viewPager) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("position", position);
        bundle.putSerializable("viewpager", viewPager);

        EpubScrollingContentFragment contentFragment = new EpubScrollingContentFragment();
        contentFragment.setArguments(bundle);
        return contentFragment;

    }


    /**
     * Takes the last path segment of the link as "file#anchor". For example, ".../notes.html#ftn3"
     * gives noteHtmlName "notes.html" and noteTagName "ftn3". Spine pages are checked from index 1
     * on. For each page whose file name matches, the parent of the first element whose name
     * attribute equals the anchor goes to the activity's bottom sheet. A segment with no "#"
     * throws at the split, and the caller in shouldOverrideUrlLoading catches it.
     */
    private void showFootNote(String linkHref){

        String noteLinkId = linkHref.substring(linkHref.lastIndexOf('/') + 1);
        String noteHtmlName = noteLinkId.split("#")[0];
        String noteTagName = noteLinkId.split("#")[1];


        for (int i = 1; i < EpubBook.pages.size(); i++) {

            if (EpubBook.pages.get(i).fileName.equals(noteHtmlName))
            {
                // parse the target file lazily on first use
                if (EpubBook.pages.get(i).document == null) {
                    // The parsed document is kept on the page object, so later footnote lookups in
                    // the same file skip parsing.
                    EpubBook.pages.get(i).document = Jsoup.parse(EpubBook.pages.get(i).html);
                }


                Elements namedElements = EpubBook.pages.get(i).document.getElementsByAttributeValue("name", noteTagName);

                if (namedElements.size() > 0) {

                    // The parent of the named element is sent, so the note shows with its
                    // enclosing markup rather than just the anchor.
                    String note = namedElements.get(0).parent().outerHtml();
                    activity.loadBottomSheetHtml(note);
                }
            }

        }



    }

    /**
     * If reading the argument throws, for example because getArguments() returned null, the
     * pager's current item is used as the position.
     */
    public int getPosition() {

        try {
            return getArguments().getInt("position");
        } catch (Exception exception) {

            return activity.viewPager.getCurrentItem();
        }


    }

    public String getTitle() {
        return getArguments().getString("title");


    }
    /**
     * highlightId is the page-local id sent by the page script. The entry is looked up by book id,
     * the current page's file name and the id as a string. If nothing is found, a problem toast is
     * shown and no dialog opens.
     */
    private void showNoteDialog(int highlightId)
    {

        HighlightEntry highlight = activity.bookDb.getHighlightByKey(
                EpubBook.bookData.EbookId,
                EpubBook.getPageName(getPosition()),
                String.valueOf(highlightId));

        if (highlight == null)
        {
            toastHelper.showToast(R.string.problem_msg);
            return;
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_epub_reader_add_note);
        View ll = dialog.findViewById(R.id.ll_dialog_epub_reader_add_note);
        ll.setBackgroundColor(
                ReaderTheme.toolbarColor);
        View tvHighlightColor = dialog.findViewById(R.id.tv_highlighted_color);
        tvHighlightColor.setBackgroundColor(Color.parseColor(
                highlight.getStyleColor()));
        TextView tvHighlightedText = dialog.findViewById(R.id.tv_highlighted_text);
        tvHighlightedText.setTextColor(ReaderTheme.textColorInt);
        // Only the displayed copy is shortened, to 130 characters; the stored text is unchanged.
        tvHighlightedText.setText(AppConfig.shortenText(highlight.getText(), 130));
        final EditText noteEditText = dialog.findViewById(R.id.tv_note);
        noteEditText.setTextColor(ReaderTheme.textColorInt);
        if (!highlight.getNote().equals(""))
            noteEditText.setText(highlight.getNote());

        Button btnSave = dialog.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(view -> {

            // Notes longer than 500 characters after trimming are refused with a toast, and the
            // dialog stays open.
            if (noteEditText.getText().toString().trim().length() > 500) {
                toastHelper.showToast("متن یادداشت طولانی‌تر از حد مجاز است.", Toast.LENGTH_SHORT);
                return;
            }

            // The trimmed text, the same value that passed the length check, is stored. Then
            // HighlightEntry.upload is called and the dialog closes.
            activity.bookDb.updateHighlightNote(
                    highlight.getId(),
                    noteEditText.getText().toString().trim(),
                    highlight.getBookIndex(),
                    highlight.getHashFileName());
            HighlightEntry.upload(activity.context);

            dialog.dismiss();


        });

        Button btnCancelDialog = dialog.findViewById(R.id.btn_cancel);
        btnCancelDialog.setOnClickListener(view -> dialog.dismiss());

        // In theme modes 4 and 5 the color swatch gets alpha 153 of 255, about 60%, and the hint
        // and cancel text turn gray.
        if (ReaderTheme.mode == 5 || ReaderTheme.mode == 4) {
            tvHighlightColor.getBackground().setAlpha(153);
            noteEditText.setHintTextColor(ContextCompat.getColor(activity, R.color.gray));
            btnCancelDialog.setTextColor(ContextCompat.getColor(activity, R.color.gray));
        }

        // The soft keyboard opens with the dialog, and the note field takes focus after show().
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        noteEditText.requestFocus();
    }

    public class ReaderJsBridge {
        public Context context;

        public ReaderJsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void HighlightAdded(String newHighlightId, String highlightStart, String highlightEnd, String highlightStyle, String highlightText, String startElementId, String keptHighlightIds) {
            if (startElementId.equals("") || startElementId.equals("0")) {
                toastHelper.showToast("خطا در ثبت علامت");
                return;
            }


            if (highlightText.length() > 600) {
                toastHelper.showToast(R.string.long_text_error_message, Toast.LENGTH_SHORT);
                return;
            }

            String fileName = EpubBook.getPageName(getPosition());
            if (fileName.equals("")) {
                toastHelper.showToast("خطا در ثبت علامت");
                return;
            }

            final HighlightEntry highlight = new HighlightEntry();
            highlight.setId(Integer.parseInt(newHighlightId));
            highlight.setStart(Integer.parseInt(highlightStart));
            highlight.setEnd(Integer.parseInt(highlightEnd));
            highlight.setStyle(HighlightEntry.styleIndex(highlightStyle));
            highlight.setText(highlightText);

            highlight.setNote("");
            highlight.setDateAdded(AppConfig.getCurrentDateTime());
            // The extra id is the start element id lower-cased with every "k" removed, so "K42"
            // becomes "42".
            highlight.setExtraId(startElementId.toLowerCase().replace("k", ""));
            highlight.setHashFileName(fileName);
            highlight.setBookIndex(activity.bookData.EbookId);
            highlight.setSyncState(0);
            highlight.setStatus(2);
            activity.bookDb.insertHighlight(highlight);

            // keptHighlightIds is comma-separated and may end in a comma, so "3,7," becomes "3,7"
            // before markHighlightsDeletedExcept runs for this book and page. An empty string
            // skips this step entirely.
            if (!keptHighlightIds.equals("")) {

                if (keptHighlightIds.endsWith(","))
                    keptHighlightIds = keptHighlightIds.substring(0,keptHighlightIds.length()-1);
                activity.bookDb.markHighlightsDeletedExcept(
                        keptHighlightIds,
                        activity.bookData.EbookId,
                        EpubBook.getPageName(getPosition()));
            }

            HighlightEntry.upload(activity.context);


        }

        @JavascriptInterface
        public void HighlightRemoved(String extraId) {


            // Marks the highlight with this page-local id on the current page with status 1, then
            // calls upload.
            activity.bookDb.updateHighlightStatus(
                    Integer.parseInt(extraId),
                    1,
                    activity.bookData.EbookId,
                    EpubBook.getPageName(getPosition()));



            HighlightEntry.upload(activity.context);
        }

        @JavascriptInterface
        public void SetLastReadPoint(String visibleElementId) {


            // The work runs in a background task. Any exception, including a bad element id, is
            // logged and not rethrown, and the task always returns true.
            TaskFactory.BackgroundTask bkTask = new TaskFactory.BackgroundTask();
            bkTask.inBackground(() -> {


                try {


                    int currentSpineIndex = activity.viewPager.getCurrentItem();
                    // elements of all spine items before the current one
                    int elementsBefore = 1;
                    for (int i = 1; i < currentSpineIndex; i++) {

                        elementsBefore += EpubBook.pages.get(i).elementCount;
                    }

                    int elementInPage = Integer.parseInt(visibleElementId.replace("k",""));
                    int elementInBook = elementsBefore + elementInPage;



                    activity.readingProgressBar.setProgress(elementInBook);
                    int prefBookId = activity.bookData.EbookId;
                    // Four values are saved under keys suffixed with the book id: the element
                    // index within the page, the page file name, the book's total element count
                    // and the element index within the book. Each apply() writes asynchronously.
                    activity.prefs.edit()
                            .putInt("LastReadElement-" + prefBookId, elementInPage).apply();

                    activity.prefs.edit().putString("LastReadHtmlFile-" + prefBookId,
                            EpubBook.pages.get(currentSpineIndex).fileName).apply();
                    activity.prefs.edit().putInt("TotalElementsCount-" + prefBookId, EpubBook.totalElementCount).apply();
                    activity.prefs.edit().putInt("CurrentElementIndexOfTotal-" + prefBookId, elementInBook).apply();

                } catch (Exception e) {
                    AppConfig.logError(activity, "SetLastReadPoint", e);
                }
                return true;
            }).onFinished(aBoolean -> {}
            ).build().execute();


        }

        @JavascriptInterface
        public void MakeToast(String msgCode, String msg) {
            // Message code "1" shows the long-text resource message; any other code shows msg as
            // given.
            if (msgCode.equals("1"))
                toastHelper.showToast(R.string.long_text_error_message, Toast.LENGTH_SHORT);
            else
                toastHelper.showToast(msg);
        }

        @JavascriptInterface
        public void GoPreviousPage() {


            // called on the bridge's thread: the pager changes on the UI thread
            activity.runOnUiThread(() -> {
            int currentPosition = activity.viewPager.getCurrentItem();
            // On the first page, position 0, nothing happens.
            if ( currentPosition > 0)
            {
                activity.viewPager.setCurrentItem(currentPosition - 1, true);
            }
            });
        }

        @JavascriptInterface
        public void ShowLargeImage(String fileName) {
            // Ignored while the activity's pageIdle flag is false, as are taps and link clicks.
            if (!activity.pageIdle) {

                return;
            }


            // fileName is resolved under the book cache path. The image viewer opens with that
            // path as "image-url" only when the file exists; otherwise nothing happens.
            File localPicture = new File(activity.bookCachePath + "/" + fileName);
            if (localPicture.exists()) {
                Intent intent = new Intent(activity, ImageViewerActivity.class);
                intent.putExtra("image-url", localPicture.getPath());
                startActivity(intent);
            }
        }


        @JavascriptInterface
        public void TapEvent() {
            if (!activity.pageIdle) {

                return;
            }


            // Work is posted to the main looper because bridge calls arrive off the UI thread.
            Handler mainHandler = new Handler(context.getMainLooper());
            Runnable myRunnable = () -> {


                // In action mode taps do nothing. Otherwise a tap hides the system UI when it is
                // visible, or calls lockUiToggle when it is not.
                if (!activity.inActionMode) {

                    if (activity.systemUiVisible) {
                        activity.hideSystemUi();
                    } else {

                        activity.lockUiToggle();
                    }
                }
            };
            mainHandler.post(myRunnable);
        }

        @JavascriptInterface
        public void SendError(String errorText) {
        }

        @JavascriptInterface
        public void AddNote(String extraId) {

            // called on the bridge's thread: the dialog is made on the UI thread
            activity.runOnUiThread(() -> showNoteDialog(Integer.parseInt(extraId)));

        }

        @JavascriptInterface
        public void ShareSelectedText(String selectedText) {

            try
            {
                // Selections over 600 characters are refused. The shared text is the selection, a
                // newline and a book link built from the ebook id. Any exception shows a problem
                // toast instead of the chooser.
                if (selectedText.length() > 600)
                {
                    toastHelper.showToast("متن انتخاب شده طولانی‌تر از حد مجاز است.", Toast.LENGTH_SHORT);
                    return;
                }
                final String bookLink = "https://books.example/go/b"+EpubBook.bookData.EbookId;
                String shareBody = AppConfig.shortenText(selectedText,600) + "\n" +
                        bookLink;

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
            }
            catch (Exception exc)
            {
                toastHelper.showToast(R.string.problem_msg, Toast.LENGTH_SHORT);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initialWebView(View view) {
        webView = view.findViewById(R.id.webView);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webView.setBackgroundColor(Color.parseColor(
                ReaderTheme.bgColor));

        // Page scripts reach the bridge under the name "Android".
        webView.addJavascriptInterface(new ReaderJsBridge(getActivity()), "Android");
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {

                    if (activity.pageIdle) {
                        // links ending in "none" point to parts missing from a sample book
                        if (url.endsWith("none") && EpubBook.bookData.IsBookSample.equals("true")) {
                            toastHelper.showToast("در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می‌شود. جهت مطالعه این قسمت از کتاب، لطفا نسخه کامل را خریداری کنید.");
                        } else if (url.toLowerCase().contains("_toc")) {
                            if (activity.hasSpineFile(url)) {
                                webView.setVisibility(View.GONE);
                                activity.goToTocHref(url);
                            } else
                                toastHelper.showToast("در نسخه نمونه تنها بخش مختصری از کتاب نمایش داده می‌شود. جهت مطالعه این قسمت از کتاب، لطفا نسخه کامل را خریداری کنید.");
                        } else if (url.toLowerCase().contains("_ftn")) {
                            showFootNote(url);
                        }
                    }

                } catch (Exception e) {
                }
                return true;
            }
        });



        // On every scroll, the system UI is hidden if the toggle is locked and the UI is showing,
        // and an expanded bottom sheet is set to hidden.
        webView.setOnScrollChangedCallback((l,t)->{


            if (activity.uiToggleLocked && activity.systemUiVisible)
                activity.hideSystemUi();


            if (activity.bottomSheetBehavior != null)
                if (activity.bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    activity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                }


            // hide the context menu at most once per 300 ms while scrolling
            if (hideMenuEnabled )
            {

                hideMenuEnabled = false;
                activity.runScriptOnCurrentPage("hideContextMenu();");
                // The flag is re-enabled after 300 ms on the current thread's looper, so
                // hideContextMenu() runs at most about once per 300 ms while scrolling.
                new Handler().postDelayed(() -> hideMenuEnabled = true, 300);

            }


        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                return super.onConsoleMessage(cm);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {


                // Script alerts are confirmed at once and never shown.
                result.confirm();
                return true;
            }



        });

        int position = getPosition();
        EpubBook.prepareDocument(position, getContext());
        String scrollToElementScript= "",highlightsScript="";
        // Pages before the current one, for example page 4 when the current item is 5, get
        // "#EndOfDocument" at the end of their base URL.
        String endAnchor = EpubBook.currentPageIndex  > getPosition() ? "#EndOfDocument" : "";
        // A pending jump applies only to the page at its stored position. The script calls
        // doScrolling after 700 ms, and both fields reset to -1 so the jump happens once.
        if (EpubBook.goToElementIndex != -1 && EpubBook.goToElementPosition == getPosition()) {
            scrollToElementScript = "setTimeout(function(){doScrolling(" + EpubBook.goToElementIndex + ");},700);";
            EpubBook.goToElementIndex = -1;
            EpubBook.goToElementPosition = -1;
        }
        String highlightQuery = HighlightEntry.buildQuery(activity.bookDb
                .getHighlightsForBookAndFile(
                        activity.bookData.EbookId,
                        EpubBook.getPageName(position)));

        // serializedBookHighlights is set only when the saved-highlight query is non-empty.
        if (!highlightQuery.equals(""))
            highlightsScript = "serializedBookHighlights = \"" + highlightQuery + "\";";

        String pageBody = EpubBook.getPageBody(position);


        // Fills three template placeholders. [ThemeCssFile] becomes a link to the theme stylesheet
        // in assets, and [EpubSettings] becomes the padded style. [BodyContents] becomes the page
        // body followed by one script tag holding the scroll and highlight scripts.
        String loadedHtmlString = EpubBook.scrollingTemplate.replace("[ThemeCssFile]","<link href=\"file:///android_asset/html/css/reader/themes/" + ReaderTheme.cssFile
                        + "\" type=\"text/css\" rel=\"Stylesheet\" />")
                .replace("[EpubSettings]", ReaderTheme.buildStyleWithPadding())
                .replace("[BodyContents]", pageBody +
                        "<script type=\"text/javascript\">" + scrollToElementScript +

                        highlightsScript + "</script>");

        // The base URL points into the local-file content provider under the book directory, so
        // relative resource paths in the page resolve against the book's files.
        webView.loadDataWithBaseURL("content://com.veltaren.android.localfile/" + EpubBook.bookDirectory + "/" + endAnchor,
                loadedHtmlString,
                "text/html",
                "UTF-8",
                "");

        // The listener gets the pager that newInstance put in the arguments.
        webView.setOnTouchListener(new PagerTouchListener((DummyViewPager)getArguments().getSerializable("viewpager")));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.epub_reader_fragment, container, false);

        // container is cast to DummyViewPager, so this fragment must be hosted directly in one.
        // Its current item is recorded for the end-anchor choice in initialWebView.
        EpubBook.currentPageIndex = ((DummyViewPager)container).getCurrentItem();
        activity = (EpubScrollingActivity) getActivity();
        toastHelper = new ToastManager(activity);
        LinearLayout ll = rootView.findViewById(R.id.ll_epub_reader_fragment);
        ll.setBackgroundColor(Color.parseColor(
                ReaderTheme.bgColor));
        initialWebView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("EpubScrollingFragment",this + " ondestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("EpubScrollingFragment",this + " onPause " + getUserVisibleHint());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("EpubScrollingFragment",this + " onResume " + getUserVisibleHint());
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("EpubScrollingFragment","onstart " + getUserVisibleHint()  );
    }
}
