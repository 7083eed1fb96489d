/*
 * Runs the app's main screen: a five-tab bottom bar where each tab keeps its own stack of
 * fragments in tabStacks, plus a fixed mini player bar for the audiobook player service. onCreate
 * builds the view and shared helpers in initServices, then the tabs in setupTabs, then opens any
 * link or url extra in handleIntent. A tap on the bar goes through navigationListener into
 * selectTab, which shows the tab's root or top fragment and records the tab in tabOrder and
 * tabHistory. handleBack reads those two lists to pop within a tab, move to another tab, or
 * finish. The activity binds both services in onStart with itself as the connection, and player
 * callbacks update the mini player's button and title.
 */
package com.veltaren.main;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.koushikdutta.ion.Ion;
import com.veltaren.R;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.main.fragments.MainFragment;
import com.veltaren.util.AudioBookStorageUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import unnamed.ActivityMainBinding;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.AppInitializer;
import unnamed.BaseFragment;
import unnamed.BookDatabaseHelper;
import unnamed.DialogHelper;
import unnamed.FragmentNavigator;
import unnamed.MyLibraryFragment;
import unnamed.PlaybackStateUpdater;
import unnamed.SessionCleaner;
import unnamed.StackListUtils;
import unnamed.ToastManager;
import unnamed.UserSession;

