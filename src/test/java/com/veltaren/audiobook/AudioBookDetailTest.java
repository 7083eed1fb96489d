/*
 * Tests the audiobook detail screen with an AudioFixture that is built before each test and
 * stopped after it. ShadowSessionDispatch and ShadowSpeedPlayer are installed as shadows. open
 * starts the activity with the fixture's book as its extra. row lays out the chapter list at
 * 1080x1920 so that a view holder exists for the index. The tests cover downloading and playing a
 * chapter, driving playback from the toolbar, remembering the selected tab, keeping one progress
 * thread while a downloading row is redrawn, and clearing a stale playing position when the list
 * shrinks.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.veltaren.R;
import com.veltaren.audiobook.model.AudioBookRecyclerItemModel;
import com.veltaren.audiobook.view.ui.AudioBookDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.SignedIn;
import unnamed.AudioBookChapterAdapter;
import unnamed.AudioBookChaptersFragment;
import unnamed.DownloadEntry;

/** The detail screen: its chapters tab downloads and plays, its toolbar drives the player, its tab is remembered. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionDispatch.class, ShadowSpeedPlayer.class})
public class AudioBookDetailTest {
    private AudioFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new AudioFixture(false);
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    private ActivityController<AudioBookDetailActivity> open() {
        // The book goes in under the "audioBook_tableOfContents" extra, which the detail screen
        // reads.
        Intent intent = new Intent(fx.app, AudioBookDetailActivity.class).putExtra("audioBook_tableOfContents", fx.book);
        ActivityController<AudioBookDetailActivity> controller = Robolectric.buildActivity(AudioBookDetailActivity.class, intent).setup();
        // Runs work that setup posted to the main looper, so the tabs and the chapter list are in
        // place before the test reads them.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The chapter row at the index, laid out. */
    private static AudioBookChapterAdapter.ChapterViewHolder row(RecyclerView list, int index) {
        // RecyclerView creates view holders only for laid-out rows. Without an exact measure and
        // layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (AudioBookChapterAdapter.ChapterViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    @Test
    public void chaptersTabDownloadsAndPlaysToolbarPausesAndTheTabIsRemembered() throws Exception {
        ActivityController<AudioBookDetailActivity> controller = open();
        AudioBookDetailActivity detail = controller.get();
        // With no saved tab the screen opens on index 1.
        assertEquals(1, detail.binding.viewPager.getCurrentItem());
        AudioBookChaptersFragment chapters = null;
        // The chapters fragment is found by type among all the fragments the activity holds.
        for (Object f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioBookChaptersFragment) chapters = (AudioBookChaptersFragment) f;
        }
        RecyclerView list = chapters.binding.chapterList;
        assertEquals("The Quay", row(list, 0).binding.titleText.getText().toString());
        // The play icon stays hidden until the chapter has been downloaded.
        assertEquals(View.GONE, row(list, 0).binding.playIcon.getVisibility());

        // Tapping a row that has not been downloaded starts its download.
        row(list, 0).itemView.performClick();
        SignedIn.await(() -> fx.chapterFile(0).exists() && row(list, 0).binding.playIcon.getVisibility() == View.VISIBLE);
        row(list, 0).binding.playIcon.performClick();
        SignedIn.await(() -> fx.player.isPlaying());
        // 1031 is the table-of-contents id of the first chapter in the fixture's book.
        assertEquals(1031, fx.player.getCurrentToc().getAudioBooksTableOfContentsID());

        // While playing, the toolbar's play item pauses the player.
        shadowOf(detail).clickMenuItem(R.id.play);
        SignedIn.await(() -> !fx.player.isPlaying());
        // once stopped, the rebuilt toolbar hides play and rewind again
        fx.player.stopPlayback();
        ShadowLooper.idleMainLooper();
        assertFalse(detail.optionsMenu.findItem(R.id.play).isVisible());

        // Tab 0 is chosen before the screen stops, so reopening can show that the choice was
        // saved.
        detail.binding.viewPager.setCurrentItem(0, false);
        controller.pause().stop();
        // Stopping unbinds the activity, which is itself the service connection.
        assertTrue(shadowOf(fx.app).getUnboundServiceConnections().contains(detail));
        controller.destroy();
        // Destroying the screen removes it as the player's listener.
        assertNull(fx.player.getListener());
        // The new screen opens on the saved tab 0, and the downloaded chapter file is still there.
        assertEquals(0, open().get().binding.viewPager.getCurrentItem());
        assertTrue(fx.chapterFile(0).exists());
    }

    // Counts live threads that have a startProgressUpdates frame anywhere on their stack.
    private static long progressPollers() {
        return Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().contains("startProgressUpdates"))).count();
    }

    @Test
    public void aDownloadingRowRedrawnPollsWithOneThread() throws Exception {
        AudioBookDetailActivity detail = open().get();
        AudioBookChaptersFragment chapters = null;
        for (Object f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioBookChaptersFragment) chapters = (AudioBookChaptersFragment) f;
        }
        RecyclerView list = chapters.binding.chapterList;
        row(list, 0);
        // Waits until no poller is left from earlier work, so that the count below reflects only
        // this download.
        SignedIn.await(() -> progressPollers() == 0);
        try (ServerSocket silent = AudioFixture.silentServer()) {
            // The download points at the socket that AudioFixture.silentServer opened on this
            // machine.
            fx.downloads.startDownload(new DownloadEntry(1031, 103, "http://127.0.0.1:" + silent.getLocalPort() + "/1031.wav", 1));
            // the row is redrawn as the item and playing-chapter notifications arrive
            for (int i = 0; i < 3; i++) {
                // Passing the item as a payload triggers a partial rebind of row 0. This is done
                // three times.
                chapters.adapter.notifyItemChanged(0, chapters.adapter.getCurrentList().get(0));
                row(list, 0);
                ShadowLooper.idleMainLooper();
            }
            // Gives any extra poller started by the rebinds time to appear before counting.
            Thread.sleep(500);
            assertEquals(1, progressPollers());
            fx.downloads.cancelCurrentDownload();
        }
    }

    @Test
    public void aShorterListLeavesNoStalePlayingRow() throws Exception {
        // Built directly, without the screen, passing null for the arguments this test does not
        // use.
        AudioBookChapterAdapter adapter = new AudioBookChapterAdapter(fx.book, null, fx.player, fx.downloads, null);
        List<AudioBookRecyclerItemModel> items = new ArrayList<>();
        for (com.veltaren.data.AudioBooksTableOfContent chapter : fx.book.audioBooksTableOfContents) {
            items.add(new AudioBookRecyclerItemModel(chapter));
        }
        adapter.submitList(items);
        // the second chapter was playing when the list shrank to one
        adapter.playingPosition = 1;
        adapter.submitList(items.subList(0, 1));
        // submitList computes the difference off the main thread, so the test waits for the new
        // count.
        SignedIn.await(() -> adapter.getItemCount() == 1);
        adapter.clearPlayingState();
        // After clearing, the remaining row shows the INIT play state.
        assertEquals(AudioBookRecyclerItemModel.PlayButtonState.INIT, adapter.getCurrentList().get(0).getPlayButtonState());
    }
}
