/*
 * Runs the main activity's store tabs under Robolectric against a local StoreServer, which a
 * SignedIn session starts before each test. Each test begins on the home tab. It hands store URLs
 * to a page's WebView client through MainScreen.follow, the way a tapped link reaches the router.
 * It then checks the result: the URL the page loaded, the intent the activity started, a dialog or
 * toast, or which page is on top of the tab. Replies that arrive later through Ion are waited for
 * with SignedIn.await, which idles the main looper until its condition holds. The bridge test
 * calls the object registered under "Android" directly, as page JavaScript would.
 */
package com.veltaren.main.fragments;

import static com.veltaren.main.MainScreen.confirm;
import static com.veltaren.main.MainScreen.follow;
import static com.veltaren.main.MainScreen.idle;
import static com.veltaren.main.MainScreen.page;
import static com.veltaren.main.MainScreen.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaren.R;
import com.veltaren.ShowPageActivity;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.BookData;
import com.veltaren.main.MainActivity;
import com.veltaren.main.MainScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SignedIn;
import unnamed.AppConfig;
import unnamed.UserSession;

/** The store tabs: their pages, the store's link router and its JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The Robolectric application, used for system services, string resources and the session's
     * calls.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created fresh in start(); its server field serves every request the app makes during the
     * test.
     */
    private SignedIn session;
    private MainActivity activity;
    /**
     * The server's base URL. Store URLs built on it count as the app's own site and get "&t=" plus
     * the token appended; URLs on other hosts do not.
     */
    private String base;

    /**
     * The session must exist before the activity starts. It points AppConfig at the server and
     * saves the login, so the first home page load already carries the server URL and the token.
     */
    @Before
    public void start() throws Exception {
        session = new SignedIn(context);
        base = session.server.baseUrl();
        activity = MainScreen.start();
    }

    /**
     * SignedIn is built by hand here rather than used as a rule, so its after() sign-out does not
     * run; only the server is stopped.
     */
    @After
    public void stop() {
        session.server.stop();
    }

    /**
     * The last URL Robolectric recorded for loadUrl on the page's WebView, which is how these
     * tests see where a page went.
     */
    private String loaded(MainFragment page) {
        return shadowOf(page.webView).getLastLoadedUrl();
    }

    /** Opens a book's page of the store on the current tab, as the store's list links do. */
    private MainFragment bookPage(int id) {
        // The openactivity=1 parameter makes the router push a new page on the current tab. For
        // example, bookPage(101) follows base + "/store?book=101&openactivity=1&title=Book".
        follow(page(activity), base + "/store?book=" + id + "&openactivity=1&title=Book");
        // Lets the main looper run the work the router posted, so page() returns the pushed page
        // rather than the one that followed the link.
        idle();
        return page(activity);
    }

    /**
     * The home page loads base + "/store?home=1&t=" + token. The help button starts a view intent
     * whose address carries the token, and the share button starts a chooser.
     */
    @Test
    public void pagesCarryTheTokenToTheSiteAndShowTheirToolbar() {
        MainFragment home = page(activity);
        assertEquals(base + "/store?home=1&t=" + UserSession.token, loaded(home));
        assertEquals(View.VISIBLE, home.rootView.findViewById(R.id.toolbar_logo).getVisibility());
        home.rootView.findViewById(R.id.btn_help_support).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.bookshop.example/page/signinwithtoken?token=" + UserSession.token));
        home.rootView.findViewById(R.id.btn_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        // another site's page gets no token
        follow(home, "https://example.org/help?openlink=1&title=Help");
        // This host is not the server's, so the URL is loaded exactly as followed, with no "&t="
        // added, and its title parameter becomes the toolbar text.
        assertEquals("https://example.org/help?openlink=1&title=Help", loaded(home));
        assertEquals("Help", ((TextView) home.rootView.findViewById(R.id.toolbar_title)).getText().toString());

        // a pushed page has a back button; the account page a refresh button
        MainFragment book = bookPage(101);
        // Back pops the pushed page. After idling, the very same home fragment object is on top
        // again, not a new one.
        book.rootView.findViewById(R.id.btn_back).performClick();
        idle();
        assertSame(home, page(activity));
        tab(activity, R.id.main_bottom_nav_tab_account);
        MainFragment account = page(activity);
        // The WebView is blanked first, so the assertion after the refresh passes only if the
        // refresh loaded the account URL again.
        account.webView.loadUrl("about:blank");
        account.rootView.findViewById(R.id.btn_refresh).performClick();
        assertEquals(base + "/account?page=index&t=" + UserSession.token, loaded(account));

        // offline: the network problem message instead of the page
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept and restored at the end. A null active network is what makes
        // reloadPage show networkProblemLayout instead of loading.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        account.reloadPage();
        assertEquals(View.VISIBLE, account.networkProblemLayout.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(online);
    }

    /**
     * With isLoggedIn cleared, following "/signin" starts ShowPageActivity, and the sign-in URL
     * rides in its "url" extra. After onLoggedIn and onResume, the page reloads its url with the
     * current token appended.
     */
    @Test
    public void signInLinkOpensTheSignInPageAndThePageReloadsAfterIt() {
        UserSession.isLoggedIn = false;
        MainFragment book = bookPage(104);
        follow(book, base + "/signin");
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowPageActivity.class.getName(), login.getComponent().getClassName());
        // the book's page asks the sign-in page for its message
        assertEquals("6", Uri.parse(login.getStringExtra("url")).getQueryParameter("msg"));

        // the sign-in page finishes; the page loads again
        UserSession.onLoggedIn(context);
        // The page is blanked first, so the assertion proves that onResume triggered a new load.
        book.webView.loadUrl("about:blank");
        book.onResume();
        assertEquals(book.url + "&t=" + UserSession.token, loaded(book));

        // a page opened for a purchase reloads its opener when it closes
        follow(book, base + "/store?book=104&pay=1&openactivity=1&pending-reload=1");
        // The pay and pending-reload parameters push a page over the book. The test then expects
        // that closing it with back reloads the book page below.
        idle();
        book.webView.loadUrl("about:blank");
        activity.onBackPressed();
        idle();
        assertEquals(book.url + "&t=" + UserSession.token, loaded(book));
    }

    /**
     * Shows each link type the router handles differently. It starts intents for openbrowser and
     * share, loads search in place with the token, and closes a book page for a bank payment or
     * finishactivity. For signout it only shows a dialog, which is not pressed, so the session
     * stays signed in.
     */
    @Test
    public void routerOpensAppsAndPages() {
        MainFragment home = page(activity);
        follow(home, base + "/page?x=1&openbrowser=1");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Targets the Telegram package. Each word "newline" in body becomes a line break with its
        // spaces kept, so "a newline b" becomes "a \n b".
        follow(home, base + "/store?share=telegram&subject=Keeper&body=a newline b");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.telegram.messenger", share.getPackage());
        assertEquals("a \n b", share.getStringExtra(Intent.EXTRA_TEXT));
        follow(home, base + "/store?share=others&subject=Keeper&body=b&title=Share");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        // With no body parameter, EXTRA_TEXT is an empty string rather than null.
        follow(home, base + "/store?share=telegram&subject=Keeper");
        assertEquals("", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        follow(home, base + "/store?search=harbour");
        assertEquals(base + "/store?search=harbour&t=" + UserSession.token, loaded(home));
        // no book's page: read opens nothing; an ordinary link opens in the page itself
        assertTrue(follow(home, base + "/read"));
        // Per the WebViewClient contract, true means the router took the URL and the WebView loads
        // nothing, while false lets the WebView load the link itself.
        assertFalse(follow(home, base + "/page?x=2"));

        // online payment closes the book's page and opens the bank in the browser
        MainFragment book = bookPage(104);
        // The bank name comes from the path in front of "onlinepayment", so "/samanonlinepayment"
        // gives bank=saman and "/mellatonlinepayment" gives bank=mellat. The book query parameter
        // is the book page's id, 104.
        follow(book, base + "/samanonlinepayment");
        idle();
        assertSame(home, page(activity));
        Uri bank = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/android-onlinepayment", bank.getPath());
        assertEquals("saman", bank.getQueryParameter("bank"));
        assertEquals("104", bank.getQueryParameter("book"));

        book = bookPage(101);
        follow(book, base + "/finishactivity");
        idle();
        assertSame(home, page(activity));

        follow(home, base + "/signout");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Each link here sends an API request, and its reply arrives on the main looper, hence the
     * awaits. Adding book 101 switches to the My Library tab and shows the toast text asserted
     * below. For book 102, read gets the generic problem message while adding its sample succeeds.
     */
    @Test
    public void routerAddsReadsAndPaysForBooks() throws Exception {
        MainFragment book = bookPage(101);
        follow(book, base + "/addtolibrary");
        SignedIn.await(() -> "tab_mylibrary".equals(activity.currentTab));
        assertEquals("به کتابخانه افزوده شد", ShadowToast.getTextOfLatestToast());

        tab(activity, R.id.main_bottom_nav_tab_home);
        book = bookPage(102);
        follow(book, base + "/read");
        SignedIn.await(() -> context.getString(R.string.problem_msg).equals(ShadowToast.getTextOfLatestToast()));
        follow(book, base + "/addsampletolibrary");
        SignedIn.await(() -> "tab_mylibrary".equals(activity.currentTab));

        // no credit: the server does not take the payment
        tab(activity, R.id.main_bottom_nav_tab_home);
        // Toasts are reset so the coming await cannot be met by the problem-message toast that
        // book 102 left behind.
        book = bookPage(104);
        ShadowToast.reset();
        follow(book, base + "/paywithcredit");
        // Paying with credit first shows an alert, and nothing is sent until its positive button
        // is pressed.
        confirm();
        SignedIn.await(() -> context.getString(R.string.problem_msg).equals(ShadowToast.getTextOfLatestToast()));

        book = bookPage(103);
        // Book 103's sample starts AudioBook2Activity with the sample action. Its BookData extra
        // has IsBookSample set to the string "true" and two chapter entries.
        follow(book, base + "/playaudiobooksample");
        // peek leaves the intent queued, so the next line can still take it.
        SignedIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioBook2Activity.class.getName(), player.getComponent().getClassName());
        assertEquals("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FOR_PLAYING_AUDIO_BOOK_SAMPLE", player.getAction());
        BookData sample = (BookData) player.getSerializableExtra("audioBook_tableOfContents");
        assertEquals("true", sample.IsBookSample);
        assertEquals(2, sample.audioBooksTableOfContents.size());

        // the session ended on another device: the reply is no book, and the page says so
        session.server.endSession(SignedIn.EMAIL);
        // Reset again, so that only a toast caused by the ended session satisfies the await.
        ShadowToast.reset();
        follow(book, base + "/playaudiobooksample");
        SignedIn.await(() -> context.getString(R.string.problem_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The bridge methods are called directly on the registered interface object. SetTitle is
     * checked only after idling, so the title change goes through the main looper.
     */
    @Test
    public void javascriptBridge() {
        MainFragment book = bookPage(104);
        MainFragment.WebAppInterface bridge = (MainFragment.WebAppInterface) shadowOf(book.webView).getJavascriptInterface("Android");
        bridge.SetTitle("Winter Harbour");
        idle();
        assertEquals("Winter Harbour", ((TextView) book.rootView.findViewById(R.id.toolbar_title)).getText().toString());
        bridge.MakeToast("short");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        bridge.MakeToastLong("long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        // the coupon goes with the next payment
        bridge.SendDiscountCouponCode("OFF10");
        // The coupon stored by SendDiscountCouponCode is added as discountCouponCode to the next
        // online payment URI, together with bank=mellat taken from the path.
        follow(book, base + "/mellatonlinepayment");
        Uri bank = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("OFF10", bank.getQueryParameter("discountCouponCode"));
        assertEquals("mellat", bank.getQueryParameter("bank"));

        book = bookPage(101);
        // The bridge is looked up again because book 101's page is a new fragment with its own
        // WebView and interface.
        bridge = (MainFragment.WebAppInterface) shadowOf(book.webView).getJavascriptInterface("Android");
        // "1" stores 1, while an empty string leaves the stored value at 1 rather than changing
        // it.
        bridge.SetMfuStatus("1");
        assertEquals(1, AppConfig.getMfuStatus(activity));
        bridge.SetMfuStatus("");
        assertEquals(1, AppConfig.getMfuStatus(activity));
        bridge.SignOut();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Finish removes the page: after idling, the fragment is no longer added to the activity.
        bridge.Finish();
        idle();
        assertFalse(book.isAdded());
    }
}
