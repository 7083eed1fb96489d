/*
 * Shows one server web page inside a WebView and turns the page's requests into app actions:
 * adding a book to the library, opening a book, playing an audiobook sample, paying with credit or
 * online, and signing in. onCreateView wires the views, the toolbar and the WebView in that order,
 * because each later step uses the activity reference that initViews stores.
 * MainFragmentWebViewClient and the JavaScript bridge WebAppInterface call back into this fragment
 * and share its mutable fields: url, the coupon code and the reload flags. Server calls go through
 * Ion and share one pattern: show progress, post form parameters, dismiss progress, check the JSON
 * result, then usually jump to the library tab. The flags reloadPending, signInRequested and
 * mfuRedirectPending postpone a reload until the fragment is visible again, in onResume or
 * onHiddenChanged.
 */
package com.veltaren.main.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaren.R;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.controls.CustomizedWebView;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.main.MainActivity;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.BaseFragment;
import unnamed.BookRecord;
import unnamed.DialogHelper;
import unnamed.MyLibraryFragment;
import unnamed.UserSession;

public class MainFragment extends BaseFragment {
    /**
     * Inflated layout; setToolbarTitle looks up the title view here, so it must be set before any
     * title is set.
     */
    public View rootView;
    /**
     * Address of the current page; reloadPage loads it, and the book actions read its "book" query
     * parameter, so replacing it changes which book those actions target.
     */
    public String url;
    public CustomizedWebView webView;
    public MainActivity activity;
    public View progressBarLayout;
    public View networkProblemLayout;
    /**
     * Set when a sign-in page was shown instead of the real page; once the user is logged in, the
     * next resume or unhide clears it and reloads url.
     */
    public boolean signInRequested = false;
    /**
     * Asks for a reload the next time the fragment becomes visible rather than right away.
     */
    public boolean reloadPending = false;
    /**
     * Set when the MFU status was 1 at creation; once the status reads 0, the page is reloaded
     * with a refreshed MFU parameter.
     */
    public boolean mfuRedirectPending = false;
    /**
     * Throttle flag for the WebView client; it is false for 200 ms after each intercepted
     * navigation.
     */
    public boolean urlLoadAllowed = true;
    /**
     * Coupon received from the page through SendDiscountCouponCode; both payment paths send it
     * once and then reset it to empty.
     */
    public String discountCouponCode = "";

    /**
     * Must run before the other setup methods because it stores the activity reference they use;
     * it also expects arguments holding a "url" string.
     */
    public final void initViews(View view) {
        activity = (MainActivity) getActivity();
        progressBarLayout = view.findViewById(R.id.llProgressBarSpenner);
        networkProblemLayout = view.findViewById(R.id.llNetworkProblemMsg);
        // Retry button: hides the network error panel, then tries the page again, and reloadPage
        // shows the panel again if there is still no network.
        view.findViewById(R.id.btn_refresh_page).setOnClickListener(v -> {
            networkProblemLayout.setVisibility(View.GONE);
            reloadPage();
        });
        view.findViewById(R.id.btn_go_to_mylibrary).setOnClickListener(v -> goToMyLibrary());

        url = getArguments().getString("url");
    }

    /**
     * Static entry points like this one let MainFragmentWebViewClient start an action on a given
     * fragment instance.
     */
    public static void addBookToLibrary(MainFragment fragment, String bookId) {
        fragment.requestAddToLibrary(bookId);
    }

