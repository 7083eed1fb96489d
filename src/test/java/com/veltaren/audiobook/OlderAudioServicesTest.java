package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.SignedIn;
import unnamed.AppConfig;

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

    private String chapterUrl(int index) {
        return fx.book.FileUrl + "/" + fx.book.audioBooksTableOfContents.get(index).getChapterFileName();
    }

    @Test
    public void playerPlaysTheDownloadedChapterItsIntentNamesAndSavesThePositionWhenStopped() throws Exception {
        Ion.with(fx.app).load(chapterUrl(0)).write(fx.chapterFile(0)).get();
        AudioBookStorageUtilities storage = new AudioBookStorageUtilities(fx.app);
        AudioBookLastListenedPosition start = new AudioBookLastListenedPosition(103, 1031, 0);
        storage.saveLastListenedPosition(start);
        Intent play = new Intent(fx.app, MediaPlayerService.class).setAction("com.veltaren.ACTION_NEW_PLAY")
                .putExtra("BookData", new Gson().toJson(fx.book)).putExtra("AudioBookLastListenedPosition", new Gson().toJson(start));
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
            public void onSleepTimerTick(int timerState) { }
        });
        controller.startCommand(0, 1);
        SignedIn.await(service::isPlaying);
        assertEquals(List.of("started"), calls);
        assertTrue(AppConfig.playing);
        assertEquals(1031, AppConfig.currentTocId);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals(fx.book.BookTitle, shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        controller.withIntent(new Intent(fx.app, MediaPlayerService.class).setAction("com.veltaren.ACTION_STOP_SERVICE")).startCommand(0, 2);
        assertFalse(AppConfig.playing);
        assertTrue(shadowOf(service).isStoppedBySelf());
        AudioBookLastListenedPosition saved = storage.getLastListenedPosition(103);
        assertEquals(1031, saved.audioBooksTableOfContentsId);
        assertTrue(saved.audioBookLastListenedPosition >= 5000);
    }
}
