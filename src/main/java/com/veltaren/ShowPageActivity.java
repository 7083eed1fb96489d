/*
 * Shows one web page in a WebView under a toolbar and turns specially marked links in that page
 * into app actions; launch opens it with "url" and "title" extras. onCreate must run initToolbar
 * first, because it sets the layout and reads pageUrl, then initWebView, then loadPage, which adds
 * the session token for the site's own host. shouldOverrideUrlLoading reads the query parameters
 * of each clicked link to open the browser, reload in place, open a fresh instance, close, or
 * store a login. historyDepth and hasNetworkError are shared by that handler, the back key, the
 * retry button and the WebView callbacks.
 */
package com.veltaren;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.veltaren.controls.CustomizedWebView;

import java.net.URLDecoder;
import java.util.Objects;

import unnamed.AppConfig;
import unnamed.UserSession;

public class ShowPageActivity extends AppCompatActivity {

    public CustomizedWebView webView;
    public Context context;
    public Toolbar toolbar;
    /**
     * Address that loadPage loads; it comes from the "url" extra and is replaced by each
     * "openlink" link, so the retry button reloads the latest one.
     */
    public String pageUrl;
    /**
     * Counts in-place "openlink" loads that carried a "back" parameter; each back press spends
     * one, and an "openlink" without "back" resets it to zero.
     */
    public int historyDepth;
    /**
     * Set by onReceivedError and cleared by the retry button; while true, the progress callback
     * keeps the WebView hidden behind the error panel.
     */
    public Boolean hasNetworkError = false;

    public static void launch(String pageTitle, String pageUrl, Context c) {
        Intent showPageIntent = new Intent(c, ShowPageActivity.class);
        showPageIntent.putExtra("url", pageUrl);
        showPageIntent.putExtra("title", pageTitle);
        c.startActivity(showPageIntent);
    }

    /**
     * Builds the sign-in address from baseUrl with HardwareID, DeviceName and OsVersion added, and
     * adds msg only when hasLoginMessage is true; a null hasLoginMessage throws
     * NullPointerException on unboxing.
     */
    public static void openLoginPage(Context c, Boolean hasLoginMessage) {
        String loginUrl = AppConfig.addQueryParameter(AppConfig.baseUrl + "/users?page=signin", "HardwareID", AppConfig.getHardwareId(c));
        loginUrl = AppConfig.addQueryParameter(loginUrl, "DeviceName", AppConfig.getDeviceName());
        loginUrl = AppConfig.addQueryParameter(loginUrl,"OsVersion", String.valueOf(AppConfig.getOsVersion()));
        if (hasLoginMessage) {
            loginUrl = AppConfig.addQueryParameter(loginUrl, "msg", "6");
        }
        launch("ورود | ثبت نام", loginUrl, c);
    }

    /* Reloads the current page of the given activity. */
    public static void reloadPage(ShowPageActivity pageActivity) {
        pageActivity.loadPage();
    }

    private void loadPage() {
        // The session token is added as "t" only when the host matches baseUrl's host, ignoring
        // case; pages on any other host load unchanged.
        webView.loadUrl(isSiteUrl(Uri.parse(pageUrl)) ? AppConfig.addQueryParameter(pageUrl, "t", UserSession.token) : pageUrl);
    }

    private static boolean isSiteUrl(Uri uri) {
        String siteHost = Uri.parse(AppConfig.baseUrl).getHost();
        return siteHost != null && siteHost.equalsIgnoreCase(uri.getHost());
    }

    public void setPageTitle(String title) {
        toolbar.setTitle(title);
    }

