package com.veltaren.audiobook;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Robolectric's media player, which also keeps the playback speed as a device's player does. */
@Implements(MediaPlayer.class)
public class ShadowSpeedPlayer extends ShadowMediaPlayer {
    /**
     * Starts at speed 1, so a read before any set gets normal speed rather than null.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        // Kept as given, with no check of the speed.
        this.params = params;
    }
}
