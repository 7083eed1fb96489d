/*
 * Checks the main screen's mini player bar against a book that the player service already holds.
 * The test starts and pauses chapter 0 through the fixture's player. It lists that service as
 * running in the shadow ActivityManager, and only then starts the main screen, so the bar has a
 * paused book to show. It then drives the bar's play/pause button, its body and its close button,
 * and after each it checks the player state, the player screen that was started or the stored
 * flag. tearDown stops the fixture after each test.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veltaren.R;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.BookData;
import com.veltaren.main.MainActivity;
import com.veltaren.main.MainScreen;
import com.veltaren.util.AudioBookStorageUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.Collections;

import stubserver.SignedIn;

/** The main screen's mini player bar while the player service has a book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionDispatch.class, ShadowSpeedPlayer.class})
public class MiniPlayerTest {
    private AudioFixture fx;

    @After
    public void tearDown() {
        // Runs even when an assertion fails, so the fixture the test built is stopped in that case
        // too.
        fx.stop();
    }

    @Test
    public void barShowsTheBookPlaysPausesOpensThePlayerAndCloses() throws Exception {
        fx = new AudioFixture(false);
        // One byte is enough for chapter 0's file, because the shadow media player never decodes
        // what it opens.
        Files.write(fx.chapterFile(0).toPath(), new byte[]{1});
        fx.player.playBook(fx.book, 0);
        // Playing and then pausing leaves the service holding the book while not playing; each
        // await polls until the player's state has changed.
        SignedIn.await(() -> fx.player.isPlaying());
        fx.player.pausePlayback();
        SignedIn.await(() -> !fx.player.isPlaying());
        // Makes a running-services query find the player service, as it would on a device while
        // the book is held.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(fx.app, AudioBookPlayerService.class);
        shadowOf(fx.app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));

        MainActivity activity = MainScreen.start();
        View bar = activity.findViewById(R.id.fixed_audio_book_layout);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The title joins the chapter and the book with a dash: chapter "Part 1" of book "Tides"
        // reads "Part 1 - Tides".
        assertEquals(fx.book.audioBooksTableOfContents.get(0).getChapterTitle() + " - " + fx.book.BookTitle,
                ((TextView) activity.findViewById(R.id.fixed_audio_book_Title)).getText().toString());

        // The book starts out paused, so the first tap plays it and the second pauses it again.
        activity.findViewById(R.id.fixed_audio_book_play_pause).performClick();
        SignedIn.await(() -> fx.player.isPlaying());
        activity.findViewById(R.id.fixed_audio_book_play_pause).performClick();
        SignedIn.await(() -> !fx.player.isPlaying());

        // A tap on the bar's body opens the full player with the bar's action and the book whose
        // EbookId is 103.
        bar.performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioBook2Activity.class.getName(), player.getComponent().getClassName());
        assertEquals(AudioFixture.ACTION + "ACTIVITY_STARTED_FROM_NOTIFICATION_OR_FIXED_AUDIO_BOOK_LAYOUT", player.getAction());
        assertEquals(103, ((BookData) player.getSerializableExtra("audioBook_tableOfContents")).EbookId);

        // Closing hides the bar, clears the stored flag that lets it show, and leaves the player
        // STOPPED.
        activity.findViewById(R.id.fixed_audio_book_close).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(new AudioBookStorageUtilities(fx.app).canShowFixedLayout());
        assertTrue(fx.player.getPlayerStatus() == AudioBookPlayerService.MediaPlayerStatus.STOPPED);
    }
}