    public void btnRetryLoadBookStoreClick(View view) {
        // The flag is cleared before reloading, otherwise onProgressChanged would never show the
        // WebView again.
        hasNetworkError = false;
        findViewById(R.id.rlProgressBarSpenner).setVisibility(View.VISIBLE);
        findViewById(R.id.rlNetworkProblemMsg).setVisibility(View.GONE);
        loadPage();
    }

    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void onBackPressed() {
        // The depth drops even if the WebView cannot go back. Example: after one "openlink" with
        // "back", depth is 1, so the first press goes back and sets it to 0, and the next press
        // closes the activity even though the WebView may still hold older pages.
        if (historyDepth > 0) {
            --historyDepth;
            if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initToolbar();

        initWebView();

        loadPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void initWebView() {

        webView = (CustomizedWebView) findViewById(R.id.webView1);
        // Starts hidden; onProgressChanged shows it once loading passes 10 percent, and until then
        // the spinner stays visible.
        webView.setVisibility(View.GONE);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setBackgroundResource(R.color.backgroundActivity);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Page scripts reach the toast methods of WebAppInterface through the global name
        // "Android".
        webView.addJavascriptInterface(new WebAppInterface(ShowPageActivity.this), "Android");
        webView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {

                // Acts only while the WebView is still hidden, so later progress events do
                // nothing, and the error flag stops it from replacing the network problem panel.
                if (progress > 10 && webView.getVisibility() == View.GONE && !hasNetworkError) {
                    findViewById(R.id.rlProgressBarSpenner).setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Swaps the page and the spinner for the network problem panel; the flag keeps
                // later progress events from showing the page again.
                hasNetworkError = true;

                webView.setVisibility(View.GONE);
                findViewById(R.id.rlProgressBarSpenner).setVisibility(View.GONE);
                findViewById(R.id.rlNetworkProblemMsg).setVisibility(View.VISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Tests run in a fixed order and the first matching parameter wins, so a link with
                // both "openlink" and "openactivity" only reloads in place. Returning true cancels
                // the WebView's own navigation; false lets it load the link itself.
                try {
                    Uri uri = Uri.parse(url);


                    if (uri.getQueryParameter("openbrowser") != null) {
                        // Open in external browser
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);

                        return true;
                    }


                    if (uri.getQueryParameter("openlink") != null) {
                        String pageTitle = uri.getQueryParameter("title");
                        if (pageTitle != null) {
                            setPageTitle(uri.getQueryParameter("title"));
                        }
                        // For site hosts pageUrl holds the token-bearing address, and reloadPage
                        // below loads it through loadPage.
                        pageUrl = isSiteUrl(uri) ? AppConfig.addQueryParameter(url, "t", UserSession.token) : url;


                        if (uri.getQueryParameter("back") != null) {
                            ++historyDepth;
                        } else {
                            historyDepth = 0;
                        }

                        reloadPage(ShowPageActivity.this);

                        return true;
                    }


                    if (uri.getQueryParameter("openactivity") != null) {
                        Intent intent = new Intent(ShowPageActivity.this, ShowPageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // Only the exact text "&openactivity=1" is removed; the flag stays in the
                        // new instance's URL when it comes first in the query or has another
                        // value.
                        intent.putExtra("url", uri.toString().replace("&openactivity=1", ""));
                        if (uri.getQueryParameter("title") != null)
                            intent.putExtra("title", uri.getQueryParameter("title"));
                        startActivity(intent);

                        if (uri.getQueryParameter("finishactivity") != null) {
                            finish();
                        }

                        return true;
                    }


                    if (uri.getQueryParameter("finishactivity") != null) {
                        finish();
                        return true;
                    }


                    // Login results are accepted only from the site's own host; the t,
                    // email-mobile, full-name and account-id parameters go to saveLogin and are
                    // null when absent.
                    if (uri.getQueryParameter("page") != null && uri.getQueryParameter("page").equals("login-done") && isSiteUrl(uri)) {
                        String loginToken = uri.getQueryParameter("t");
                        String loginEmail = uri.getQueryParameter("email-mobile");
                        String loginFullName = uri.getQueryParameter("full-name");
                        String loginAccountId = uri.getQueryParameter("account-id");


                        String vdus = uri.getQueryParameter("vdus");
                        // The service address is stored only when vdus equals "1" and a service
                        // URL parameter is present.
                        if (vdus != null && vdus.equals("1")) {
                            if (uri.getQueryParameter("veltaren-service-url") != null) {
                                AppConfig.setServiceUrl(context, uri.getQueryParameter("veltaren-service-url"));
                            }
                        }


                        UserSession.saveLogin(loginToken, loginEmail, loginFullName, loginAccountId, ShowPageActivity.this.context, true);
                        UserSession.onLoggedIn(ShowPageActivity.this.context);

                        if (uri.getQueryParameter("message") != null) {
                            // The message is URL-decoded as UTF-8 before it is shown as a long
                            // toast.
                            Toast.makeText(ShowPageActivity.this.context, URLDecoder.decode(uri.getQueryParameter("message"), "UTF-8"), Toast.LENGTH_LONG).show();
                        }

                        finish();
                        return true;
                    }

                    if (url.startsWith("mailto")) {
                        // mailto links are ignored
                        return true;
                    }

                    return false;
                } catch (Exception ex) {
                    // Any exception, such as a failed decode, is logged and the navigation is
                    // cancelled.
                    AppConfig.logError(context, "ShowPageActivity:soul:18", ex);
                    return true;
                }
            }
        });
    }

    public void initToolbar() {
        // Setting the layout here is what lets initWebView find R.id.webView1, so this must run
        // before it.
        setContentView(R.layout.activity_show_page);

        context = this;

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        toolbar.setNavigationIcon(ContextCompat.getDrawable(context, R.drawable.ic_arrow_back));
        Objects.requireNonNull(toolbar.getNavigationIcon()).setTint(ContextCompat.getColor(context, R.color.colorPrimary));
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        Intent in = getIntent();

        if (in.hasExtra("title")) {
            setPageTitle(in.getStringExtra("title"));
        }

        if (in.hasExtra("url")) {
            pageUrl = in.getStringExtra("url");
        }

        historyDepth = 0;
    }

    /**
     * JavaScript bridge registered as "Android"; both methods show their toast through the
     * activity's context field rather than mContext.
     */
    public class WebAppInterface {
        public Context mContext;

        /** Instantiate the interface and set the context */
        public WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void MakeToast(String toast) {
            Toast.makeText(ShowPageActivity.this.context, toast, Toast.LENGTH_SHORT).show();
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void MakeToastLong(String toast) {
            Toast.makeText(ShowPageActivity.this.context, toast, Toast.LENGTH_LONG).show();
        }
    }

}
