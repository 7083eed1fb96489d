package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.veltaren.R;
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

import stubserver.SignedIn;
import unnamed.AudioBookChapterAdapter;
import unnamed.AudioBookChaptersFragment;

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
        Intent intent = new Intent(fx.app, AudioBookDetailActivity.class).putExtra("audioBook_tableOfContents", fx.book);
        ActivityController<AudioBookDetailActivity> controller = Robolectric.buildActivity(AudioBookDetailActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** The chapter row at the index, laid out. */
    private static AudioBookChapterAdapter.ChapterViewHolder row(RecyclerView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return (AudioBookChapterAdapter.ChapterViewHolder) list.findViewHolderForAdapterPosition(index);
    }

    @Test
    public void chaptersTabDownloadsAndPlaysToolbarPausesAndTheTabIsRemembered() throws Exception {
        ActivityController<AudioBookDetailActivity> controller = open();
        AudioBookDetailActivity detail = controller.get();
        assertEquals(1, detail.binding.viewPager.getCurrentItem());
        AudioBookChaptersFragment chapters = null;
        for (Object f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioBookChaptersFragment) chapters = (AudioBookChaptersFragment) f;
        }
        RecyclerView list = chapters.binding.chapterList;
        assertEquals("The Quay", row(list, 0).binding.titleText.getText().toString());
        assertEquals(View.GONE, row(list, 0).binding.playIcon.getVisibility());

        row(list, 0).itemView.performClick();
        SignedIn.await(() -> fx.chapterFile(0).exists() && row(list, 0).binding.playIcon.getVisibility() == View.VISIBLE);
        row(list, 0).binding.playIcon.performClick();
        SignedIn.await(() -> fx.player.isPlaying());
        assertEquals(1031, fx.player.getCurrentToc().getAudioBooksTableOfContentsID());

        shadowOf(detail).clickMenuItem(R.id.play);
        SignedIn.await(() -> !fx.player.isPlaying());

        detail.binding.viewPager.setCurrentItem(0, false);
        controller.pause().stop().destroy();
        assertEquals(0, open().get().binding.viewPager.getCurrentItem());
        assertTrue(fx.chapterFile(0).exists());
    }
}
