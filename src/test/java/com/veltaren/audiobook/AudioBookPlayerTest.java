/*
 * Drives the player screen AudioBook2Activity through its controls, dialogs and menu, with both
 * services bound from the fixture. Each test builds its own fixture, because the owned book and
 * the sample need different constructor arguments; tearDown stops the player and the server.
 * openPlaying opens the book from the library and returns once chapter 1 is downloaded and
 * playing. click performs a click and drains the main looper. savedPosition, timerThreads and
 * serverBookmarks read the saved position, the number of live timer threads and the server's
 * bookmarks for book 103, so the tests can check results outside the screen.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;
import com.veltaren.R;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.audiobook.view.ui.AudioBookDetailActivity;
import com.veltaren.util.AudioBookStorageUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.SignedIn;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.AudioBookBookmarksFragment;
import unnamed.UserSession;

/** The player screen driven through its controls, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionDispatch.class, ShadowSpeedPlayer.class})
public class AudioBookPlayerTest {
    private AudioFixture fx;

    @After
    public void tearDown() {
        fx.stop();
    }

    /** Opens the library book and waits until chapter 1 is downloaded and playing. */
    private ActivityController<AudioBook2Activity> openPlaying() throws Exception {
        ActivityController<AudioBook2Activity> controller = fx.open("ACTIVITY_STARTED_FROM_MY_LIBRARY");
        SignedIn.await(() -> fx.player.isPlaying());
        // Applies pending data-binding changes so the views reflect the current state before the
        // tests read them.
        controller.get().binding.executePendingBindings();
        return controller;
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private int savedPosition() {
        return new AudioBookStorageUtilities(fx.app).getLastListenedPosition(103).audioBookLastListenedPosition;
    }

    private static long timerThreads() {
        // java.util.Timer names its threads Timer-N by default, so this count shows whether the
        // screen's timers are still alive.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    private JsonArray serverBookmarks() throws Exception {
        // Blocks on get() until the server returns its bookmark list for book 103 under the
        // session token.
        return Ion.with(fx.app).load(ApiUrls.getBaseUrl()).setBodyParameters(ApiUrls.createGabbParams(UserSession.token, "103")).asJsonArray().get();
    }

    @Test
    public void libraryBookShowsItsCoverDownloadsChapterOneThenPlaysPausesAndSkipsForward() throws Exception {
        fx = new AudioFixture(false);
        // the cover where My Library saves it (MyLibraryFragment.downloadCovers)
        File cover = new File(fx.app.getExternalFilesDir("covers"), AppConfig.toFileName(fx.book.ImageUrl));
        // Copies the cover from the server into the covers directory, so the screen finds it
        // locally.
        try (java.io.InputStream in = new java.net.URL(fx.book.ImageUrl).openStream()) {
            java.nio.file.Files.copy(in, cover.toPath());
        }
        AudioBook2Activity activity = openPlaying().get();
        assertNotNull(activity.coverBitmap);
        // The bitmap shown must be the very instance the screen decoded, not a second copy.
        assertSame(activity.coverBitmap, ((android.graphics.drawable.BitmapDrawable) activity.binding.coverImage.getDrawable()).getBitmap());
        // Only chapter 1 is downloaded on opening. Its temp file has already been renamed, and
        // chapter 2 has not been fetched.
        assertTrue(fx.chapterFile(0).length() > 0);
        assertFalse(new File(fx.app.getExternalFilesDir("AudioBooks"), "temp-1031").exists());
        assertFalse(fx.chapterFile(1).exists());
        assertEquals(1031, fx.player.getCurrentToc().getAudioBooksTableOfContentsID());

        // While playing, the play button pauses and the position is saved.
        click(activity.binding.playControls.playButton);
        SignedIn.await(() -> !fx.player.isPlaying());
        assertEquals(AudioBookPlayerService.MediaPlayerStatus.PAUSED, fx.player.getPlayerStatus());
        int paused = savedPosition();

        // Forward skips 15 seconds from the paused position.
        click(activity.binding.playControls.forwardButton);
        // the player runs on for the moment the pause takes to arrive
        SignedIn.await(() -> savedPosition() >= paused + 15000 && savedPosition() < paused + 16000);
        click(activity.binding.playControls.backwardButton);
        // The backward step lands at the chapter's start here, so the test waits for a saved
        // position of 0.
        SignedIn.await(() -> savedPosition() == 0);
    }

    @Test
    public void speedIsKeptAfterReopeningAndTheTimerRunsFifteenMinutes() throws Exception {
        fx = new AudioFixture(false);
        // A baseline count, taken before the screen starts its timers.
        long timers = timerThreads();
        ActivityController<AudioBook2Activity> controller = openPlaying();
        AudioBook2Activity activity = controller.get();
        click(activity.binding.bottomSection.speedButton);
        click(activity.speedDialog.binding.speed150);
        assertEquals(1.5f, new AudioBookStorageUtilities(fx.app).getPlaybackSpeed(), 0f);
        // The chosen speed is stored and also applied to the running player.
        assertEquals(1.5f, fx.player.playbackSpeed, 0f);

        click(activity.binding.bottomSection.timerButton);
        // Executes the timer dialog's pending bindings before its option is clicked.
        activity.timerDialog.binding.executePendingBindings();
        click(activity.timerDialog.binding.option15Minutes);
        assertEquals(15, AudioBookPlayerService.sleepTimerState);
        assertNotNull(fx.player.sleepTimer);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The timer covers 15 minutes, so 900000 ms minus about one second of looper time falls
        // between 14 and 15 minutes.
        assertTrue(fx.player.sleepRemainingMs > 14 * 60000 && fx.player.sleepRemainingMs < 15 * 60000);

        controller.pause().stop().destroy();
        // The activity itself is the service connection, so it must be among the unbound
        // connections after destroy.
        assertTrue(org.robolectric.Shadows.shadowOf(fx.app).getUnboundServiceConnections().contains(activity));
        // the closed screen's download and progress timers end with it
        SignedIn.await(() -> timerThreads() <= timers);
        activity = fx.open("ACTIVITY_STARTED_FROM_MY_LIBRARY").get();
        activity.binding.executePendingBindings();
        // The reopened screen shows the label for the speed kept in storage, not the default.
        assertEquals("۱.۵x", activity.binding.bottomSection.speedText.getText().toString());
    }

    @Test
    public void bookmarkGoesToServerAndRoomAndIsListedAndDeletedOnTheDetailScreen() throws Exception {
        fx = new AudioFixture(false);
        ActivityController<AudioBook2Activity> controller = openPlaying();
        click(controller.get().binding.bottomSection.bookmarkButton);
        // The toast confirms the bookmark was made, and the test waits for it before querying the
        // server.
        SignedIn.await(() -> "نشان شد.".equals(ShadowToast.getTextOfLatestToast()));
        JsonArray onServer = serverBookmarks();
        assertEquals(1, onServer.size());
        // The server stores the bookmark's chapter in the field abtocid, which must be 1031.
        assertEquals(1031, onServer.get(0).getAsJsonObject().get("abtocid").getAsInt());
        controller.pause().stop().destroy();
        fx.open("ACTIVITY_STARTED_FROM_MY_LIBRARY");

        // The detail screen gets the same book extra as the player.
        Intent intent = new Intent(fx.app, AudioBookDetailActivity.class).putExtra("audioBook_tableOfContents", fx.book);
        AudioBookDetailActivity detail = Robolectric.buildActivity(AudioBookDetailActivity.class, intent).setup().get();
        // Page 0 holds the bookmarks tab. The looper is drained so its fragment is created.
        detail.binding.viewPager.setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        AudioBookBookmarksFragment tab = null;
        for (Object f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioBookBookmarksFragment) tab = (AudioBookBookmarksFragment) f;
        }
        // The copy is effectively final, so the lambda below can use it.
        AudioBookBookmarksFragment bookmarks = tab;
        SignedIn.await(() -> bookmarks.adapter.getItemCount() == 1);
        RecyclerView list = bookmarks.binding.bookmarkList;
        // Without a measure and layout pass, the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The row shows the title of the bookmarked chapter 1031.
        assertEquals("The Quay", ((android.widget.TextView) row.findViewById(R.id.bookmark_title)).getText().toString());

        click((ImageView) row.findViewById(R.id.delete_button));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedIn.await(() -> bookmarks.adapter.getItemCount() == 0);
        assertEquals(View.VISIBLE, bookmarks.binding.emptyView.getVisibility());
        // Deleting removes the bookmark from the list, shows the empty view and removes it from
        // the server too.
        assertEquals(0, serverBookmarks().size());
    }

    @Test
    public void sampleBookPlaysItsSampleChapterOnlyAndDisablesSpeedTimerAndBookmarks() throws Exception {
        fx = new AudioFixture(true);
        AudioBook2Activity activity = fx.open("ACTIVITY_STARTED_FOR_PLAYING_AUDIO_BOOK_SAMPLE").get();
        SignedIn.await(() -> fx.player.isPlaying());
        activity.binding.executePendingBindings();
        // Opening with the sample action puts the screen in sample mode.
        assertTrue(activity.isSample);
        // the sample's cover is fetched once, where the screen reads it
        SignedIn.await(() -> activity.binding.coverImage.getDrawable() != null);
        // The sample's cover is saved under the book id in the covers directory.
        assertTrue(new File(fx.app.getExternalFilesDir("covers"), "103.jpg").exists());

        String disabled = activity.getString(R.string.disabled_feature_message);
        for (View button : new View[]{activity.binding.bottomSection.speedButton, activity.binding.bottomSection.timerButton, activity.binding.bottomSection.bookmarkButton}) {
            // Toasts are cleared before each button, so each check sees only the toast that button
            // showed.
            ShadowToast.reset();
            click(button);
            assertEquals(disabled, ShadowToast.getTextOfLatestToast());
        }
        // The disabled buttons never create their dialogs.
        assertNull(activity.speedDialog);
        assertNull(activity.timerDialog);

        // Picking the second chapter is ignored in sample mode, so the chapter index and id stay
        // on 1031.
        activity.chapterSelection.setSelectedChapter(1);
        assertEquals(0, activity.chapterPosition);
        assertEquals(1031, activity.currentChapter.getAudioBooksTableOfContentsID());
    }

    @Test
    public void sampleInTheLibraryOpensThePlayerInSampleMode() throws Exception {
        fx = new AudioFixture(true);
        AudioBook2Activity activity = fx.open("ACTIVITY_STARTED_FROM_MY_LIBRARY").get();
        // The sample is detected from the book itself, even when the screen is opened with the
        // library action.
        assertTrue(activity.isSample);
        activity.chapterSelection.setSelectedChapter(1);
        assertEquals(0, activity.chapterPosition);
    }

    @Test
    public void launchedWithoutAnActionItOpensTheBook() throws Exception {
        fx = new AudioFixture(false);
        Intent intent = new Intent(fx.app, AudioBook2Activity.class).putExtra("audioBook_tableOfContents", fx.book).putExtra("tokenId", UserSession.token);
        AudioBook2Activity activity = Robolectric.buildActivity(AudioBook2Activity.class, intent).setup().get();
        // With no action, the screen opens the owned book at chapter 1031, not in sample mode.
        assertFalse(activity.isSample);
        assertEquals(1031, activity.currentChapter.getAudioBooksTableOfContentsID());
    }

    @Test
    public void fromTheNotificationItWaitsAtTheSavedPlaceAndItsToolbarSharesCommentsAndSetsAutoDownload() throws Exception {
        fx = new AudioFixture(false);
        // The chapter is already on the device and a position of 12000 ms is saved. Opening from
        // the notification shows that progress without starting playback.
        java.nio.file.Files.write(fx.chapterFile(0).toPath(), new byte[]{1, 2, 3});
        new AudioBookStorageUtilities(fx.app).saveLastListenedPosition(new com.veltaren.data.AudioBookLastListenedPosition(103, 1031, 12000));
        AudioBook2Activity activity = fx.open("ACTIVITY_STARTED_FROM_NOTIFICATION_OR_FIXED_AUDIO_BOOK_LAYOUT").get();
        ShadowLooper.idleMainLooper();
        assertFalse(fx.player.isPlaying());
        assertEquals(12000, activity.viewModel.getProgress().getValue());

        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(activity);
        screen.clickMenuItem(R.id.share);
        // The share item launches a chooser whose EXTRA_INTENT carries the text, ending in the
        // book's link path.
        Intent shared = screen.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("/go/b103"));
        screen.clickMenuItem(R.id.comments);
        String comments = screen.getNextStartedActivity().getStringExtra("url");
        // The comments item opens a screen with a url extra on the fixture server, naming book
        // 103.
        assertTrue(comments.startsWith(fx.signedIn.server.baseUrl() + "/store?comments=1") && comments.contains("book-id=103"));

        screen.clickMenuItem(R.id.auto_download);
        android.widget.PopupMenu options = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Auto-download starts checked, and clicking its item turns it off in storage.
        assertTrue(options.getMenu().getItem(0).isChecked());
        org.robolectric.Shadows.shadowOf(options).getOnMenuItemClickListener().onMenuItemClick(options.getMenu().getItem(0));
        assertFalse(new AudioBookStorageUtilities(fx.app).isAutoDownload());
    }
}
