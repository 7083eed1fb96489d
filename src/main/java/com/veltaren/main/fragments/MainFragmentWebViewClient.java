/*
 * Intercepts every link the MainFragment page follows and turns special links into app actions
 * instead of page loads. A link is recognised by a query parameter (openbrowser, openactivity,
 * openlink, appupdate, share, search) or by how its address ends, checked in a fixed order, with
 * the first match winning. Book actions take the book id from the fragment's current page, not
 * from the clicked link. Load errors hide the WebView and show the fragment's retry panel; any SSL
 * error cancels the load.
 */
package com.veltaren.main.fragments;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltaren.ShowPageActivity;

import java.util.Objects;

import unnamed.AppConfig;
import unnamed.FragmentNavigator;
import unnamed.UserSession;

public class MainFragmentWebViewClient extends WebViewClient {
    public final MainFragment fragment;

    public MainFragmentWebViewClient(MainFragment mainFragment) {
        this.fragment = mainFragment;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        // The retry panel's refresh button calls reloadPage, which hides the panel again.
        fragment.webView.setVisibility(View.GONE);
        fragment.networkProblemLayout.setVisibility(View.VISIBLE);
        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Any certificate problem stops the load; the page is never shown.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlInput) {

        // Ignore navigations that arrive within 200 ms of the previous one
        if (!fragment.urlLoadAllowed) {
            return true;
        }

        fragment.urlLoadAllowed = false;
        new Handler().postDelayed(() -> fragment.urlLoadAllowed = true, 200);

        Uri uri = Uri.parse(urlInput);

        Intent intent;

        // An "openbrowser" link leaves the app and opens in whatever handles ACTION_VIEW.
        if (uri.getQueryParameter("openbrowser") != null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            fragment.startActivity(intent);
            return true;
        } else if (uri.getQueryParameter("openactivity") != null) {
            String title = "";
            if (uri.getQueryParameter("title") != null) {
                title = uri.getQueryParameter("title");
            } else {
                title = "";
            }

            if (uri.getQueryParameter("pending-reload") != null) {
                fragment.reloadPending = true;
            }

            // Opens a new fragment for the link with "&openactivity=1" removed, e.g.
            // "...?book=5&openactivity=1" becomes "...?book=5"; "pending-reload" above makes the
            // current page reload once it is visible again.
            fragment.activity.showFragment(true,
                    FragmentNavigator.newMainFragment(uri.toString().
                            replace("&openactivity=1", ""), title, "store", false, true));
            return true;
        } else if (uri.getQueryParameter("openlink") != null) {

            if (uri.getQueryParameter("title") != null) {
                fragment.setToolbarTitle(uri.getQueryParameter("title"));
            }

            // An "openlink" link replaces the current page, so later book actions read their id
            // from this new address.
            fragment.url = urlInput;
            fragment.reloadPage();
            return true;
        } else if (urlInput.endsWith("addtolibrary") || urlInput.endsWith("addsampletolibrary")) {
            String bookId = Uri.parse(fragment.url).getQueryParameter("book");
            MainFragment.addBookToLibrary(fragment, bookId);
            return true;
        } else if (urlInput.endsWith("playaudiobooksample")) {
            String bookId = Uri.parse(fragment.url).getQueryParameter("book");
            MainFragment.playAudioBookSampleFor(fragment, bookId);
            return true;
        } else if (urlInput.endsWith("read")) {
            int bookId;
            try {
                // A missing or non-numeric id ends here without any action.
                bookId = Integer.parseInt(Uri.parse(fragment.url).getQueryParameter("book"));
            } catch (NumberFormatException e) {
                // the current page is no book's page: there is nothing to read
                return true;
            }
            MainFragment.readBookFor(fragment, bookId);
            return true;
        } else if (urlInput.endsWith("paywithcredit")) {
            String bookId = Uri.parse(fragment.url).getQueryParameter("book");
            MainFragment.payWithCreditFor(fragment, bookId);
            return true;
        } else if (urlInput.endsWith("onlinepayment")) {
            // The payment page is removed from the back stack before the external payment starts.
            fragment.activity.popBackStack();
            MainFragment.startOnlinePaymentFor(fragment, urlInput);
            return true;
        } else if (urlInput.endsWith("signin") ||
                urlInput.endsWith("signinmsg")
                || urlInput.endsWith("signup")) {
            // A logged-in user just sees the page reloaded; otherwise the login screen opens, and
            // signInRequested lets the page reload after returning.
            if (UserSession.isLoggedIn) {
                fragment.reloadPage();
            } else {
                fragment.signInRequested = true;

                // A "book" parameter on the current page means the sign-in came from a paywall.
                boolean fromPaywall = (Uri.parse(fragment.url).getQueryParameter("book") != null);
                ShowPageActivity.openLoginPage(fragment.activity, fromPaywall);
            }

            return true;
        } else if (urlInput.endsWith("signout")) {
            fragment.activity.confirmLogout();
            return true;
        } else if (uri.getQueryParameter("appupdate") != null) {
            return true;
        } else if (urlInput.endsWith("openmylibrary")) {
            return true;
        } else if (urlInput.endsWith("finishactivity")) {
            fragment.activity.onBackPressed();
            return true;
        } else if (uri.getQueryParameter("share") != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            // The body turns the literal word "newline" into line breaks; a missing body becomes
            // empty text.
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, uri.getQueryParameter("subject"));
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    Objects.toString(uri.getQueryParameter("body"), "")
                            .replace("newline", "\n"));

            String shareType = uri.getQueryParameter("share");

            // "others" or "1" opens the system chooser titled from "title"; other types target a
            // fixed messaging app package, and unknown types send with no package set.
            if (shareType.equals("others") || shareType.equals("1")) {
                String shareTitle = uri.getQueryParameter("title");
                fragment.startActivity(Intent.createChooser(sendIntent, shareTitle));
            } else {
                switch (shareType) {
                    case "telegram":
                        sendIntent.setPackage("org.telegram.messenger");
                        break;
                    case "line":
                        sendIntent.setPackage("jp.naver.line.android");
                        break;
                    case "whatsapp":
                        sendIntent.setPackage("com.whatsapp");
                        break;
                    case "viber":
                        sendIntent.setPackage("com.viber.voip");
                        break;
                    default:
                        break;
                }

                fragment.startActivity(sendIntent);
            }

            return true;
        } else if (uri.getQueryParameter("search") != null) {
            // Search links load inside this fragment, replacing its url.
            fragment.url = urlInput;
            fragment.reloadPage();

            return true;
        }

        // Any other link is loaded by the WebView itself.
        return false;
    }
}
