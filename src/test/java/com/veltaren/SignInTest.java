/*
 * Tests ShowPageActivity, the web page screen, against a StoreServer that each test starts and the
 * @After method stops. The first test follows sign-in: openLoginPage starts the screen on the
 * sign-in URL, and the form's redirect target is fetched straight from the server. Feeding that
 * target to the WebViewClient must save the session and switch the service URL. The second test
 * feeds URLs with routing flags to the same client and checks which ones open a browser, load in
 * place with a title, start another screen, or close the screen.
 */
package com.veltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StoreServer;
import unnamed.AppConfig;
import unnamed.UserSession;

/** The sign-in page: its form lands on page=login-done, which saves the session. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StoreServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginDoneSavesSessionAndRepointsService() throws Exception {
        server = StoreServer.start(0);
        AppConfig.setServiceUrl(context, server.baseUrl());
        Activity caller = Robolectric.setupActivity(Activity.class);
        ShowPageActivity.openLoginPage(caller, false);
        // The shadow records the started intent without running the screen, so the test can
        // inspect it and then build the screen from it.
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertTrue(started.getStringExtra("url").startsWith(server.baseUrl() + "/users?page=signin"));
        ActivityController<ShowPageActivity> controller = Robolectric.buildActivity(ShowPageActivity.class, started).setup();
        WebView webView = controller.get().webView;
        // The screen adds a "t" parameter to the URL before loading it; here that parameter is
        // empty.
        assertEquals(started.getStringExtra("url") + "&t=", shadowOf(webView).getLastLoadedUrl());

        // the person fills in the form; the server answers with the login-done address
        HttpURLConnection form = (HttpURLConnection) new URL(server.baseUrl() + "/users?page=login-submit&email=ann%40example.com&name=Ann").openConnection();
        // Redirects are not followed, so the Location header gives the login-done address itself.
        form.setInstanceFollowRedirects(false);
        // Adds vdus=1 and the veltaren-service-url parameter. Handling this URL must switch
        // AppConfig.baseUrl to the server's /v2 address.
        String loginDone = form.getHeaderField("Location") + "&vdus=1&veltaren-service-url=" + server.baseUrl() + "/v2";
        // true means the client handled the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, loginDone));

        assertTrue(UserSession.isLoggedIn);
        assertEquals("ann@example.com", UserSession.email);
        assertEquals(server.accountId("ann@example.com"), UserSession.profileId);
        assertEquals(UserSession.token, PreferenceManager.getDefaultSharedPreferences(context).getString("TokenID", ""));
        assertEquals(server.baseUrl() + "/v2", AppConfig.baseUrl);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void linkRouterOpensBrowserPagesAndCloses() throws Exception {
        server = StoreServer.start(0);
        AppConfig.setServiceUrl(context, server.baseUrl());
        String store = server.baseUrl() + "/store";
        ShowPageActivity page = Robolectric.buildActivity(ShowPageActivity.class,
                new Intent().putExtra("url", store).putExtra("title", "Store")).setup().get();
        WebViewClient router = shadowOf(page.webView).getWebViewClient();

        // A link with openbrowser=1 is handed to an ACTION_VIEW intent, which opens it outside the
        // app.
        assertTrue(router.shouldOverrideUrlLoading(page.webView, store + "?book=101&openbrowser=1"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

        // With openlink=1 the page loads in place with the given title as toolbar title. back=1
        // raises historyDepth to 1, and "t" is added to the URL.
        router.shouldOverrideUrlLoading(page.webView, store + "?book=101&openlink=1&title=Keeper&back=1");
        assertEquals("Keeper", page.toolbar.getTitle().toString());
        assertEquals(1, page.historyDepth);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().startsWith(store + "?book=101&openlink=1&title=Keeper&back=1&t="));
        // another site's page gets no token; an ordinary link opens in the page itself
        router.shouldOverrideUrlLoading(page.webView, "https://example.org/help?openlink=1");
        // An address on another host is loaded exactly as given.
        assertEquals("https://example.org/help?openlink=1", shadowOf(page.webView).getLastLoadedUrl());
        // A store link with no flag is left to the WebView, so the method returns false.
        assertFalse(router.shouldOverrideUrlLoading(page.webView, store + "?book=104"));

        router.shouldOverrideUrlLoading(page.webView, "mailto:help@example.com");
        // A mailto link starts no activity.
        assertEquals(null, shadowOf(page).getNextStartedActivity());

        router.shouldOverrideUrlLoading(page.webView, store + "?book=104&openactivity=1&title=Winter");
        Intent next = shadowOf(page).getNextStartedActivity();
        // openactivity=1 starts a new page screen. The flag is removed from the URL that is passed
        // on, and the title goes in its own extra.
        assertEquals(store + "?book=104&title=Winter", next.getStringExtra("url"));
        assertEquals("Winter", next.getStringExtra("title"));
        assertTrue(!page.isFinishing());

        // finishactivity=1 closes the current screen.
        router.shouldOverrideUrlLoading(page.webView, store + "?finishactivity=1");
        assertTrue(page.isFinishing());
    }
}
