/*
 * Starts a StoreServer, points the app at it and builds MainActivity under Robolectric. It prints
 * the bottom tab titles, the URL the current tab's WebView loaded and that page's text, then draws
 * the window into target/main-screen.png. Native graphics mode is set so that drawing the decor
 * view produces real pixels.
 */
package com.veltaren;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import com.veltaren.main.MainActivity;
import com.veltaren.main.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.StoreServer;
import unnamed.AppConfig;

/**
 * The start command (README): starts the store stand-in and the app's main screen in Robolectric,
 * prints what the screen shows and saves a picture of it to target/main-screen.png.
 * Run: mvn -B -q test -Dtest=StartApp   (its name keeps it out of the test run of mvn verify)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The "port" system property picks the server port; without it, 0 takes any free port.
        StoreServer server = StoreServer.start(Integer.getInteger("port", 0));
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.setServiceUrl(context, server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("store stand-in at " + server.baseUrl());
        Menu tabs = activity.binding.bottomNavigation.getMenu();
        StringBuilder titles = new StringBuilder("tabs:");
        for (int i = 0; i < tabs.size(); i++) {
            // The checked tab is shown in brackets, for example "tabs:  [A]  B".
            titles.append(tabs.getItem(i).isChecked() ? "  [" : "  ").append(tabs.getItem(i).getTitle()).append(tabs.getItem(i).isChecked() ? "]" : "");
        }
        System.out.println(titles);
        MainFragment page = (MainFragment) activity.getCurrentTabFragment();
        String url = shadowOf(page.webView).getLastLoadedUrl();
        System.out.println("page loaded: " + url);
        // The same URL is fetched straight from the server to print its text, because the
        // WebView's content cannot be read from its shadow.
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Tags become spaces and runs of whitespace collapse to one. For example,
            // "<p>Hi</p>\n<b>all</b>" becomes "Hi all".
            System.out.println("page text: " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
        }

        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a width or height of 0, so each side is at least 1 pixel if
        // the view has not been laid out.
        Bitmap picture = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + png.getAbsolutePath());
        server.stop();
    }
}