    /**
     * Posts a purchase request for bookId; with no network it only shows a toast and sends
     * nothing.
     */
    public final void requestAddToLibrary(String bookId) {
        if (!AppConfig.isNetworkAvailable(activity)) {
            activity.toastManager.showToast(getResources().getString(R.string.network_problem_msg));
            return;
        }

        activity.showProgress();

        Ion.with(activity).load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createPurchaseParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, bookId)).asJsonObject()
                .setCallback((t, response) -> {
                    JsonObject returnedJsonObject = response;
                    try {
                        activity.dismissProgress();
                        // A thrown error or a null body ends the callback silently, with the
                        // progress already dismissed.
                        if (null == t && null != returnedJsonObject) {

                            String responseText = returnedJsonObject.toString();

                            if (responseText.equals("[]") ||
                                    responseText.equals("{\"result\":\"notfound\"}")) {
                                activity.toastManager.showToast(getResources().getString(R.string.problem_msg));
                            } else if (responseText.equals("{\"result\":\"alreadyadded\"}")) {
                                activity.toastManager.showToast("قبلا به کتابخانه اضافه شده است");
                            } else {
                                // The book is written to the local database only when the library
                                // has been synced; otherwise the toast is shown and the library
                                // tab loads it later.
                                if (!activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false))
                                    activity.toastManager.showToast("به کتابخانه افزوده شد");
                                else {
                                    activity.bookDatabase.saveBookWithChapters(returnedJsonObject, UserSession.email, UserSession.profileId, activity.preferences);
                                    activity.toastManager.showToast("به کتابخانه افزوده شد");
                                }

                                // Every result other than empty, notfound or alreadyadded counts
                                // as success and moves the user to the library.
                                goToMyLibrary();
                            }
                        }
                    } catch (Exception e) {
                    }
                });
    }

    /**
     * Switches to the library tab and asks that tab to reload.
     */
    public void goToMyLibrary() {
        // If another tab is active, this page is reloaded first and the library tab is selected by
        // clicking its bottom navigation item, as a user tap would.
        if (!activity.currentTab.equals("tab_mylibrary")) {
            reloadPage();
            activity.binding.bottomNavigation.findViewById(R.id.main_bottom_nav_tab_mylibrary).performClick();
        }

        // Raised even when the library tab is already current, so its fragment refreshes its
        // contents.
        MyLibraryFragment.needsReload = true;
        activity.popTabToRoot("tab_mylibrary", true);
    }

    /**
     * The "title" argument decides the layout: the value "home" gives the logo toolbar; any other
     * value is shown as the title text with optional back and refresh buttons.
     */
    public final void setupToolbarButtons(View rootView) {
        String title = getArguments().getString("title");
        if (title.equals("home")) {
            rootView.findViewById(R.id.toolbar_logo).setVisibility(View.VISIBLE);
            // Help and share buttons appear only while the MFU status is 0.
            if (AppConfig.getMfuStatus(activity) == 0) {
                ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.btn_help_support);
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setOnClickListener(v -> {
                    String helpUrl = "https://www.bookshop.example/page/help?f=android-app";
                    // A logged-in user opens help through the token sign-in page, with the help
                    // address passed as "ret", so the browser session is signed in too.
                    if (UserSession.isLoggedIn) {
                        String url = "https://www.bookshop.example/page/signinwithtoken";
                        url = AppConfig.addQueryParameter(url, "token", UserSession.token);
                        url = AppConfig.addQueryParameter(url, "ret", "https://www.bookshop.example/page/help?f=android-app&t=" + UserSession.token);
                        helpUrl = url;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)));
                });
                ImageButton shareButton = (ImageButton) rootView.findViewById(R.id.btn_share);
                shareButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(v ->
                {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "من خوانا را روی موبایلم نصب کردم. اپلیکیشن خوانا امکان دسترسی به هزاران کتاب، رمان و مجله را از طریق موبایل و تبلت برای شما فراهم می\u200cکند. شما با استفاده از اپلیکیشن خوانا همیشه و همه جا به کتابخانه خود دسترسی دارید و می توانید به سادگی از هر فرصتی برای مطالعه استفاده کنید. در خوانا برای همه سلیقه\u200cها از داستان و رمان تا روانشناسی و علمی و... کتاب\u200cهایی پیدا می\u200cشود.\n" + "دانلود رایگان:" + "\nhttps://bookshop.example/go/37");
                    startActivity(Intent.createChooser(intent, "معرفی خوانا به دوستان"));
                });
            }
        } else {
            setToolbarTitle(title);
            // The back button appears only when the creator passed "can-show-toolbar-back-button"
            // as true.
            if (getArguments().getBoolean("can-show-toolbar-back-button")) {
                ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.btn_back);
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setOnClickListener(v -> activity.onBackPressed());
            }

            // Only the fragment tagged "account" gets a refresh button.
            if (getArguments().getString("tag").equals("account")) {
                ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.btn_refresh);
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setOnClickListener(v -> reloadPage());
            }
        }
    }

    public static void readBookFor(MainFragment fragment, int bookId) {
        fragment.openBook(bookId);
    }

    /**
     * Reads a book. A synced library that already holds the book is used offline: the book's
     * last-read value is set from getLatestLastReadValue, and the user is sent to the library.
     */
    public final void openBook(int bookId) {
        if (activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false) && activity.bookDatabase.getBookById(bookId) != null) {

            activity.bookDatabase.bumpLastReadDate(bookId,
                    activity.bookDatabase.getLatestLastReadValue());

            //GO TO MY LIBRARY PAGE
            goToMyLibrary();
            return;
        }

        // For any other case the book details must come from the server, so network is required.
        if (!AppConfig.isNetworkAvailable(activity)) {
            activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
            return;
        }


        activity.showProgress();
        Ion.with(activity).load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createGbiParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, bookId + "", true)).asJsonObject()
                .setCallback((t, response) -> {
                    JsonObject returnedJsonObject = response;
                    try {
                        activity.dismissProgress();
                        if (null == t && null != returnedJsonObject) {
                            String responseText = returnedJsonObject.toString();
                            if (responseText.equals("[]") ||
                                    responseText.equals("{\"result\":\"notfound\"}")) {
                                activity.toastManager.showToast(getResources().getString(R.string.problem_msg), Toast.LENGTH_LONG);
                                return;
                            }

                            //SAVE TO LOCAL LIBRARY
                            if (activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false) && activity.bookDatabase.getBookById(bookId) == null) {
                                activity.bookDatabase.saveBookWithChapters(returnedJsonObject, UserSession.email, UserSession.profileId, activity.preferences);
                            }

                            //GO TO MY LIBRARY PAGE
                            goToMyLibrary();

                        }
                    } catch (Exception e) {
                    }
                });
    }

    public static void payWithCreditFor(MainFragment fragment, String bookId) {
        fragment.confirmCreditPurchase(bookId);
    }

    public static void playAudioBookSampleFor(MainFragment fragment, String bookId) {
        fragment.requestAudioBookSample(bookId);
    }

    /**
     * Fetches the book's details (the last argument is false here, true in openBook) and starts
     * the audiobook player in sample mode.
     */
    public final void requestAudioBookSample(String bookId) {
        if (!AppConfig.isNetworkAvailable(activity)) {
            activity.toastManager.showToast(R.string.network_problem_msg, Toast.LENGTH_LONG);
            return;
        }

        activity.showProgress();
        Ion.with(activity).load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createGbiParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, bookId, false)).asJsonObject()
                .setCallback((t, response) -> {
                    JsonObject returnedJsonObject = response;
                    try {
                        activity.dismissProgress();
                        if (null == t && null != returnedJsonObject) {
                            String responseText = returnedJsonObject.toString();
                            if (responseText.equals("[]") ||
                                    responseText.equals("{\"result\":\"notfound\"}")) {
                                activity.toastManager.showToast(getResources().getString(R.string.problem_msg), Toast.LENGTH_LONG);
                                return;
                            }

                            // Closes the activity's fixed audiobook panel before the player
                            // starts.
                            activity.btnHideFixedAudioBookLayout(null);

                            BookRecord bookRecord = BookRecord.parseFromServer(returnedJsonObject, UserSession.email, UserSession.profileId);
                            BookData bookData = bookRecord.toBookData(activity);
                            // The chapter list comes from the response's "ab" array; when it is
                            // missing, the exception is caught below and the problem toast is
                            // shown.
                            bookData.audioBooksTableOfContents = AudioBooksTableOfContent.getFromJsonArray(returnedJsonObject.get("ab").getAsJsonArray(), bookRecord.getBookId());
                            bookData.IsBookSample = "true";

                            Intent intent = new Intent(activity, AudioBook2Activity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("audioBook_tableOfContents", bookData);
                            bundle.putString("tokenId", UserSession.token);

                            // The action string tells AudioBook2Activity that it is playing a
                            // sample rather than an owned book.
                            intent.setAction("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FOR_PLAYING_AUDIO_BOOK_SAMPLE");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        activity.toastManager.showToast(activity.getString(R.string.problem_msg), Toast.LENGTH_LONG);
                    }
                });
    }

    /**
     * Asks for confirmation first; the purchase request is sent only if the user picks the
     * positive button.
     */
    public final void confirmCreditPurchase(String bookId) {
        DialogHelper.showDialog(activity, "",
                "آیا برای پرداخت مطمئن هستید؟",
                "بله",
                (dialog, which) -> {

                    if (!AppConfig.isNetworkAvailable(activity)) {
                        activity.toastManager.showToast(getResources().getString(R.string.network_problem_msg));
                        return;
                    }

                    activity.showProgress();
                    Ion.with(activity).load(ApiUrls.getBaseUrl())
                            .setBodyParameters(ApiUrls.createPwcaatlParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, bookId, discountCouponCode)).asJsonObject()
                            .setCallback((t, response) -> {
                                JsonObject returnedJsonObject = response;
                                // The coupon is cleared as soon as any response or error arrives,
                                // so a coupon is never sent twice.
                                discountCouponCode = "";
                                activity.dismissProgress();
                                if (null == t && null != returnedJsonObject) {
                                    try {
                                        String responseText = returnedJsonObject.toString();
                                        if (responseText.equals("[]") ||
                                                responseText.equals("{\"result\":\"notfound\"}")) {
                                            activity.toastManager.showToast(getResources().getString(R.string.problem_msg));
                                        } else if (responseText.equals("{\"result\":\"alreadyadded\"}")) {
                                            activity.toastManager.showToast(getResources().getString(R.string.already_added_to_library));
                                        } else {
                                            // On success the book is saved locally only for a
                                            // synced library; both branches then leave this page
                                            // and open the library.
                                            if (activity.preferences.getBoolean(AppConfig.prefLibrarySynced, false)) {
                                                activity.bookDatabase.saveBookWithChapters(returnedJsonObject, UserSession.email, UserSession.profileId, activity.preferences);
                                                activity.toastManager.showToast(getResources().getString(R.string.successful_payment));
                                            } else {
                                                Toast.makeText(activity, "خرید با موفقیت انجام شد", Toast.LENGTH_SHORT).show();
                                                activity.toastManager.showToast(getResources().getString(R.string.successful_payment));
                                            }

                                            // Removes this page from the back stack before
                                            // switching tabs, so Back does not return to the
                                            // payment page.
                                            activity.popBackStack();
                                            goToMyLibrary();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            });
                }, "خیر", null, null);
    }


    /**
     * Called both from the toolbar setup and from page JavaScript; the latter goes through
     * runOnUiThread because view changes need the UI thread.
     */
    public void setToolbarTitle(String title) {
        TextView toolbarTitle = (TextView) rootView.findViewById(R.id.toolbar_title);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(title);

    }

    public static void startOnlinePaymentFor(MainFragment fragment, String url) {
        fragment.startOnlinePayment(url);
    }

    /**
     * Builds the app's online payment start URL and opens it in an external app through
     * ACTION_VIEW.
     */
    public final void startOnlinePayment(String url) {
        String bankParameterValue = "";

        // The bank is chosen by the suffix of the clicked link; a suffix matching none of the five
        // checks falls back to the same value as the fourth check.
        if (url.endsWith("pasargadonlinepayment")) {
            bankParameterValue = "pasargad";
        } else if (url.endsWith("parsianonlinepayment")) {
            bankParameterValue = "parsian";
        } else if (url.endsWith("mellatonlinepayment")) {
            bankParameterValue = "mellat";
        } else if (url.endsWith("samanonlinepayment")) {
            bankParameterValue = "saman";
        } else if (url.endsWith("asanonlinepayment")) {
            bankParameterValue = "asan";
        } else {
            bankParameterValue = "saman";
        }

        String startOnlinePaymentUrl = AppConfig.baseUrl + "/android-onlinepayment";
        startOnlinePaymentUrl = AppConfig.addQueryParameter(startOnlinePaymentUrl, "act", "start");
        startOnlinePaymentUrl = AppConfig.addQueryParameter(startOnlinePaymentUrl, "t", UserSession.token);
        startOnlinePaymentUrl = AppConfig.addQueryParameter(startOnlinePaymentUrl, "bank", bankParameterValue);

        // The coupon parameter is added only when the page supplied a coupon.
        if (!discountCouponCode.equals("")) {
            startOnlinePaymentUrl = AppConfig.addQueryParameter(startOnlinePaymentUrl, "discountCouponCode", discountCouponCode);
        }


        discountCouponCode = "";

        // The book id comes from the page that is currently loaded, not from the payment link
        String bookId = Uri.parse(this.url).getQueryParameter("book");
        startOnlinePaymentUrl = AppConfig.addQueryParameter(startOnlinePaymentUrl, "book", bookId);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(startOnlinePaymentUrl)));
    }

    /**
     * Starts loading url. The WebView stays hidden until the chrome client reports progress above
     * 10, and any failure goes to the error log instead of crashing.
     */
    public void reloadPage() {
        try {
            webView.setVisibility(View.GONE);

            if (AppConfig.isNetworkAvailable(activity)) {

                //NEED SIGN IN?
                if (getArguments().getBoolean("signin-needed") && !UserSession.isLoggedIn) {
                    signInRequested = true;
                    webView.loadUrl("file:///android_asset/html/signinsignup.htm");
                } else {
                    progressBarLayout.setVisibility(View.VISIBLE);
                    // Only pages on the app's own host get the session token as "t", so the token
                    // is never added to other hosts' addresses.
                    if (isAppPage(url)) {
                        webView.loadUrl(AppConfig.addQueryParameter(url, "t", UserSession.token));
                    } else {
                        webView.loadUrl(url);
                    }
                }
            } else {
                networkProblemLayout.setVisibility(View.VISIBLE);
            }

        } catch (Exception ex) {
            AppConfig.logError(getContext(), "MainFragment:lp12", ex);
        }
    }

    /**
     * Compares hosts case-insensitively; an address with no host, such as a file URL, is never an
     * app page.
     */
    private static boolean isAppPage(String pageUrl) {
        String host = Uri.parse(pageUrl).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(AppConfig.baseUrl).getHost());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        initViews(rootView);
        setupToolbarButtons(rootView);
        initialWebView(rootView);

        // When the activity was launched with a URL, the first load waits for the fragment's first
        // resume, and the launch flag is consumed so only one fragment does this.
        if (activity.launchedWithUrl) {
            activity.launchedWithUrl = false;

            reloadPending = true;
        } else {
            // MFU status 1 still loads the page now but marks it for one reload later; status 0
            // refreshes an address already carrying "mfus=1" before the first load.
            if (AppConfig.getMfuStatus(activity) == 1) {
                mfuRedirectPending = true;
            } else if (AppConfig.getMfuStatus(activity) == 0) {
                if (url.contains("mfus=1"))
                    url = AppConfig.refreshMfuParam(url);
            }

            reloadPage();

        }

        return rootView;
    }


    /**
     * Runs when the fragment is shown again after a tab switch; it does the same work as onResume,
     * which is not called on show and hide.
     */
    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);

        if (!isHidden) {
            if (mfuRedirectPending) {
                if (AppConfig.getMfuStatus(activity) == 0) {
                    // Clearing all three flags before reloading keeps the check below from loading
                    // the page a second time.
                    mfuRedirectPending = false;
                    reloadPending = false;
                    signInRequested = false;

                    url = AppConfig.refreshMfuParam(url);
                    reloadPage();
                }
            }

            // Reloads for a postponed request, or when a sign-in page was shown and the user has
            // since logged in.
            if (reloadPending || (signInRequested && UserSession.isLoggedIn)) {
                reloadPending = false;
                signInRequested = false;
                reloadPage();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hidden fragments skip the work; onHiddenChanged runs it when they are shown.
        if (!isHidden()) {
            if (mfuRedirectPending) {
                if (AppConfig.getMfuStatus(activity) == 0) {
                    mfuRedirectPending = false;
                    reloadPending = false;
                    signInRequested = false;

                    url = AppConfig.refreshMfuParam(url);
                    reloadPage();
                }
            }

            if (reloadPending || (signInRequested && UserSession.isLoggedIn)) {
                reloadPending = false;
                signInRequested = false;
                reloadPage();
            }
        }
    }

    /**
     * Sets up JavaScript, file access and zoom, exposes WebAppInterface to page scripts as
     * "Android", and attaches the client that intercepts navigations.
     */
    public void initialWebView(View fragmentView) {
        webView = (CustomizedWebView) (fragmentView.findViewById(R.id.webView));
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.color.backgroundActivity);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(false);
        webView.addJavascriptInterface(new WebAppInterface(activity), "Android");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress above 10 counts as loaded enough to show; since the check only acts
                // while the WebView is GONE, it toggles once per reloadPage.
                if (progress > 10) {
                    if (webView.getVisibility() == View.GONE) {
                        fragmentView.findViewById(R.id.llProgressBarSpenner).setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                    }

                }
            }
        });

        webView.setWebViewClient(new MainFragmentWebViewClient(this));
    }

    /**
     * Methods the page's JavaScript calls as Android.<name>; they run off the UI thread, so any
     * view work has to be posted to it.
     */
    public class WebAppInterface {
        public Context context;

        public WebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void SetTitle(final String pageTitle) {
            activity.runOnUiThread(() -> setToolbarTitle(pageTitle));
        }

        @JavascriptInterface
        public void SendBookTitle(final String bookTitle) {
        }

        @JavascriptInterface
        public void SendDiscountCouponCode(final String couponCode) {
            // Stores the coupon for the next payment; a later call replaces the earlier code.
            discountCouponCode = couponCode;
        }

        @JavascriptInterface
        public void MakeToast(String toastMessage) {
            activity.toastManager.showToast(toastMessage, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void MakeToastLong(String toastMessage) {
            activity.toastManager.showToast(toastMessage, Toast.LENGTH_LONG);
        }

        @JavascriptInterface
        public void Finish() {
            activity.onBackPressed();
        }

        @JavascriptInterface
        public void SignOut() {
            activity.confirmLogout();
        }

        @JavascriptInterface
        public void SetMfuStatus(String mfuStatus) {
            // Empty strings are ignored, so the page cannot clear the stored MFU status.
            if (!mfuStatus.isEmpty()) {
                AppConfig.setMfuStatus(activity, mfuStatus);
            }
        }
    }

}
