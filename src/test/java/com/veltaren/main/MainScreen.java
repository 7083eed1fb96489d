package com.veltaren.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.veltaren.main.fragments.MainFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Test helpers: the main screen as the launcher starts it, its tabs, pages and dialogs. */
public final class MainScreen {
    /** Starts the main screen; the notification permission's request is set aside (see getLastRequestedPermission). */
    public static ActivityController<MainActivity> start(Intent intent) {
        // setup() runs the whole create-start-resume sequence, so the screen is already showing
        // when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drops whatever setup() started, so a test's first getNextStartedActivity returns only
        // what the test itself caused.
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static void idle() {
        // Runs only tasks already due; posted delays stay queued until idleFor lets their time
        // pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, e.g. the store router's 200 ms pause between links. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a tab of the bottom navigation. */
    public static void tab(MainActivity activity, int menuId) {
        activity.findViewById(menuId).performClick();
        idle();
    }

    /** The page on top of the current tab. */
    public static MainFragment page(MainActivity activity) {
        // Throws ClassCastException when the current tab's top fragment is not a MainFragment.
        return (MainFragment) activity.getCurrentTabFragment();
    }

    /** Follows a link of a store page, as its WebView hands it to the router. */
    public static boolean follow(MainFragment page, String url) {
        // 250 ms outlasts the router's 200 ms pause, so this link is not taken for a repeat of the
        // previous one.
        idleFor(250);
        // True when the router handled the link itself; false when the WebView is left to load it.
        return shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, url);
    }

    /** The HTML last handed to the WebView with loadDataWithBaseURL ("" if none). */
    public static String html(WebView webView) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(webView).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }

    /** Presses the positive button of the alert dialog on top. */
    public static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler may post work; idling lets it finish before the caller checks.
        idle();
    }
}
