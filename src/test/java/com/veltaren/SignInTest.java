package com.veltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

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
        Intent started = shadowOf(caller).getNextStartedActivity();
        assertTrue(started.getStringExtra("url").startsWith(server.baseUrl() + "/users?page=signin"));
        ActivityController<ShowPageActivity> controller = Robolectric.buildActivity(ShowPageActivity.class, started).setup();
        WebView webView = controller.get().webView;
        assertEquals(started.getStringExtra("url") + "&t=", shadowOf(webView).getLastLoadedUrl());

        // the person fills in the form; the server answers with the login-done address
        HttpURLConnection form = (HttpURLConnection) new URL(server.baseUrl() + "/users?page=login-submit&email=ann%40example.com&name=Ann").openConnection();
        form.setInstanceFollowRedirects(false);
        String loginDone = form.getHeaderField("Location") + "&vdus=1&veltaren-service-url=" + server.baseUrl() + "/v2";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, loginDone));

        assertTrue(UserSession.isLoggedIn);
        assertEquals("ann@example.com", UserSession.email);
        assertEquals(server.accountId("ann@example.com"), UserSession.profileId);
        assertEquals(UserSession.token, PreferenceManager.getDefaultSharedPreferences(context).getString("TokenID", ""));
        assertEquals(server.baseUrl() + "/v2", AppConfig.baseUrl);
        assertTrue(controller.get().isFinishing());
    }
}
