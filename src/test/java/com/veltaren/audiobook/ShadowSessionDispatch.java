/*
 * Shadows MediaController.TransportControls so that each control runs the matching
 * MediaSessionCompat.Callback method of the session held by the static player. On each call,
 * dispatch finds that callback by reflection and posts it to the main looper. A test therefore
 * sees the effect only after the looper runs. player must be set before any control is used.
 */
package com.veltaren.audiobook;

import android.media.session.MediaController;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Consumer;

/**
 * Does what the system's media session service does for the player: a transport control reaches
 * the callback of the player's current session, on the main looper. (Robolectric's own shadow
 * only records the call.)
 */
@Implements(MediaController.TransportControls.class)
public class ShadowSessionDispatch {
    /**
     * Read on each dispatch, so pointing it at a new service redirects all later controls.
     */
    static AudioBookPlayerService player;

    /**
     * Follows player.mediaSession to its mImpl and calls getCallback, so the callback that runs is
     * the one in place when the control is pressed.
     */
    private static void dispatch(Consumer<MediaSessionCompat.Callback> call) {
        MediaSessionCompat session = ReflectionHelpers.getField(player, "mediaSession");
        Object impl = ReflectionHelpers.getField(session, "mImpl");
        MediaSessionCompat.Callback callback = ReflectionHelpers.callInstanceMethod(impl, "getCallback");
        new Handler(Looper.getMainLooper()).post(() -> call.accept(callback));
    }

    @Implementation
    protected void play() {
        dispatch(MediaSessionCompat.Callback::onPlay);
    }

    @Implementation
    protected void pause() {
        dispatch(MediaSessionCompat.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        dispatch(MediaSessionCompat.Callback::onStop);
    }

    @Implementation
    protected void seekTo(long position) {
        dispatch(callback -> callback.onSeekTo(position));
    }

    @Implementation
    protected void fastForward() {
        dispatch(MediaSessionCompat.Callback::onFastForward);
    }

    @Implementation
    protected void rewind() {
        dispatch(MediaSessionCompat.Callback::onRewind);
    }
}