/**
 * One object serves as the ServiceConnection for two different services, so onServiceConnected has
 * to tell their binders apart by type.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.Listener, ServiceConnection, AudioBookPlayerService.PlaybackListener {

    /**
     * Registered in a field initializer so that registration happens before the activity is
     * started, as the Activity Result API requires; requestNotificationPermission is what launches
     * it.
     */
    public final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
    });
    public Context appContext;
    public ProgressDialog progressDialog;
    public boolean launchedWithUrl = false;
    public BookData currentBook;
    /**
     * Index into currentBook.audioBooksTableOfContents, set by updateFixedPlayer and used by
     * btnFixedAudioBookPlayPause when it starts the book from scratch.
     */
    public int currentChapterIndex;
    /**
     * Receives the player's current track index when playback changes and when a track completes.
     */
    public PlaybackStateUpdater playbackListener;
    /**
     * Becomes true when either service connects, so it does not by itself mean playerService is
     * set; onResume checks both.
     */
    public boolean serviceBound = false;
    public AudioBookPlayerService playerService;
    /**
     * Maps menu item ids to the tab keys used in tabStacks. Returning true lets the bar mark the
     * item as selected, and unknown ids return false. Calling setSelectedItemId in code also fires
     * this listener.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener = item -> {
        switch (item.getItemId()) {
            case R.id.main_bottom_nav_tab_account:
                selectTab("tab_account");
                return true;
            case R.id.main_bottom_nav_tab_categories:
                selectTab("tab_categories");
                return true;
            case R.id.main_bottom_nav_tab_home:
                selectTab("tab_home");
                return true;
            case R.id.main_bottom_nav_tab_mylibrary:
                selectTab("tab_mylibrary");
                return true;
            case R.id.main_bottom_nav_tab_search:
                selectTab("tab_search");
                return true;
            default:
                return false;
        }
    };
    public Fragment homeFragment;
    public Fragment categoriesFragment;
    public Fragment searchFragment;
    public Fragment myLibraryFragment;
    public Fragment accountFragment;
    public BookDatabaseHelper bookDatabase;
    /**
     * Maps each tab key to a Stack of that tab's fragments, and the top of the stack is the
     * fragment on screen for that tab. setupTabs replaces it with empty stacks.
     */
    public Map tabStacks;
    /**
     * Key of the visible tab. selectTab compares against it to detect a reselect, and setupTabs
     * sets it to null for that reason.
     */
    public String currentTab;
    /**
     * Tabs in order of selection. pushTab adds each selected tab at the front, and goToPreviousTab
     * drops index 0 and returns to the new index 0.
     */
    public List tabHistory;
    /**
     * Holds all five tab keys. pushTab moves the selected tab to index 0, so index 1 is the tab
     * that handleBack and goToNextTab consider next.
     */
    public List tabOrder;
    /**
     * The fragment every tab switch passes in as the one to hide, so each transition must update
     * it through setCurrentFragment.
     */
    public Fragment currentFragment;
    public SharedPreferences preferences;
    public ToastManager toastManager;
    /**
     * Set once the player binder arrives and not cleared in this class, unlike serviceBound. It
     * gates the mini player refresh in onResume.
     */
    public boolean playerConnected = false;
    public ActivityMainBinding binding;

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU) on, so older devices
     * make no request, and an already granted permission is not asked again.
     */
    public final void requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void onPlaybackChanged(final BookData book, final AudioBooksTableOfContent chapter, final boolean isFirst) {
        if (playbackListener != null) {
            playbackListener.update(playerService.getCurrentTrackIndex());
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    @Override
    public void onPlaybackStarted() {
        // Switches the icon to pause, then refreshes the whole bar so its title and visibility
        // follow the latest stored book.
        ImageButton ib = findViewById(R.id.fixed_audio_book_play_pause);
        ib.setImageResource(R.drawable.audiobook_pause_black_36dp);
        updateFixedPlayer();
    }

    @Override
    public void onPlaybackStopped() {
    }

    @Override
    public void onPlaybackPaused() {
        ImageButton ib = findViewById(R.id.fixed_audio_book_play_pause);
        ib.setImageResource(R.drawable.audiobook_play_black_36dp);
    }

    @Override
    public void onPositionChanged(int pos) {
    }

    @Override
    public void onSleepTimerTick(int remaining) {
    }

    @Override
    public void onTrackCompleted() {
        // A missing view or listener here is logged under this tag instead of breaking the service
        // callback.
        try {
            ImageButton ib = findViewById(R.id.fixed_audio_book_play_pause);
            ib.setImageResource(R.drawable.audiobook_play_black_36dp);
            playbackListener.update(playerService.getCurrentTrackIndex());
        } catch (Exception e) {
            AppConfig.logError(appContext, "MainActivity:omc70", e);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records the flag; handleIntent below is what opens the url.
        if (this.getIntent().hasExtra("url")) {
            launchedWithUrl = true;
        }
        // Order matters. initServices sets the content view and creates binding and toastManager.
        // setupTabs needs binding, and handleIntent needs toastManager and the currentTab that
        // setupTabs selects.
        initServices();
        setupTabs(Boolean.TRUE);
        handleIntent(getIntent());
        requestNotificationPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets a static flag on MyLibraryFragment, which outlives this activity instance.
        MyLibraryFragment.syncAllowed = Boolean.TRUE;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to the running instance are handled the same way as the one that
        // launched it.
        handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setListener is called both here and in onServiceConnected, so the activity becomes the
        // listener whether the bind completes before or after resume.
        if (serviceBound) {
            if (playerService != null) {
                playerService.setListener(this);
            }
        }
        if (playerConnected) {
            updateFixedPlayer();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The player binder is recognised by its type, and anything else is taken as the download
        // service's binder; serviceBound turns true in either case.
        if (service instanceof AudioBookPlayerService.LocalBinder) {
            AudioBookPlayerService.LocalBinder binder = (AudioBookPlayerService.LocalBinder) service;
            playerService = binder.getService();
            playerService.setListener(this);
            playerConnected = true;
            updateFixedPlayer();
        } else {
            AudioBookDownloadService.DownloadBinder binder = (AudioBookDownloadService.DownloadBinder) service;
        }
        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only clears serviceBound; playerService and playerConnected keep their values.
        serviceBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Intent playerIntent = new Intent(this, AudioBookPlayerService.class);
            // BIND_AUTO_CREATE creates the service if it is not running. Both binds share this
            // connection object, which is why the single unbindService in onStop covers both.
            bindService(playerIntent, this, BIND_AUTO_CREATE);

            Intent downloadIntent = new Intent(this, AudioBookDownloadService.class);
            bindService(downloadIntent, this, BIND_AUTO_CREATE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds both services: they were bound in onStart with this one connection.
        unbindService(this);
    }

    /**
     * Takes a url to open from one of three places: a url extra with an optional title, a deep
     * link, or nothing. It then either reloads the current page or opens a store fragment on the
     * current tab. For a link whose path holds "pay" and ends in "123", url becomes baseUrl +
     * "/store?os=2&book=123". For an "igo" path ending in "b45", every "b" is removed, which gives
     * book=45.
     */
    public final void handleIntent(Intent intent) {
        boolean needRefresh = false;
        String url = "";
        String title = "";

        if (intent.hasExtra("url")) {
            url = intent.getStringExtra("url");
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
        } else if (intent.getDataString() != null) {
            Uri data = Uri.parse(intent.getDataString());
            // Appending "" turns a null host into the string "null". A switch on a null String
            // would throw.
            String host = data.getHost() + "";
            switch (host) {
                case "buy.success":
                    // A success with a url parameter shows a toast, flags the library for reload
                    // and refreshes the current page. A success with a credit parameter shows the
                    // credit in a dialog and pops the current tab, which needs at least two
                    // fragments on that tab's stack.
                    if (data.getQueryParameter("url") != null) {
                        toastManager.showToast("عملیات پرداخت با موفقیت انجام شد", 1);
                        MyLibraryFragment.needsReload = true;
                        MyLibraryFragment.syncAllowed = Boolean.TRUE;
                        needRefresh = true;
                    } else if (data.getQueryParameter("credit") != null) {
                        String message = "شارژ کیف پول انجام شد. اعتبار فعلی شما: " + data.getQueryParameter("credit") + " تومان";
                        DialogHelper.showDialog(appContext, "", message, "ok", (dialog, which) -> {
                        }, "", null, null);
                        popBackStack();
                    }
                    break;

                case "buy.failure":
                    toastManager.showToast("عملیات پرداخت ناموفق بوده است", 1);
                    break;
                case "bookstore.example":
                case "www.bookstore.example":
                    String path = data.getPath() + "";
                    String param = data.getLastPathSegment() + "";
                    // Both checks are substring matches anywhere in the path, and "pay" is tested
                    // first.
                    if (path.contains("pay")) {
                        url = AppConfig.baseUrl + "/store?os=2&book=" + param;
                    } else if (path.contains("igo")) {
                        url = AppConfig.baseUrl + "/store?os=2&book=" + param.replace("b", "");
                    }
                    break;
            }
        }

        // The reload path requires the current fragment to be a MainFragment, since the cast
        // throws for any other type, such as MyLibraryFragment.
        if (needRefresh) {
            MainFragment fragment = (MainFragment) currentFragment;
            fragment.reloadPage();
        } else if (!url.equals("")) {
            // Opened on the current tab with back navigation allowed, under the title from the
            // extra or an empty one.
            Fragment fragment = FragmentNavigator.newMainFragment(url, title, "store", false, true);
            showFragment(true, fragment);
        }
    }

    /**
     * firstSetup is TRUE only from onCreate. logout passes false so that the menu is not inflated
     * a second time and the listener is not attached again. The five root fragments, the stacks
     * and both tab lists are rebuilt on every call.
     */
    public final void setupTabs(Boolean firstSetup) {
        if (firstSetup) {
            binding.bottomNavigation.inflateMenu(R.menu.main_bottom_nav_tabs);
            disableShiftMode(binding.bottomNavigation);
            binding.bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        }

        String baseStoreUrl = AppConfig.baseUrl + "/store";
        // Each root adds a query pair to its base url: home=1, c=0 and search=index on /store, and
        // page=index on /account. The library tab is a plain MyLibraryFragment.
        homeFragment = FragmentNavigator.newMainFragment(AppConfig.addQueryParameter(baseStoreUrl, "home", "1"), "home", "home", false, false);
        categoriesFragment = FragmentNavigator.newMainFragment(AppConfig.addQueryParameter(baseStoreUrl, "c", "0"), getResources().getString(R.string.main_bottom_nav_tab_categories), "store", false, false);
        searchFragment = FragmentNavigator.newMainFragment(AppConfig.addQueryParameter(baseStoreUrl, "search", "index"), getResources().getString(R.string.main_bottom_nav_tab_search), "store", false, false);
        myLibraryFragment = new MyLibraryFragment();
        accountFragment = FragmentNavigator.newMainFragment(AppConfig.addQueryParameter(AppConfig.baseUrl + "/account", "page", "index"), getResources().getString(R.string.main_bottom_nav_tab_account), "account", true, false);

        tabStacks = new LinkedHashMap(); //preserve insertion order of elements
        tabStacks.put("tab_home", new Stack<>());
        tabStacks.put("tab_categories", new Stack());
        tabStacks.put("tab_search", new Stack());
        tabStacks.put("tab_mylibrary", new Stack());
        tabStacks.put("tab_account", new Stack());

        //to keep track of 1 - pressing up from each tab  as well as  selected tabs that hasn't existed
        // and  2- selected tabs &  tab's stack size==1 cycle through tabOrder for correct go_to_next_tab
        tabHistory = new ArrayList();
        tabHistory.add("tab_home");

        tabOrder = new ArrayList();
        // Starts in the same order as the bar, so before any tap the tab after home is categories.
        tabOrder.add("tab_home");
        tabOrder.add("tab_categories");
        tabOrder.add("tab_search");
        tabOrder.add("tab_mylibrary");
        tabOrder.add("tab_account");

        // Selecting the home item fires navigationListener, which calls selectTab("tab_home") and
        // places the home root. This only happens if the listener was attached earlier in this
        // method.
        // The stacks are new, so no tab is current yet (after a logout from home, selectTab would
        // otherwise take home for a reselect and pop its empty stack).
        currentTab = null;
        binding.bottomNavigation.setSelectedItemId(R.id.main_bottom_nav_tab_home);
    }

    /**
     * Uses reflection to turn off the private mShiftingMode field of the Material menu view, then
     * reapplies each item's checked state so the items redraw. If the field is missing or cannot
     * be accessed, the exception is swallowed and the bar keeps its default look.
     */
    public void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {

        } catch (IllegalAccessException e) {

        }
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public final Fragment getCurrentTabFragment() {
        // Returns the top of the current tab's stack. The stack must not be empty, because
        // elementAt(-1) throws.
        return (Fragment) ((Stack) tabStacks.get(this.currentTab)).elementAt(((Stack) tabStacks.get(this.currentTab)).size() - 1);
    }

    public void initServices() {
        // Must come first: DataBindingUtil sets the layout and returns the binding that setupTabs
        // and the navigation methods use.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);

        appContext = this;
        AppConfig.init(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        bookDatabase = new BookDatabaseHelper(appContext);
        toastManager = new ToastManager(appContext);

        UserSession.load(appContext);

        AppInitializer.init(appContext);
    }

    public final boolean isChapterDownloaded(BookData book, int selectedChapter) {
        // Looks for a file named after the chapter's numeric ID in the app-specific external
        // AudioBooks directory. ID 1234 checks AudioBooks/1234. Locale.US keeps the digits ASCII
        // whatever the device locale is.
        return new File(this.getExternalFilesDir("AudioBooks"), String.format(Locale.US, "%d", book.audioBooksTableOfContents.get(selectedChapter).getAudioBooksTableOfContentsID())).exists();
    }

    public final boolean isServiceRunning(final Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Starting with API 26, this call lists only the caller's own services, which is
            // enough to find the app's own player service.
            for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires at least two entries in tabHistory, which handleBack checks. currentTab already
     * holds the new tab when setSelectedItemId fires navigationListener, so selectTab treats the
     * call as a reselect of that tab.
     */
    public final void goToPreviousTab() {
        tabHistory.remove(0);
        this.currentTab = (String) tabHistory.get(0);
        BaseFragment.setCurrentTab(currentTab);
        binding.bottomNavigation.setSelectedItemId(tabIdToMenuId(currentTab));
        FragmentNavigator.showAndHide(getSupportFragmentManager(), (Fragment) ((Stack) this.tabStacks.get(this.currentTab)).lastElement(), this.currentFragment);
        setCurrentFragment((Fragment) ((Stack) this.tabStacks.get(this.currentTab)).lastElement());
    }

    public final void goToNextTab() {
        // currentTab is not set here. It changes inside selectTab, which setSelectedItemId below
        // fires, so the lines after that call already see the new tab.
        String outGoingTab = (String) tabOrder.get(0);
        BaseFragment.setCurrentTab((String) tabOrder.get(1));
        binding.bottomNavigation.setSelectedItemId(tabIdToMenuId(((String) tabOrder.get(1))));
        FragmentNavigator.showAndHide(getSupportFragmentManager(), (Fragment) ((Stack) this.tabStacks.get(this.currentTab)).lastElement(), this.currentFragment);
        setCurrentFragment((Fragment) ((Stack) this.tabStacks.get(this.currentTab)).lastElement());

        //Sort the tabOrder list: moves the outgoing tab from front of the tabOrder list to end of the list
        StackListUtils.moveToEnd(tabOrder, outGoingTab);
        tabHistory.remove(0);
    }

    public void popBackStack() {
        // Reads the fragment below the top before popping. With [A, B, C], B is shown, C (the
        // currentFragment) is hidden, and the stack becomes [A, B]. The stack needs at least two
        // entries.
        Fragment fragmentToShow = (Fragment) ((Stack) this.tabStacks.get(this.currentTab)).elementAt(((Stack) this.tabStacks.get(this.currentTab)).size() - 2);
        ((Stack) this.tabStacks.get(this.currentTab)).pop();
        FragmentNavigator.attachAndHide(getSupportFragmentManager(), fragmentToShow, this.currentFragment);
        setCurrentFragment(fragmentToShow);
    }

    public void popTabToRoot(String tab, boolean animated) {
        // Pops one level per pass until only the root is left. With [A, B, C], B is shown and C
        // hidden, then A is shown and B hidden. The tab's stack must not be empty, because at size
        // 0 the loop reads elementAt(-2).
        while (((Stack) this.tabStacks.get(tab)).size() != 1) {
            Fragment fragmentToShow = (Fragment) ((Stack) this.tabStacks.get(tab)).elementAt(((Stack) this.tabStacks.get(tab)).size() - 2);
            Fragment fragmentToHide = (Fragment) ((Stack) this.tabStacks.get(tab)).elementAt(((Stack) this.tabStacks.get(tab)).size() - 1);
            ((Stack) this.tabStacks.get(tab)).pop();
            FragmentNavigator.attachAndHide(getSupportFragmentManager(), fragmentToShow, fragmentToHide);
            setCurrentFragment(fragmentToShow);
        }
        if (animated) {
            // With animated set, the root is also attached and shown in a separate commit.
            // selectTab passes false, so this step is skipped there.
            getSupportFragmentManager().beginTransaction().attach((Fragment) ((Stack) this.tabStacks.get(tab)).elementAt(0)).show((Fragment) ((Stack) this.tabStacks.get(tab)).elementAt(0)).commit();
        }
    }

    /**
     * At the root of the current tab, back first moves to tabOrder's next tab if that tab holds
     * more than its root. Otherwise it returns to the previous tab in tabHistory, and if there is
     * none the activity finishes. Deeper in a tab, it pops one level. For example, at the home
     * root with tabOrder [home, search, …], a search stack of size 3 switches to search, while a
     * size of 1 takes the history branch.
     */
    public final void handleBack() {
        if (((Stack) this.tabStacks.get(this.currentTab)).size() == 1) {
            int nextTabDepth = 0;
            Stack<Fragment> nextTabStack = (Stack) this.tabStacks.get(tabOrder.get(1));
            if (nextTabStack.size() > 1) {
                nextTabDepth = nextTabStack.size();
                goToNextTab();
            }
            // nextTabDepth stays 0 when no switch to the next tab happened, which sends control to the
            // history branch.
            if (nextTabDepth <= 1) {
                if (tabHistory.size() > 1) {
                    goToPreviousTab();
                }else{
                    finish();
                }
            }
        } else {
            popBackStack();
        }
    }

    /**
     * Called on every tab switch so that tabOrder and tabHistory stay in step with what is on
     * screen.
     */
    public void pushTab(String tab) {
        //Sort the tabOrder list: move tab from wherever it is, to the front of tabOrder list
        StackListUtils.moveToFront(tabOrder, tab);
        StackListUtils.pushFront(tabHistory, tab);
    }

    public final int tabIdToMenuId(String tabId) {
        // Inverse of navigationListener's mapping; unknown keys give 0.
        switch (tabId) {
            case "tab_account":
                return R.id.main_bottom_nav_tab_account;
            case "tab_categories":
                return R.id.main_bottom_nav_tab_categories;
            case "tab_home":
                return R.id.main_bottom_nav_tab_home;
            case "tab_mylibrary":
                return R.id.main_bottom_nav_tab_mylibrary;
            case "tab_search":
                return R.id.main_bottom_nav_tab_search;
            default:
                return 0;
        }
    }

    /**
     * Has three cases. A tap on the current tab pops it to its root. The first visit to a tab
     * places its root fragment, and later visits show the top of its stack over currentFragment.
     * currentTab and BaseFragment's copy are set before any transaction runs.
     */
    public void selectTab(String tab) {
        if (this.currentTab != null && this.currentTab.equals(tab)) {
            popTabToRoot(tab, false);
            return;
        }
        this.currentTab = tab;
        BaseFragment.setCurrentTab(currentTab);
        // A stack is empty only before the tab's first visit since the last setupTabs, which
        // includes just after logout.
        if (((Stack) this.tabStacks.get(tab)).size() == 0) {
            switch (tab) {
                case "tab_account":
                    // Passes the shared tabStacks and the tab key along with the root, which is
                    // shown in frame_layout in place of currentFragment.
                    FragmentNavigator.replaceFragment(getSupportFragmentManager(), this.tabStacks, tab, accountFragment, R.id.frame_layout, this.currentFragment, true);
                    pushTab(tab);
                    setCurrentFragment(accountFragment);
                    return;
                case "tab_categories":
                    FragmentNavigator.replaceFragment(getSupportFragmentManager(), this.tabStacks, tab, categoriesFragment, R.id.frame_layout, this.currentFragment, true);
                    pushTab(tab);
                    setCurrentFragment(categoriesFragment);
                    return;
                case "tab_home":
                    FragmentNavigator.replaceFragment(getSupportFragmentManager(), this.tabStacks, tab, homeFragment, R.id.frame_layout, this.currentFragment, true);
                    pushTab(tab);
                    setCurrentFragment(homeFragment);
                    return;
                case "tab_mylibrary":
                    FragmentNavigator.replaceFragment(getSupportFragmentManager(), this.tabStacks, tab, myLibraryFragment, R.id.frame_layout, this.currentFragment, true);
                    pushTab(tab);
                    setCurrentFragment(myLibraryFragment);
                    return;
                case "tab_search":
                    FragmentNavigator.replaceFragment(getSupportFragmentManager(), this.tabStacks, tab, searchFragment, R.id.frame_layout, this.currentFragment, true);
                    pushTab(tab);
                    setCurrentFragment(searchFragment);
                    return;
                default:
                    return;
            }
        }
        FragmentNavigator.showAndHide(getSupportFragmentManager(), (Fragment) ((Stack) tabStacks.get(tab)).lastElement(), this.currentFragment);
        pushTab(tab);
        setCurrentFragment((Fragment) ((Stack) this.tabStacks.get(tab)).lastElement());
    }

    /**
     * Runs only while the player service is running. It takes the latest stored book, or falls
     * back to a sample book the service is playing. With no book, it hides the bar. The title is
     * set only when the chapter file exists, and otherwise the bar is hidden through
     * btnHideFixedAudioBookLayout, which also stops playback. Any exception leaves the bar as it
     * was.
     */
    public void updateFixedPlayer() {
        try {
            if (isServiceRunning(AudioBookPlayerService.class)) {
                AudioBookStorageUtilities utilities = new AudioBookStorageUtilities(appContext);
                if (!utilities.canShowFixedLayout()) {
                    return;
                }
                currentBook = utilities.getLatestBook();
                if (currentBook == null) {
                    if (playerService != null && playerService.isPlaying()) {
                        // The sample marker is compared as the string "true".
                        if (playerService.getBookData().IsBookSample.equals("true")) {
                            currentBook = playerService.getBookData();
                            AppConfig.isSampleMode = true;
                            AppConfig.playing = true;
                        }
                    }
                }
                if (currentBook == null) {
                    btnHideFixedAudioBookLayout(null);
                    return;
                }
                RelativeLayout fixedLayout = findViewById(R.id.fixed_audio_book_layout);
                fixedLayout.setVisibility(View.VISIBLE);
                TextView fixedAudioBookTitle = findViewById(R.id.fixed_audio_book_Title);
                // Consumes every touch event and opens the full player on ACTION_DOWN only.
                fixedAudioBookTitle.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        btnFixedAudioBookLayout(null);
                    }
                    return true;
                });
                ImageButton playPauseBtn = findViewById(R.id.fixed_audio_book_play_pause);
                // The icon follows the static AppConfig.playing flag, not
                // playerService.isPlaying().
                if (AppConfig.playing) {
                    playPauseBtn.setImageResource(R.drawable.audiobook_pause_black_36dp);
                } else {
                    playPauseBtn.setImageResource(R.drawable.audiobook_play_black_36dp);
                }
                currentChapterIndex = utilities.getLatestChapterIndex();

                if (isChapterDownloaded(currentBook, currentChapterIndex)) {
                    fixedAudioBookTitle.setText(currentBook.audioBooksTableOfContents.get(currentChapterIndex).getChapterTitle() + " - " + currentBook.BookTitle);
                } else {
                    btnHideFixedAudioBookLayout(findViewById(R.id.fixed_audio_book_close));
                }
            }
        } catch (Exception e) {
        }

    }

    public void showFragmentInTab(String tabId, boolean canGoBack, Fragment fragment) {
        // The outgoing fragment is always the top of the current tab, even when tabId names
        // another tab.
        FragmentNavigator.switchFragment(getSupportFragmentManager(), this.tabStacks, tabId, fragment, getCurrentTabFragment(), R.id.frame_layout, canGoBack);
        setCurrentFragment(fragment);
    }

    public void showFragment(boolean canGoBack, Fragment fragment) {
        showFragmentInTab(this.currentTab, canGoBack, fragment);
    }

    public void showProgress() {
        this.progressDialog = ProgressDialog.show(this, "", "لطفا منتظر بمانید...", true);
    }

    /**
     * Posts the session credentials and API key as form parameters with Ion, whose callback runs
     * on the main thread. A null response or an error ends in the caught exception with nothing
     * more done. On Result "1", it clears the default preferences, blanks the static UserSession
     * fields, runs SessionCleaner and rebuilds the tabs without inflating the menu again.
     */
    public void logout() {
        if (AppConfig.isNetworkAvailable(this)) {
            showProgress();

            Ion.with(this)
                    .load(ApiUrls.getBaseUrl())
                    .setBodyParameters(ApiUrls.createLogoutParams(
                            UserSession.username,
                            UserSession.password,
                            UserSession.token,
                            AppConfig.apiKey
                    ))
                    .asJsonObject()
                    .setCallback((e, response) -> {
                        try {
                            // The dialog is dismissed before parsing, so it closes even when
                            // reading the response throws.
                            dismissProgress();
                            String result = response.get("Result").getAsString();
                            if (result.equals("1")) {
                                preferences.edit().clear().apply();
                                UserSession.email = "";
                                UserSession.displayName = "";
                                UserSession.password = "";
                                UserSession.username = "";
                                UserSession.isLoggedIn = false;
                                SessionCleaner.clear(this);
                                setupTabs(false);
                            }
                        } catch (Exception ignored) {

                        }
                    });
        } else {
            toastManager.showToast(getResources().getString(R.string.network_problem_msg), Toast.LENGTH_LONG);
        }
    }

    public void confirmLogout() {
        // Only the positive button's listener starts logout.
        DialogHelper.showDialog(this, "آیا مطمئن هستید؟", "با خروج از حساب کاربری همه فایل‌های دانلود شده حذف خواهد شد.", "بله",
                (dialog, which) -> {
                    logout();
                }, "خیر", null, null);
    }

    /**
     * Opens the full player for currentBook. The book is passed as a Serializable, together with
     * the session token and an action string the player screen can test for. The slide-up
     * animation plays on the new screen while this one stays in place.
     */
    public void btnFixedAudioBookLayout(View view) {
        try {
            if (currentBook != null) {
                Intent intent = new Intent(this, AudioBook2Activity.class);
                Bundle options = new Bundle();
                options.putSerializable("audioBook_tableOfContents", currentBook);
                options.putString("tokenId", UserSession.token);
                intent.setAction("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FROM_NOTIFICATION_OR_FIXED_AUDIO_BOOK_LAYOUT");
                intent.putExtras(options);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
            }
        } catch (Exception e) {
        }
    }

    /**
     * If the player is playing, it pauses. Otherwise it resumes when the service has a current
     * chapter and an active session. In any other case it starts currentBook at the chapter index
     * that updateFixedPlayer last read. Nothing happens before the player binder has arrived.
     */
    public void btnFixedAudioBookPlayPause(View view) {
        try {
            if (playerService == null) return;
            if (playerService.isPlaying()) {
                playerService.pausePlayback();
            } else {
                if (playerService.getCurrentToc() != null && playerService.isPlaybackActive()) {
                    playerService.startPlayback();
                } else {
                    playerService.playBook(currentBook, currentChapterIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the bar, stops playback unless the player is already STOPPED, and stores the hidden
     * state through AudioBookStorageUtilities. Any failure is swallowed, so the bar may be hidden
     * even when the later steps did not run.
     */
    public void btnHideFixedAudioBookLayout(View view) {
        try {
            findViewById(R.id.fixed_audio_book_layout).setVisibility(View.GONE);
            if (serviceBound && !playerService.getPlayerStatus().equals(AudioBookPlayerService.MediaPlayerStatus.STOPPED)) {
                playerService.stopPlayback();
            }
            AudioBookStorageUtilities utilities = new AudioBookStorageUtilities(appContext);
            utilities.setFixedLayout(false);
        } catch (Exception e) {
        }
    }
}
