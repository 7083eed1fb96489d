/*
 * Tests the playback service on its own, with the session and speed shadows installed and no
 * screen. Each test gets a fresh fixture and that fixture's already-started player, plus storage
 * to read the saved position for book 103. setUp writes a three-byte file for each of the two
 * chapters so the player finds them on the device; the fixture's media info provider gives every
 * source a 60-second length. play waits until playback has actually started. command sends an
 * action intent through onStartCommand and then drains the main looper, so any posted work is done
 * before the assertions run.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.util.AudioBookStorageUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.SignedIn;
import unnamed.AppConfig;

/** The playback service: its actions, notification, focus and noise handling, and the rules of positions, chapters and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionDispatch.class, ShadowSpeedPlayer.class})
public class AudioBookPlayerServiceTest {
    private AudioFixture fx;
    private AudioBookPlayerService player;
    private AudioBookStorageUtilities storage;

    @Before
    public void setUp() throws Exception {
        fx = new AudioFixture(false);
        player = fx.player;
        storage = new AudioBookStorageUtilities(fx.app);
        // The file contents don't matter, because the shadow player takes the duration from the
        // fixture's provider.
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(fx.chapterFile(i))) {
                out.write(new byte[]{1, 2, 3});
            }
        }
    }

    @After
    public void tearDown() {
        // Sample mode is a static flag, so it is reset here to keep it from carrying into the next
        // test.
        AppConfig.isSampleMode = false;
        fx.stop();
    }

    private void play(int chapter) throws Exception {
        player.playBook(fx.book, chapter);
        // playBook may start playback later on, hence the wait rather than an immediate check.
        SignedIn.await(() -> player.isPlaying());
    }

    private void command(String action) {
        player.onStartCommand(new Intent(fx.app, AudioBookPlayerService.class).setAction(action), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private AudioBookLastListenedPosition saved() {
        // Reads the position saved for book 103, the fixture's book.
        return storage.getLastListenedPosition(103);
    }

    @Test
    public void notificationOpensThePlayerAndIntentActionsFocusAndNoiseDriveIt() throws Exception {
        play(0);
        Notification notification = shadowOf(player).getLastForegroundNotification();
        assertEquals("AudioBookPlayer", notification.getChannelId());
        assertNotNull(((NotificationManager) fx.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("AudioBookPlayer"));
        // The second notification action is the play/pause toggle. It reads Pause while playing
        // and Play once paused.
        assertEquals("Pause", notification.actions[1].title.toString());
        List<Intent> opened = Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
        Intent open = opened.get(opened.size() - 1);
        assertEquals(AudioBook2Activity.class.getName(), open.getComponent().getClassName());
        // The notification's content intent opens the player screen with this action, which the
        // screen tests handle as a launch from the notification.
        assertEquals(AudioFixture.ACTION + "ACTIVITY_STARTED_FROM_NOTIFICATION_OR_FIXED_AUDIO_BOOK_LAYOUT", open.getAction());

        command("action_pause");
        assertFalse(player.isPlaying());
        // The notification is posted again under id 101 when playback pauses.
        Notification paused = shadowOf((NotificationManager) fx.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals("Play", paused.actions[1].title.toString());
        command("action_play");
        assertTrue(player.isPlaying());

        // The becoming-noisy broadcast must pause playback, as happens when headphones are
        // unplugged.
        fx.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        command("action_play");
        // A transient focus loss pauses playback, and the following gain resumes it.
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        player.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        ShadowLooper.idleMainLooper();
        assertTrue(player.isPlaying());
    }

    private ShadowMediaPlayer.State state(MediaPlayer mediaPlayer) {
        return ((ShadowMediaPlayer) Shadow.extract(mediaPlayer)).getState();
    }

    @Test
    public void aNewBookOrTheNextChapterReleasesTheOldPlayerAndTheEndReleasesTheReceiverAndTheSaveTask() throws Exception {
        play(0);
        // The current MediaPlayer is read from a private field, so the test can tell whether it
        // was released (the shadow's END state).
        MediaPlayer first = ReflectionHelpers.getField(player, "mediaPlayer");
        command("action_new_audio_book");
        assertEquals(ShadowMediaPlayer.State.END, state(first));

        // action_new_audio_book leaves a fresh idle player. Starting a book must release even that
        // player, which never played anything.
        MediaPlayer idle = ReflectionHelpers.getField(player, "mediaPlayer");
        play(0);
        assertEquals(ShadowMediaPlayer.State.END, state(idle));
        MediaPlayer playing = ReflectionHelpers.getField(player, "mediaPlayer");
        // Moving to another chapter replaces and releases the playing instance too.
        play(1);
        assertEquals(ShadowMediaPlayer.State.END, state(playing));

        player.onDestroy();
        Handler handler = ReflectionHelpers.getField(player, "handler");
        // After onDestroy, no pending run of the periodic save task may remain on the service
        // handler.
        assertFalse(handler.hasCallbacks(player.periodicSaveTask));
        for (ShadowApplication.Wrapper receiver : shadowOf(fx.app).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
    }

    @Test
    public void savedPositionIsRestoredForItsChapterOnly() throws Exception {
        // This position belongs to chapter 1032. Playing chapter index 0 (1031) must ignore it,
        // start near 0 and overwrite the save with chapter 1031.
        storage.saveLastListenedPosition(new AudioBookLastListenedPosition(103, 1032, 7000));
        play(0);
        assertEquals(1031, saved().audioBooksTableOfContentsId);
        assertTrue(player.getCurrentPosition() < 1000);
        player.stopPlayback();

        // A position saved for the chapter that is being played is restored: 5000 ms saved, so
        // playback starts somewhere in 5000 to 5999 ms.
        storage.saveLastListenedPosition(new AudioBookLastListenedPosition(103, 1031, 5000));
        play(0);
        assertTrue(player.getCurrentPosition() >= 5000 && player.getCurrentPosition() < 6000);
    }

    @Test
    public void completionPlaysTheNextChapterOrStopsAtOneNotOnTheDevice() throws Exception {
        play(0);
        // Completion is triggered directly rather than by playing out the 60-second track. It must
        // carry playback on to 1032.
        player.onCompletion(null);
        SignedIn.await(() -> player.isPlaying() && player.getCurrentToc().getAudioBooksTableOfContentsID() == 1032);

        player.stopPlayback();
        // With 1032 no longer on the device, completion stops with no current chapter. It saves
        // 1032 at position 0, so the next session starts there.
        fx.chapterFile(1).delete();
        play(0);
        player.onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertNull(player.getCurrentToc());
        assertEquals(1032, saved().audioBooksTableOfContentsId);
        assertEquals(0, saved().audioBookLastListenedPosition);

        // a sample session does not go on into a chapter that is no sample
        AppConfig.isSampleMode = true;
        play(0);
        player.onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
        assertEquals(1031, player.getCurrentToc().getAudioBooksTableOfContentsID());
    }

    @Test
    public void oneChapterSampleStopsAtItsEnd() throws Exception {
        // Leaves the book with only its first chapter.
        fx.book.audioBooksTableOfContents.remove(1);
        AppConfig.isSampleMode = true;
        play(0);
        player.onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertFalse(player.isPlaying());
    }

    @Test
    public void sleepTimerPausesWhenItEndsAndEndOfChapterOnlyMovesThePosition() throws Exception {
        play(0);
        // Sets the 15-minute state before starting a timer with 2. Three seconds of main-looper
        // time are enough for it to run out, pause playback and reset the state to 0.
        AudioBookPlayerService.sleepTimerState = 15;
        player.startSleepTimer(2);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(player.isPlaying());
        assertEquals(0, AudioBookPlayerService.sleepTimerState);

        command("action_play");
        // With the state at -1, completion still advances the track index to 1 and the saved
        // chapter to 1032.
        AudioBookPlayerService.sleepTimerState = -1;
        player.onCompletion(null);
        ShadowLooper.idleMainLooper();
        assertEquals(1032, saved().audioBooksTableOfContentsId);
        assertEquals(1, player.getCurrentTrackIndex());
    }
}
