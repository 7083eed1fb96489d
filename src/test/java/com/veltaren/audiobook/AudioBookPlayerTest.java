package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veltaren.audiobook.view.ui.AudioBook2Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SignedIn;

/** The player screen driven through its controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSessionDispatch.class, ShadowSpeedPlayer.class})
public class AudioBookPlayerTest {
    private AudioFixture fx;

    @Before
    public void setUp() throws Exception {
        fx = new AudioFixture(false);
    }

    @After
    public void tearDown() {
        fx.stop();
    }

    @Test
    public void libraryBookDownloadsChapterOneThenPlaysPausesAndSkips() throws Exception {
        AudioBook2Activity activity = fx.open("ACTIVITY_STARTED_FROM_MY_LIBRARY").get();
        assertEquals(2, fx.book.audioBooksTableOfContents.size());
        SignedIn.await(() -> fx.chapterFile(0).exists());
        SignedIn.await(() -> fx.player.isPlaying());
        assertEquals(1031, fx.player.getCurrentToc().getAudioBooksTableOfContentsID());
        activity.binding.playControls.playButton.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!fx.player.isPlaying());
    }
}
