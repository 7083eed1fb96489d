/*
 * Drives MediaPlayerService and DownloadManagerService through the intents and static fields their
 * screens used. Each player test writes chapter 0 of the fixture's book from the stub server with
 * Ion. It starts the service with an ACTION_NEW_PLAY intent that carries the book and a bookmark
 * as Gson JSON, and sets a PlaybackListener between create and startCommand. It then checks
 * AppConfig's static flags, the foreground notification and the stored bookmark. The download test
 * hands a queued entry to the shadow DownloadManager, plays the system's part itself and checks
 * the finish broadcast. setUp builds a fresh AudioFixture before each test and tearDown stops it.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.services.DownloadManagerService;
import com.veltaren.services.MediaPlayerService;
import com.veltaren.util.AudioBookStorageUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.SignedIn;
import unnamed.AppConfig;
import unnamed.AudioBookChapterAdapter;
import unnamed.DownloadEntry;
import unnamed.DownloadQueue;

/** The older player and download services, started the way their screens started them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSpeedPlayer.class})
public class OlderAudioServicesTest {
    private AudioFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new AudioFixture(false);
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    // Joins the book's FileUrl and the chapter's file name with a slash: FileUrl "base" and file
    // "a.mp3" give "base/a.mp3".
    private String chapterUrl(int index) {
        return fx.book.FileUrl + "/" + fx.book.audioBooksTableOfContents.get(index).getChapterFileName();
    }

    @Test
    public void playerPlaysTheDownloadedChapterItsIntentNamesAndSavesThePositionWhenStopped() throws Exception {
        // get() blocks until the file is written, so the service finds chapter 0 on disk when it
        // starts.
        Ion.with(fx.app).load(chapterUrl(0)).write(fx.chapterFile(0)).get();
        AudioBookStorageUtilities storage = new AudioBookStorageUtilities(fx.app);
        // Stores book 103 at chapter 1031 and 0 ms, so stopping later has a record to overwrite.
        AudioBookLastListenedPosition start = new AudioBookLastListenedPosition(103, 1031, 0);
        storage.saveLastListenedPosition(start);
        // The service reads both the book and the bookmark as Gson JSON strings, not as
        // parcelables.
        Intent play = new Intent(fx.app, MediaPlayerService.class).setAction("com.veltaren.ACTION_NEW_PLAY")
                .putExtra("BookData", new Gson().toJson(fx.book)).putExtra("AudioBookLastListenedPosition", new Gson().toJson(start));
        // create() runs only onCreate, and the intent is delivered by startCommand below, so the
        // listener set in between hears the very first callback.
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class, play).create();
        MediaPlayerService service = controller.get();
        List<String> calls = new ArrayList<>();
        // the screen that binds the player hands it its listener
        service.setPlaybackCallback(new AudioBookPlayerService.PlaybackListener() {
            public void onPlaybackStarted() { calls.add("started"); }
            public void onPlaybackPaused() { calls.add("paused"); }
            public void onPlaybackStopped() { }
            public void onTrackCompleted() { }
            public void onPlaybackChanged(BookData bookData, AudioBooksTableOfContent toc, boolean isPlaying) { calls.add("failed"); }
            public void onPositionChanged(int position) { }
            public void onSleepTimerTick(int remainingMs) { }
        });
        controller.startCommand(0, 1);
        SignedIn.await(service::isPlaying);
        // Exactly one call came in: a started callback. onPlaybackChanged was not called, since it
        // would have added "failed".
        assertEquals(List.of("started"), calls);
        // The service keeps its state in AppConfig's static fields; 1031 is the chapter id from
        // the bookmark.
        assertTrue(AppConfig.playing);
        assertEquals(1031, AppConfig.currentTocId);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(fx.book.BookTitle, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // Moving the main clock 5 s lets the shadow player's position reach 5000 ms before the
        // stop.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The stop action goes to the same service instance, with start id 2, and must save the
        // position before the service stops itself.
        controller.withIntent(new Intent(fx.app, MediaPlayerService.class).setAction("com.veltaren.ACTION_STOP_SERVICE")).startCommand(0, 2);
        assertFalse(AppConfig.playing);
        assertTrue(shadowOf(service).isStoppedBySelf());
        AudioBookLastListenedPosition saved = storage.getLastListenedPosition(103);
        assertEquals(1031, saved.audioBooksTableOfContentsId);
        // The position is at least 5000 ms because of the 5 s idle above.
        assertTrue(saved.audioBookLastListenedPosition >= 5000);
    }

    /** A screen's listener that wants nothing from the player. */
    private static AudioBookPlayerService.PlaybackListener quiet() {
        // Each method is empty, so the service may call any of them without effect on the test.
        return new AudioBookPlayerService.PlaybackListener() {
            public void onPlaybackStarted() { }
            public void onPlaybackPaused() { }
            public void onPlaybackStopped() { }
            public void onTrackCompleted() { }
            public void onPlaybackChanged(BookData bookData, AudioBooksTableOfContent toc, boolean isPlaying) { }
            public void onPositionChanged(int position) { }
            public void onSleepTimerTick(int remainingMs) { }
        };
    }

    // Builds the service, gives it a quiet listener before any intent arrives, and starts it at
    // chapterId and a position in ms with start id 1. The returned controller lets the caller send
    // later intents to the same instance or destroy it.
    private ServiceController<MediaPlayerService> play(int chapterId, int position) {
        Intent play = new Intent(fx.app, MediaPlayerService.class).setAction("com.veltaren.ACTION_NEW_PLAY").putExtra("BookData", new Gson().toJson(fx.book))
                .putExtra("AudioBookLastListenedPosition", new Gson().toJson(new AudioBookLastListenedPosition(103, chapterId, position)));
        ServiceController<MediaPlayerService> controller = Robolectric.buildService(MediaPlayerService.class, play).create();
        controller.get().setPlaybackCallback(quiet());
        return controller.startCommand(0, 1);
    }

    @Test
    public void firstListeningShowsItsNotificationResumesWherePausedAndEndsItsSession() throws Exception {
        Ion.with(fx.app).load(chapterUrl(0)).write(fx.chapterFile(0)).get();
        // nothing is stored yet for this book
        ServiceController<MediaPlayerService> controller = play(1031, 0);
        MediaPlayerService service = controller.get();
        SignedIn.await(service::isPlaying);
        assertEquals(fx.book.BookTitle, shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The flag is static, so finally sets it back to true; otherwise a failed assertion would
        // leave it off for the tests that follow.
        AudioBookStorageUtilities.autoSaveBookmark = false;
        try {
            // After 20 s of playback a pause and resume must carry on from there: 15000 ms or more
            // shows that playback did not start over at 0.
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            service.pausePlayback();
            service.resumePlayback();
            ShadowLooper.idleMainLooper();
            assertTrue(service.player.getCurrentPosition() >= 15000);
        } finally {
            AudioBookStorageUtilities.autoSaveBookmark = true;
        }
        controller.destroy();
        // Reads MediaSessionCompat's inner implementation by reflection to check that destroying
        // the service released its media session.
        assertTrue((boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(service.mediaSession, "mImpl"), "mDestroyed"));
    }

    @Test
    public void playerErrorKeepsTheBookmarkAndAMissingChapterFreesThePlayer() throws Exception {
        Ion.with(fx.app).load(chapterUrl(0)).write(fx.chapterFile(0)).get();
        AudioBookStorageUtilities storage = new AudioBookStorageUtilities(fx.app);
        // The stored position and the starting position are both 20000 ms, so any other value
        // written after the error would show.
        storage.saveLastListenedPosition(new AudioBookLastListenedPosition(103, 1031, 20000));
        ServiceController<MediaPlayerService> controller = play(1031, 20000);
        MediaPlayerService service = controller.get();
        SignedIn.await(service::isPlaying);
        // A server-died error must stop playback but leave the bookmark at 20000.
        shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(20000, storage.getLastListenedPosition(103).audioBookLastListenedPosition);
        assertFalse(AppConfig.playing);

        // the second chapter was never downloaded
        MediaPlayer player = service.player;
        // Chapter 1032 has no local file, so starting it must release the old player, which the
        // shadow records as END.
        controller.withIntent(new Intent(fx.app, MediaPlayerService.class).setAction("com.veltaren.ACTION_NEW_PLAY").putExtra("BookData", new Gson().toJson(fx.book))
                .putExtra("AudioBookLastListenedPosition", new Gson().toJson(new AudioBookLastListenedPosition(103, 1032, 0)))).startCommand(0, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // a start without an action, as a restart or a bare start of the service brings
        controller.withIntent(new Intent(fx.app, MediaPlayerService.class)).startCommand(0, 3);
        assertFalse(service.isPlaying());
    }

    @Test
    public void downloadServiceHandsTheChapterToTheSystemAndNamesTheFileWhenTheSystemReportsItDone() throws Exception {
        // Chapter 1031 of book 103 at chapter 0's URL, still pending; startDownload moves it to
        // RUNNING in the queue.
        DownloadEntry entry = new DownloadEntry(1031, 103, chapterUrl(0), DownloadManager.STATUS_PENDING);
        DownloadQueue queue = new DownloadQueue(fx.app);
        // Started with no intent extras; the entry reaches the service through startDownload
        // instead.
        ServiceController<DownloadManagerService> controller = Robolectric.buildService(DownloadManagerService.class).create().startCommand(0, 1);
        DownloadManagerService service = controller.get();
        // the chapter list of the older screen hands the service its adapter and the chapter
        DownloadManagerService.chapterListAdapter = new AudioBookChapterAdapter(fx.book, queue, fx.player, fx.downloads, null);
        // Set to true as a screen would set it mid-download; the finished download must clear it.
        AudioBookChapterAdapter.isDownloading = true;
        service.startDownload(entry, service);
        assertEquals(DownloadManager.STATUS_RUNNING, queue.getAll().get(0).getStatus());
        // The shadow DownloadManager keeps the request under the id that startDownload stored in
        // the entry.
        DownloadManager.Request request = shadowOf((DownloadManager) fx.app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(entry.getDownloadId());
        assertEquals(chapterUrl(0), shadowOf(request).getUri().toString());

        List<Integer> finished = new ArrayList<>();
        // Collects chapter ids from the local finish broadcast; an intent without the extra would
        // add 0.
        LocalBroadcastManager.getInstance(fx.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getIntExtra("com.veltaren.AudioBookActivity.DOWNLOADED_CHAPTER_ID", 0));
            }
        }, new IntentFilter("com.veltaren.AudioBookActivity.INTENT_FILTER_CHAPTER_DOWNLOAD_FINISHED"));
        // as the system does: the file where the request asked, then the broadcast with its id
        Ion.with(fx.app).load(chapterUrl(0)).write(new File(shadowOf(request).getDestination().getPath())).get();
        // The service matches the completed download by its id. It must then name the file as
        // chapter 0's, empty the queue and broadcast chapter 1031.
        fx.app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, entry.getDownloadId()));
        SignedIn.await(() -> !finished.isEmpty());
        assertEquals(List.of(1031), finished);
        assertTrue(fx.chapterFile(0).length() > 0);
        assertTrue(queue.getAll().isEmpty());
        assertFalse(AudioBookChapterAdapter.isDownloading);
        // a tap on the system's download notification opens the app in a task of its own
        fx.app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        // Broadcasts are delivered on the main looper, so the looper is idled before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        assertTrue((shadowOf(fx.app).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // as the system does once nothing uses it: its IntentService thread ends
        controller.destroy();
    }
}
