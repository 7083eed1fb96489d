/*
 * Tests the main activity through the MainScreen helpers: the five bottom tabs and their start
 * pages, per-tab back stacks and tab history, deep links and extras that open pages, and sign-out.
 * Back-stack state is read from the activity's tabStacks map, keyed by tab names such as tab_home,
 * where a stack's size is the number of pages open in that tab. Only the sign-out test creates a
 * SignedIn session with a test server, and the After method stops that server when one was made.
 */
package com.veltaren.main;

import static com.veltaren.main.MainScreen.confirm;
import static com.veltaren.main.MainScreen.follow;
import static com.veltaren.main.MainScreen.idle;
import static com.veltaren.main.MainScreen.page;
import static com.veltaren.main.MainScreen.tab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import com.veltaren.R;
import com.veltaren.main.fragments.MainFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Stack;

import stubserver.SignedIn;
import unnamed.AppConfig;
import unnamed.MyLibraryCollection;
import unnamed.MyLibraryFragment;
import unnamed.UserSession;

/** The main screen: start, tabs and their back stacks, deep links, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SignedIn session;

    @After
    public void stop() {
        // session stays null in every test except sign-out, so the server is stopped only when one
        // was started.
        if (session != null) session.server.stop();
    }

    /**
     * A stack's size is 1 at the tab's root and grows by one for each page opened in that tab.
     */
    private static Stack stack(MainActivity activity, String tab) {
        return (Stack) activity.tabStacks.get(tab);
    }

    @Test
    public void startShowsFiveTabsWithTheHomeStoreAndAsksToNotify() {
        MainActivity activity = MainScreen.start();
        Menu tabs = activity.binding.bottomNavigation.getMenu();
        assertEquals(5, tabs.size());
        int[] titles = {R.string.main_bottom_nav_tab_home, R.string.main_bottom_nav_tab_categories, R.string.main_bottom_nav_tab_search,
                R.string.main_bottom_nav_tab_mylibrary, R.string.main_bottom_nav_tab_account};
        for (int i = 0; i < 5; i++) assertEquals(context.getString(titles[i]), tabs.getItem(i).getTitle().toString());
        assertEquals("tab_home", activity.currentTab);
        // The home page's WebView is loaded with "&t=" appended to its url.
        assertEquals(AppConfig.baseUrl + "/store?home=1&t=", shadowOf(page(activity).webView).getLastLoadedUrl());
        // Starting asks for the notification permission and creates the app's notification
        // channel.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("veltaren"));

        // Each tab opens its own start page on first selection.
        tab(activity, R.id.main_bottom_nav_tab_categories);
        assertEquals(AppConfig.baseUrl + "/store?c=0", page(activity).url);
        tab(activity, R.id.main_bottom_nav_tab_search);
        assertEquals(AppConfig.baseUrl + "/store?search=index", page(activity).url);
        tab(activity, R.id.main_bottom_nav_tab_account);
        assertEquals(AppConfig.baseUrl + "/account?page=index", page(activity).url);
    }

    @Test
    public void stoppingUnbindsTheAudioServicesThatStartingBound() {
        ActivityController<MainActivity> controller = MainScreen.start(new Intent(Intent.ACTION_MAIN));
        controller.pause().stop();
        // The activity itself is the service connection, so after pause and stop it is expected
        // among the unbound connections.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(controller.get()));
    }

    @Test
    public void backWalksTheTabStacksThenTheTabHistory() {
        MainActivity activity = MainScreen.start();
        MainFragment home = page(activity);
        // A link with openactivity=1 opens a new page in the home tab, with openactivity removed
        // from its url, which makes the home stack 2 deep.
        follow(home, AppConfig.baseUrl + "/store?book=101&openactivity=1&title=Keeper");
        idle();
        MainFragment book = page(activity);
        assertEquals(AppConfig.baseUrl + "/store?book=101&title=Keeper", book.url);
        assertEquals(2, stack(activity, "tab_home").size());

        // at the search tab's root, back goes to the tab that has pages open
        tab(activity, R.id.main_bottom_nav_tab_search);
        activity.onBackPressed();
        idle();
        assertEquals("tab_home", activity.currentTab);
        assertSame(book, page(activity));
        activity.onBackPressed();
        idle();
        assertSame(home, page(activity));
        // The second back pops the book page, and its fragment is removed.
        assertFalse(book.isAdded());

        // at a tab's root with nothing open elsewhere, back walks the tab history: search, then home
        tab(activity, R.id.main_bottom_nav_tab_categories);
        activity.onBackPressed();
        idle();
        assertEquals("tab_search", activity.currentTab);
        activity.onBackPressed();
        idle();
        assertEquals("tab_home", activity.currentTab);
        assertTrue(home.isVisible());

        // tapping the current tab again goes back to its root
        follow(home, AppConfig.baseUrl + "/store?book=104&openactivity=1");
        idle();
        tab(activity, R.id.main_bottom_nav_tab_home);
        // The repeated tap drops the home stack back to its root.
        assertEquals(1, stack(activity, "tab_home").size());

        activity.onBackPressed();
        // At the home root with no tab history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deepLinksAndTheUrlExtraOpenTheirPages() {
        Uri failure = Uri.parse("veltaren://buy.failure");
        // The manifest routes browsable views of this scheme to MainActivity.
        assertEquals(MainActivity.class.getName(), context.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, failure).addCategory(Intent.CATEGORY_BROWSABLE), 0).activityInfo.name);
        ActivityController<MainActivity> controller = MainScreen.start(new Intent(Intent.ACTION_VIEW, failure));
        MainActivity activity = controller.get();
        // Started with the failure link, the activity shows its failure toast.
        assertEquals("عملیات پرداخت ناموفق بوده است", ShadowToast.getTextOfLatestToast());

        // Both the pay link and the short book link open the store page for book 104 with os=2,
        // each adding a page: the home stack goes from 1 to 3.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bookstore.example/pay/104")));
        idle();
        assertEquals(AppConfig.baseUrl + "/store?os=2&book=104", page(activity).url);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookstore.example/igo/b104")));
        idle();
        assertEquals(AppConfig.baseUrl + "/store?os=2&book=104", page(activity).url);
        assertEquals(3, stack(activity, "tab_home").size());

        // the wallet was charged: the credit is shown and the payment page closes
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("veltaren://buy.success?credit=5000")));
        idle();
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("5000"));
        // After the credit dialog the payment page is closed, so the home stack goes from 3 to 2.
        assertEquals(2, stack(activity, "tab_home").size());

        // a book was bought: the library will sync again and the current page reloads
        MainFragment current = page(activity);
        // Blanking the WebView first lets the reload below be seen as the last loaded URL.
        current.webView.loadUrl("about:blank");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("veltaren://buy.success?url=done")));
        assertEquals("عملیات پرداخت با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        assertTrue(MyLibraryFragment.needsReload);
        // The reload appends "&t=" to the page's url.
        assertEquals(current.url + "&t=", shadowOf(current.webView).getLastLoadedUrl());

        // a notification's tap (BookStoreActivity's old callers) brings url and title
        controller.newIntent(new Intent().putExtra("url", AppConfig.baseUrl + "/store?book=101").putExtra("title", "Keeper"));
        idle();
        assertEquals(AppConfig.baseUrl + "/store?book=101", page(activity).url);
        // The title extra reaches the opened page through its fragment arguments.
        assertEquals("Keeper", page(activity).getArguments().getString("title"));
    }

    @Test
    public void signOutConfirmsThenClearsTheSessionDownloadsAndTabs() throws Exception {
        session = new SignedIn(context);
        MainActivity activity = MainScreen.start();
        // A downloaded book file and a library collection row that sign-out is expected to remove.
        File book = new File(activity.getExternalFilesDir("booksV5"), "101.epub");
        Files.write(book.toPath(), new byte[]{1});
        MyLibraryCollection shelf = new MyLibraryCollection();
        shelf.setId(11);
        shelf.setTitle("Poems");
        activity.bookDatabase.insertMyLibraryCollection(shelf);
        MainFragment home = page(activity);
        // Following the server's sign-out URL asks for confirmation, and confirm accepts it.
        follow(home, session.server.baseUrl() + "/signout");
        confirm();
        // Sign-out ends off the main thread; await polls until the session reports it is logged
        // out.
        SignedIn.await(() -> !UserSession.isLoggedIn);
        // The stored token is removed and the email emptied.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("TokenID"));
        assertEquals("", UserSession.email);
        assertFalse(book.exists());
        assertTrue(activity.bookDatabase.getAllMyLibraryCollections().isEmpty());

        // the tabs are built again, for a guest
        assertNotSame(home, activity.homeFragment);
        assertSame(activity.homeFragment, page(activity));
        assertTrue(activity.homeFragment.isVisible());
        tab(activity, R.id.main_bottom_nav_tab_account);
        // For a guest, the account tab loads the bundled sign-in page instead of a server page.
        assertEquals("file:///android_asset/html/signinsignup.htm", shadowOf(page(activity).webView).getLastLoadedUrl());
    }
}
