/*
 * Plays audiobook chapters in an Android service: one MediaPlayer plays one chapter file at a
 * time, and most commands (notification buttons, media buttons, start intents, bound-client calls)
 * pass through the MediaSessionCompat transport controls into the session callback, which starts,
 * pauses or seeks the player. The listened position is written to AudioBookStorageUtilities on
 * pause, stop, seek and chapter change, and every 15 seconds while playing, with throttling. When
 * a chapter ends, the service advances, pauses or stops, depending on sample mode, sleepTimerState
 * and whether the next chapter file exists. Clients bind through LocalBinder and get events
 * through one PlaybackListener. setupMediaSession must run before any transport call, because it
 * creates transportControls.
 */
package com.veltaren.audiobook.service.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.media.session.MediaButtonReceiver;

import com.veltaren.R;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.util.AudioBookStorageUtilities;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

import unnamed.AppConfig;
import unnamed.DownloadHelper;
import unnamed.TimeFormatter;
import unnamed.UserSession;

/**
 * Implements the completion, error, service-connection and audio-focus callbacks itself, so this
 * instance is passed as the listener to the player, to bindService and to the audio manager.
 */
public class AudioBookPlayerService extends Service
        implements MediaPlayer.OnCompletionListener,
        ServiceConnection,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Read in onCompletion. A value of -1 makes a finished chapter only move the pointer to the
     * next chapter without loading it; any other value loads and plays the next downloaded
     * chapter. The sleep timer's onFinish resets it to 0.
     */
    public static int sleepTimerState;
    /**
     * Reschedules itself, so one post keeps a save running every 15 seconds until
     * cancelPeriodicSave removes it on pause or stop; persistPosition may still skip a run through
     * its throttle.
     */
    public final Runnable periodicSaveTask = new Runnable() {
        @Override
        public void run() {
            persistPosition("timer");
            schedulePeriodicSave();
        }
    };
    /**
     * Null until setupMediaSession runs; replaced each time the session is rebuilt, so a cached
     * reference to an older value would drive a released session.
     */
    public MediaControllerCompat.TransportControls transportControls;
    /**
     * Set when focus is lost during playback and cleared once the AUDIOFOCUS_GAIN branch has
     * resumed.
     */
    boolean resumeAfterFocusLoss = false;
    private AudioBookStorageUtilities storage;
    private MediaSessionCompat mediaSession;
    private AudioManager audioManager;
    private PlaybackListener listener;
    private MediaPlayer mediaPlayer;
    private AudioBookDownloadService downloadService;
    /**
     * -1 means no chapter has been loaded yet; otherwise an index into
     * bookData.audioBooksTableOfContents.
     */
    private int trackIndex = -1;
    private boolean autoAdvance = true;
    /**
     * One-shot flag: makes the next stopPlayback save position 0 instead of the player's position,
     * then clears itself. It is set after completion has moved toc to the next chapter.
     */
    private boolean resetPositionOnSave = false;
    /**
     * Loaded from storage in onCreate, applied to each newly prepared player in playBook, and
     * reported in the initial session state.
     */
    public float playbackSpeed = 1.0f;
    public CountDownTimer sleepTimer = null;
    private boolean serviceBound = false;
    private boolean playing = false;
    /**
     * In this code only STARTED, PAUSED, STOPPED and NONE are ever assigned, besides the initial
     * IDLE; the session state is derived from it.
     */
    private MediaPlayerStatus playerStatus = MediaPlayerStatus.IDLE;
    private boolean audioFocusGranted;
    /**
     * Milliseconds captured on pause and stop; resumePlayback seeks back to it, and onCompletion
     * resets it to 0.
     */
    private int pausedPosition;
    /**
     * Registered in onPlay and unregistered on stop and destroy; pauses when audio output is about
     * to switch to the speaker.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                pausePlayback();
            }
        }
    };
    /**
     * Remaining milliseconds from the latest sleep-timer tick; not reset on cancel.
     */
    public long sleepRemainingMs = 0L;
    private BookData bookData;
    private AudioBooksTableOfContent toc;
    /**
     * Bound to the main looper, so periodicSaveTask runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Throttle state for persistPosition. -1 means nothing has been saved yet, so the first call
     * always writes.
     */
    private int lastSavedPosition = -1;
    private long lastSaveTime = 0;

    public AudioBookPlayerService() {
    }

    public BookData getBookData() {
        return bookData;
    }

    public int getCurrentTrackIndex() {
        return trackIndex;
    }

   /**
    * Returns -1 both without a player and while paused. For example, a player paused at 42000 ms
    * reports -1, not 42000, so callers cannot tell paused from absent.
    */
   public int getCurrentPosition() {

       if (mediaPlayer != null) {
           if (playing && mediaPlayer.isPlaying()) {
               return mediaPlayer.getCurrentPosition();

           } else
               return -1;
       } else
           return -1;
    }

    /**
     * Returns the player's duration in milliseconds, or -1 when no player exists.
     */
    public int getTrackDuration() {

        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else
            return -1;
    }

    public AudioBookPlayerService.MediaPlayerStatus getPlayerStatus() {
        return playerStatus;
    }

    /**
     * Handles playback actions (e.g., Play, Pause, Skip) received via intents.
     */
    private void handleIntentAction(Intent intent) {
        // Intents without an action are ignored; media-button intents were already passed to the
        // session in onStartCommand.
        if (intent == null || intent.getAction() == null) return;

        String action = intent.getAction();

        // These action names match those put on the notification buttons by
        // createNotificationAction. Each one is mapped to the session's transport controls, so the
        // session callback does the work. Comparison ignores case.
        if (action.equalsIgnoreCase("action_play")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("action_pause")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("action_fast_forward")) {
            transportControls.fastForward();
        } else if (action.equalsIgnoreCase("action_rewind")) {
            transportControls.rewind();
        } else if (action.equalsIgnoreCase("action_previous")) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("action_stop")) {
            transportControls.stop();
        } else if (action.equalsIgnoreCase("action_seek")) {
            // Reads the target as a long extra named "pos", default 0, and narrows it to int
            // milliseconds; the session's onSeekTo then clamps it.
            seekToPosition((int) intent.getLongExtra("pos", 0));
        }
    }

    /**
     * A new player starts idle and must get a data source and be prepared before use. The partial
     * wake lock keeps the CPU running during playback with the screen off.
     */
    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(this.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Rebuilding releases the previous session, which makes every earlier transportControls
     * reference stale. The initial playback state is built from the current playerStatus, and all
     * later changes go through updateMediaSessionState.
     */
    private void setupMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
        }
        mediaSession = new MediaSessionCompat(this, "AudioBookPlayerService.mediaSession");
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setActive(true);

        // The STATE_PLAYING set here is only a placeholder; the switch below always overwrites it.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                        PlaybackStateCompat.ACTION_SEEK_TO).setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, playbackSpeed, SystemClock.elapsedRealtime());

        // Mirrors playerStatus with position -1, because no player position is known while the
        // session is being built.
        switch (getPlayerStatus()) {
            case STOPPED:
                stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, -1, playbackSpeed);
                break;
            case PAUSED:
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, -1, playbackSpeed);
                break;
            case STARTED:
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, -1, playbackSpeed);
                break;
            default:
                stateBuilder.setState(PlaybackStateCompat.STATE_NONE, -1, playbackSpeed);
                break;
        }

        mediaSession.setPlaybackState(stateBuilder.build());

        // Every transport command from notifications, media buttons, bound clients and the service
        // itself ends up in this callback.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            // Clamps the target to the range from 0 to the duration and saves it at once. For
            // example, with a duration of 60000 a request for 90000 seeks to 60000, and -500 seeks
            // to 0. Requires toc to be set along with bookData.
            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
                if (mediaPlayer != null && bookData != null) {
                    int newPosition = (int) position;
                    int dur = mediaPlayer.getDuration();
                    if (dur < newPosition) {
                        newPosition = mediaPlayer.getDuration();
                    }

                    if (newPosition < 0)
                        newPosition = 0;

                    mediaPlayer.seekTo(newPosition);
                    storage.saveLastListenedPosition(new AudioBookLastListenedPosition(bookData.EbookId, toc.getAudioBooksTableOfContentsID(), newPosition));

                    updateMediaSessionState();
                }
            }

            // With no book loaded, this reloads the latest book and chapter index from storage
            // through playBook. playBook ends with another play(), which then takes the else
            // branch.
            @Override
            public void onPlay() {
                super.onPlay();

                if (bookData == null) {
                    BookData book = storage.getLatestBook();
                    if (book != null) {
                        int trackIndex = storage.getLatestChapterIndex();
                        playBook(book, trackIndex);
                    }
                } else {
                    if (mediaPlayer != null) {
                        // Focus may have been lost or refused earlier, so it is requested again
                        // before start; the result is not checked here.
                        if (!audioFocusGranted) {
                            requestAudioFocus();
                        }
                        mediaPlayer.start();
                        schedulePeriodicSave();
                        AppConfig.playing = true;
                        playing = true;
                        playerStatus = MediaPlayerStatus.STARTED;
                        updateMediaSessionState();
                        // The notification shows a Pause button while playing and is posted
                        // through startForeground (update false), which makes the service a
                        // foreground service.
                        NotificationCompat.Action act = createNotificationAction(R.drawable.audiobook_pause_circle_black_48dp, "Pause", "action_pause");
                        showNotification(act, false);

                        storage.setFixedLayout(true);
                        if (listener != null) {
                            listener.onPlaybackStarted();
                            listener.onPlaybackChanged(getBookData(), toc, true);
                        }

                        // With auto-download on, the helper is given the current chapter index so
                        // it can queue the following chapter through the bound download service.
                        if (storage.isAutoDownload()) {
                            DownloadHelper.getInstance(AudioBookPlayerService.this, downloadService)
                                    .queueNextChapter(getBookData(), trackIndex);
                        }

                        registerNoisyReceiver();
                    }
                }
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                seekForward();
            }

            @Override
            public void onRewind() {
                super.onRewind();
                seekBackward();
            }

            // stopForeground(false) takes the service out of the foreground but keeps the
            // notification; it is then re-posted with a Play button through notify. The playing
            // flag stays true, so isPlaybackActive still reports an active session.
            @Override
            public void onPause() {
                super.onPause();

                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    cancelPeriodicSave();
                    AppConfig.playing = false;
                    playerStatus = MediaPlayerStatus.PAUSED;
                    updateMediaSessionState();
                    stopForeground(false);
                    NotificationCompat.Action act = createNotificationAction(R.drawable.audiobook_play_circle_filled_black_48, "Play", "action_play");
                    showNotification(act, true);
                    if (listener != null) {
                        listener.onPlaybackChanged(getBookData(), toc, false);
                        listener.onPlaybackPaused();
                    }
                }
            }

            @Override
            public void onSetRating(RatingCompat rating) {
                super.onSetRating(rating);
            }

            // Next and previous perform 15-second seeks inside the chapter rather than changing
            // chapters.
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                seekForward();
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                seekBackward();
            }

            // The play and pause custom actions go through startPlayback and pausePlayback, which
            // call back into the transport controls.
            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);

                switch (action) {
                    case "action_play":
                        startPlayback();
                        break;
                    case "action_pause":
                        pausePlayback();
                        break;
                    case "action_rewind":
                        seekForward();
                        break;
                    case "action_fast_forward":
                        seekBackward();
                        break;
                }
            }

            // stopPlayback saves the position and releases the player before stopSelf ends the
            // service.
            @Override
            public void onStop() {
                super.onStop();
                stopPlayback();
                cancelPeriodicSave();
                stopSelf();
                unregisterNoisyReceiver();
            }
        });
    }

    /**
     * Reflects the player's own state, while isPlaybackActive returns a flag that is set in onPlay
     * and cleared only in stopPlayback, so the flag stays true while paused.
     */
    public boolean isPlaying() {
        return mediaPlayer == null ? false : mediaPlayer.isPlaying();
    }

    public boolean isPlaybackActive() {
        return playing;
    }

    public boolean isAutoAdvance() {
        return autoAdvance;
    }

    /**
     * Positions within the last 2 seconds of a known duration are saved as 0, so a finished
     * chapter resumes from its start. With a duration of 600000, 599000 becomes 0, -5 becomes 0
     * and 300000 stays 300000. With an unknown duration or on an exception, only negative values
     * are raised to 0.
     */
    private int clampPosition(int position) {
        try {
            if (mediaPlayer == null) return Math.max(position, 0);
            int dur = mediaPlayer.getDuration();
            if (dur <= 0) return Math.max(position, 0);
            if (position >= dur - 2000) return 0;
            if (position < 0) return 0;
            if (position > dur) return dur;
            return Math.max(position, 0);
        } catch (Exception e) {
            return Math.max(position, 0);
        }
    }

    /**
     * Acts only while the player is actually playing. The pause runs through the session's
     * onPause, and the position is read afterwards and saved for the current book and chapter.
     */
    public void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            transportControls.pause();
            pausedPosition = mediaPlayer.getCurrentPosition();
            storage.saveLastListenedPosition(new AudioBookLastListenedPosition(bookData.EbookId, toc.getAudioBooksTableOfContentsID(), pausedPosition));
        }
    }

    /**
     * Skips the write only when both throttle conditions hold. For example, with 120000 saved at
     * time 10000, position 122000 at time 13000 is skipped, the same position at time 16000 is
     * saved, and 130000 at time 13000 is saved. source only labels the error log.
     */
    private void persistPosition(String source) {
        try {
            if (bookData == null || toc == null || mediaPlayer == null || !playing) return;

            int raw = mediaPlayer.getCurrentPosition();
            int pos = clampPosition(raw);
            long now = SystemClock.elapsedRealtime();

            boolean smallMove = false;
            if (lastSavedPosition >= 0 && Math.abs(pos - lastSavedPosition) < 3000) {
                smallMove = true;
            }
            boolean recentSave = false;
            if (now - lastSaveTime < 5000) {
                recentSave = true;
            }
            // Skip the save only when the position barely moved and the last save is recent
            if (!(smallMove && recentSave)) {
                storage.saveLastListenedPosition(new AudioBookLastListenedPosition(
                        bookData.EbookId, toc.getAudioBooksTableOfContentsID(), pos));
                lastSavedPosition = pos;
                lastSaveTime = now;
            }
        } catch (Exception e) {
            AppConfig.logError(this, "AudioBookPlayerService:persistPosition:" + source, e);
        }
    }

    /**
     * Starting goes through the session's onPlay, which handles focus, the notification, the
     * periodic save and the listener.
     */
    public void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            transportControls.play();
        }
    }

    /**
     * trackIndex must be a valid index into the book's chapters; otherwise get throws and the
     * exception is only logged. The early return compares chapter IDs only, so a matching ID in
     * another book is also treated as already loaded.
     */
    public void playBook(BookData book, int trackIndex) {
        try {
            // Skip if the requested track is already loaded
            if (toc != null && toc.getAudioBooksTableOfContentsID() == book.audioBooksTableOfContents.get(trackIndex).getAudioBooksTableOfContentsID())
                return;

            // Save the current position of the previous book if applicable
            if (this.bookData != null && this.bookData != book && this.toc != null) {
                storage.saveLastListenedPosition(
                        new AudioBookLastListenedPosition(
                                this.bookData.EbookId,
                                this.toc.getAudioBooksTableOfContentsID(),
                                mediaPlayer.getCurrentPosition()
                        )
                );
            }

            // Locate the audio file for the requested track
            File baseDir = getExternalFilesDir("AudioBooks");
            // Each chapter file is named by its decimal chapter ID under the app's external
            // "AudioBooks" directory; for example, ID 4711 maps to AudioBooks/4711. If the file is
            // missing, nothing changes and no error is reported.
            String tocFolderName = String.format(Locale.US, "%d", book.audioBooksTableOfContents.get(trackIndex).getAudioBooksTableOfContentsID());
            File audioFile = new File(baseDir, tocFolderName);

            if (audioFile.exists()) {
                // Update the current book and track details
                this.bookData = book;
                this.trackIndex = trackIndex;
                this.toc = book.audioBooksTableOfContents.get(trackIndex);
                // The loaded chapter's ID is mirrored into a static field of AppConfig.
                AppConfig.currentTocId = toc.getAudioBooksTableOfContentsID();

                // Handle media player state
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // Each chapter gets a new player and a new session, so stale listeners and a
                    // stale state are not carried over.
                    mediaPlayer.release();
                }

                // Setup and prepare the media player
                createMediaPlayer();
                setupMediaSession();
                mediaPlayer.setDataSource(audioFile.getPath());
                // prepare is synchronous and blocks the calling thread until the file can play.
                mediaPlayer.prepare();

                // Set the last saved position or start from the beginning
                AudioBookLastListenedPosition lastPosition = storage.getLastListenedPosition(bookData.EbookId);
                // The saved position is reused only when it belongs to this chapter and is
                // non-zero; otherwise 0 is recorded for the chapter. seekToPosition goes through
                // onSeekTo, which clamps and saves again.
                if (lastPosition != null
                        && lastPosition.audioBooksTableOfContentsId == toc.getAudioBooksTableOfContentsID()
                        && lastPosition.audioBookLastListenedPosition != 0) {
                    seekToPosition(lastPosition.audioBookLastListenedPosition);
                } else {
                    storage.saveLastListenedPosition(new AudioBookLastListenedPosition(bookData.EbookId, toc.getAudioBooksTableOfContentsID(), 0));
                }

                // Apply playback speed if supported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Playback parameters exist from API 23 on; below that the chapter plays at
                    // normal speed.
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
                }

                // Start playback
                transportControls.play();
            }
        } catch (Exception e) {
            AppConfig.logError(this, "AudioBookPlayerService:pm44", e);
        }
    }

    /**
     * Called on every onPlay, since the receiver is unregistered on stop.
     */
    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    /**
     * audioManager is set only by requestAudioFocus, so nothing is abandoned if focus was never
     * requested.
     */
    private void releaseAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Short and permanent losses are handled alike: pause and remember to resume. Gain restores
     * full volume, undoing a duck, and resumes only if a loss paused playback. Ducking drops the
     * volume to 10%.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pausePlayback();
                    resumeAfterFocusLoss = true;
                }
                audioFocusGranted = false;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    if (resumeAfterFocusLoss) {
                        resumePlayback();
                        resumeAfterFocusLoss = false;
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    /**
     * Stores the AudioManager so releaseAudioFocus can abandon the same request later.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return audioFocusGranted;
    }

    /**
     * Has no null check of its own; the focus-gain branch checks mediaPlayer before calling it. It
     * seeks back to pausedPosition before playing.
     */
    void resumePlayback() {
        if (!mediaPlayer.isPlaying()) {
            seekToPosition(pausedPosition);
            transportControls.play();
        }
    }

    /**
     * Goes through the session's onRewind, which performs a 15-second backward seek.
     */
    public void rewind() {
        if (mediaPlayer != null)
            transportControls.rewind();
    }

    /**
     * Routing through the session means onSeekTo clamps the target and saves it.
     */
    public void seekToPosition(int position) {
        if (mediaPlayer != null)
            transportControls.seekTo(position);
    }

    public PlaybackListener getListener() {
        return listener;
    }

    /**
     * Holds one listener; a new one replaces the old one and immediately receives the current
     * book, chapter and playing state, so a newly bound UI can sync.
     */
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        if (mediaPlayer != null && listener != null) {
            listener.onPlaybackChanged(bookData, toc, playing && mediaPlayer.isPlaying());
        }

    }

    /**
     * Setting a non-zero speed on a player that is not playing starts playback, so the else branch
     * pauses again and records PAUSED. Below API 23 the call does nothing. A player in the wrong
     * state throws IllegalStateException, which is ignored.
     */
    public void setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                        updateMediaSessionState();
                    } else {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                        mediaPlayer.pause();
                        playerStatus = MediaPlayerStatus.PAUSED;
                    }
                }
            } catch (IllegalStateException ignored) {

            }
        }
    }

    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /**
     * Jumps 15 seconds back, and to the start when the target would fall under 5 seconds. For
     * example, 12000 gives 0, and 20000 gives 5000.
     */
    private void seekBackward() {
        if (mediaPlayer == null) return;
        int current = mediaPlayer.getCurrentPosition();
        int target = current - 15000;
        if (target < 5000) {
            seekToPosition(0);
        } else {
            seekToPosition(target);
        }
    }

    /**
     * Jumps 15 seconds forward, capped at 100 ms before the end. For example, with a duration of
     * 60000, 50000 gives 59900; onSeekTo clamps again.
     */
    private void seekForward() {

        if (mediaPlayer == null) return;

        int current = mediaPlayer.getCurrentPosition();
        int target = current + 15000;
        if (target > mediaPlayer.getDuration()) {
            target = mediaPlayer.getDuration() - 100;
        }

        seekToPosition(target);
    }

    /**
     * Removing first keeps at most one pending run, so repeated calls restart the 15-second delay
     * instead of stacking saves.
     */
    private void schedulePeriodicSave() {
        handler.removeCallbacks(periodicSaveTask);
        handler.postDelayed(periodicSaveTask, 15000);
    }

    /**
     * Replaces any running timer and ticks once per second. The long multiplication keeps large
     * second counts from overflowing int; 900 seconds becomes 900000 ms. On finish it pauses,
     * resets sleepTimerState to 0 and sends a final tick of 0.
     */
    public void startSleepTimer(int durationSeconds) {
        cancelSleepTimer();
        sleepTimer = new CountDownTimer(durationSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sleepRemainingMs = millisUntilFinished;
                if (listener != null) {
                    listener.onSleepTimerTick((int) millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                pausePlayback();
                sleepTimerState = 0;
                if (listener != null) {
                    listener.onSleepTimerTick(0);
                }
            }
        }.start();
    }

    /**
     * Order matters: the position is saved while the player can still report it, and
     * updateMediaSessionState runs before release because it reads the player's position. Clearing
     * bookData and toc afterwards makes a later onPlay reload the latest book from storage.
     */
    public void stopPlayback() {
        try {

            if (mediaPlayer == null) return;

            // A pending reset is consumed here, so only the first stop after a chapter change
            // saves 0.
            int currentPosition = resetPositionOnSave ? 0 : mediaPlayer.getCurrentPosition();
            pausedPosition = currentPosition;
            if (resetPositionOnSave)
                resetPositionOnSave = false;
            if (bookData != null) {
                storage.saveLastListenedPosition(new AudioBookLastListenedPosition(
                        bookData.EbookId,
                        toc.getAudioBooksTableOfContentsID(),
                        pausedPosition
                ));
            }

            if (listener != null)
                listener.onPlaybackStopped();
            if (this.mediaPlayer.isPlaying())
                this.mediaPlayer.stop();

            // In a sample session (AppConfig.isSampleMode) the status becomes NONE, which below
            // also deactivates the media session.
            playerStatus = AppConfig.isSampleMode ? MediaPlayerStatus.NONE : MediaPlayerStatus.STOPPED;
            updateMediaSessionState();

            mediaPlayer.release();
            mediaPlayer = null;
            bookData = null;
            toc = null;

            // Stop foreground service and remove the notification
            AppConfig.playing = false;
            playing = false;
            cancelPeriodicSave();
            // stopForeground(true) also removes the notification.
            stopForeground(true);
        } catch (Exception e) {
            AppConfig.logError(this, "AudioBookPlayerService:sm49", e);
        }
    }

    private void cancelPeriodicSave() {
        handler.removeCallbacks(periodicSaveTask);
    }

    /**
     * Cancels only; sleepTimer keeps its reference and sleepRemainingMs keeps its last value.
     */
    public void cancelSleepTimer() {
        if (sleepTimer != null) {
            sleepTimer.cancel();
        }
    }

    /**
     * onStop and onDestroy both unregister, so the IllegalArgumentException for a receiver that is
     * not registered is expected and ignored.
     */
    private void unregisterNoisyReceiver() {
        try {
            unregisterReceiver(noisyReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    /**
     * Metadata is published only while a chapter is loaded. The reported speed is the player's
     * real speed on API 23 and later while playing, and 1 otherwise. Every branch of the switch
     * reads the player's position, so a null player throws and the catch leaves the previous state
     * in place. The session is deactivated when the status is NONE.
     */
    void updateMediaSessionState() {
        try {
            if (mediaSession == null) {
                return;
            }
            int apiVersion = Build.VERSION.SDK_INT;

            if (toc != null) {

                MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, toc.getChapterTitle())
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, bookData.BookTitle)
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, toc.getDuration())
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, TimeFormatter.getCoverBitmap(this, bookData.EbookId))
                        .build();

                mediaSession.setMetadata(mediaMetadataCompat);
            }

            // The STATE_PLAYING set here is only a placeholder; the switch below always overwrites
            // it.
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_SEEK_TO).setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, playbackSpeed, SystemClock.elapsedRealtime());

            MediaPlayerStatus mediaStatus = playerStatus;

            float reportedSpeed = 1;
            if (apiVersion >= Build.VERSION_CODES.M && mediaPlayer != null && playing)
                reportedSpeed = mediaPlayer.getPlaybackParams().getSpeed();

            switch (mediaStatus) {
                case PAUSED:
                    stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, mediaPlayer.getCurrentPosition(), reportedSpeed);
                    break;

                case STARTED:
                    stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, mediaPlayer.getCurrentPosition(), reportedSpeed);
                    break;
                case STOPPED:
                    stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, mediaPlayer.getCurrentPosition(), reportedSpeed);
                    break;
                default:
                    stateBuilder.setState(PlaybackStateCompat.STATE_NONE, mediaPlayer.getCurrentPosition(), reportedSpeed);
                    break;
            }

            mediaSession.setPlaybackState(stateBuilder.build());
            mediaSession.setActive(playerStatus != MediaPlayerStatus.NONE);
        } catch (Exception e) {
            AppConfig.logError(this, "AudioBookPlayerService:ums89", e);
        }
    }

    /**
     * Each bind returns a new binder, but every binder hands out this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioBookPlayerService.LocalBinder();
    }

    /**
     * Decides what follows a finished chapter. Sample mode pauses at the start when no sample
     * chapter follows. With sleepTimerState -1 it only moves the pointer and saves 0. Otherwise it
     * plays the next downloaded chapter, or stops after recording the next chapter at 0.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        AppConfig.playing = false;
        pausedPosition = 0;
        if (this.bookData != null) {

            // For example, with 5 chapters at index 4 canNext is false, and at index 3 it is true.
            boolean canNext = this.bookData.audioBooksTableOfContents.size() > 1 && (this.trackIndex + 1 < this.bookData.audioBooksTableOfContents.size());

            // A sample session stops after its last chapter and before a chapter that is not a
            // sample.
            if (AppConfig.isSampleMode && (!canNext || !bookData.audioBooksTableOfContents.get(trackIndex + 1).getIsSample())) {
                // pausedPosition is 0 here, so this rewinds the finished chapter to its start
                // before pausing.
                seekToPosition(pausedPosition);
                transportControls.pause();
                if (listener != null) {
                    listener.onPositionChanged(pausedPosition);
                    listener.onTrackCompleted();
                }
            } else {
                // The chapter pointer moves, but the next file is not loaded; the player still
                // holds the finished chapter.
                if (AudioBookPlayerService.sleepTimerState == -1) {
                    if (canNext) {
                        trackIndex += 1;
                        toc = bookData.audioBooksTableOfContents.get(trackIndex);

                        storage.saveLastListenedPosition(new AudioBookLastListenedPosition(bookData.EbookId, this.toc.getAudioBooksTableOfContentsID(), pausedPosition));
                        // Makes a later stopPlayback save 0 for the new chapter instead of the
                        // finished player's end position.
                        resetPositionOnSave = true;
                        if (listener != null)
                            listener.onTrackCompleted();
                    } else {
                        transportControls.pause();
                        if (listener != null) {
                            listener.onTrackCompleted();
                        }
                    }
                } else {

                    if (canNext) {
                        this.trackIndex += 1;
                        // Same file lookup as playBook; only a downloaded next chapter is played.
                        File file = getExternalFilesDir("AudioBooks");
                        String idFolder = String.format(Locale.US, "%d", this.bookData.audioBooksTableOfContents.get(trackIndex).getAudioBooksTableOfContentsID());
                        File mp3File = new File(file, idFolder);

                        if (mp3File.exists()) {
                            // playBook rebuilds the player and starts the next chapter, resuming
                            // from a position saved for that chapter or else from 0.
                            playBook(bookData, this.trackIndex);
                        } else {
                            toc = bookData.audioBooksTableOfContents.get(this.trackIndex);
                            storage.saveLastListenedPosition(new AudioBookLastListenedPosition
                                    (bookData.EbookId, this.toc.getAudioBooksTableOfContentsID(), pausedPosition));
                            if (listener != null) {
                                listener.onPositionChanged(pausedPosition);
                                listener.onTrackCompleted();
                            }
                            // The next chapter is recorded at 0 and the reset flag makes
                            // stopPlayback save 0 for it too, before the player is released.
                            resetPositionOnSave = true;
                            stopPlayback();
                        }
                    } else {
                        // On the last chapter, playback rewinds to the start and pauses.
                        seekToPosition(pausedPosition);
                        transportControls.pause();
                        if (listener != null) {
                            listener.onTrackCompleted();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Storage is created first because most other methods read or write through it.
        storage = new AudioBookStorageUtilities(this.getApplicationContext());
        playbackSpeed = storage.getPlaybackSpeed();
        Intent intent = new Intent(this, AudioBookDownloadService.class);
        // Binds the download service, which auto-download in onPlay needs; the connection
        // callbacks are on this instance.
        bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback, saving the position, and abandons focus; the unbind matches the bind
        // made in onCreate.
        releaseResources();
        cancelSleepTimer();
        unregisterNoisyReceiver();
        unbindService(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes the player also call onCompletion. After the release bookData is
        // null, so that call only clears the static playing flag and pausedPosition.
        releaseResources();
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the bound service returns its DownloadBinder; the result feeds
        // DownloadHelper in onPlay.
        AudioBookDownloadService.DownloadBinder binder = (AudioBookDownloadService.DownloadBinder) service;
        downloadService = binder.getService();
        serviceBound = true;

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A refused focus request asks the service to stop, but the intent below is still
        // processed in this call.
        if (!requestAudioFocus()) {
            // Could not gain audio focus
            stopSelf();
        }

        // On the first start the session is built before the player. "action_new_audio_book"
        // rebuilds both after stopPlayback, which has already released and nulled the player, so
        // the release check below it then finds null.
        if (mediaPlayer == null) {
            setupMediaSession();
            createMediaPlayer();
        } else if (Objects.equals(intent.getAction(), "action_new_audio_book")) {
            stopPlayback();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            createMediaPlayer();
            setupMediaSession();
        }

        // Media-button intents go to the session first; the notification's custom action strings
        // are handled next.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
        // Handle incoming actions
        handleIntentAction(intent);
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Saves when the app's task is swiped away; the throttle may skip the write if a save was
        // just made.
        persistPosition("onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_RUNNING_CRITICAL is the lower of the two levels, so the position is saved
        // for any level from it upward.
        if (level >= TRIM_MEMORY_UI_HIDDEN || level >= TRIM_MEMORY_RUNNING_CRITICAL) {
            persistPosition("onTrimMemory:" + level);
        }
        super.onTrimMemory(level);
    }

    /**
     * All buttons share request code 0, but their intents differ by action, so each button gets
     * its own PendingIntent. Tapping one delivers the action to onStartCommand.
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same action.
     */
    private NotificationCompat.Action createNotificationAction(int iconId, String title, String actionType) {
        // Define the intent action to start the service
        Intent intent = new Intent(this, AudioBookPlayerService.class);
        intent.setAction(actionType);

        // Create a PendingIntent to associate with the action
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Build the action
        return new NotificationCompat.Action.Builder(iconId, title, pendingIntent).build();
    }

    /**
     * update true re-posts through notify, and false goes through startForeground. Both use ID
     * 101, so the Play and Pause versions replace each other. The builder reads bookData and toc
     * directly, and any exception is caught, so no notification is posted.
     */
    private void showNotification(NotificationCompat.Action playPauseAction, boolean update) {

        try {

            Intent serviceIntent = new Intent(this, AudioBookPlayerService.class)
                    .setAction("action_stop");

            // Create an Intent for the activity you want to start
            Intent notificationIntent = new Intent(this, AudioBook2Activity.class);

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
            // Tapping the notification opens the player activity with its parent back stack.
            taskStackBuilder.addNextIntentWithParentStack(notificationIntent);

            Bundle extras = null;

            if (bookData != null) {

                // Add data to the intent for the activity
                extras = new Bundle();
                extras.putSerializable("audioBook_tableOfContents", bookData);
                extras.putString("tokenId", UserSession.token);
                notificationIntent.putExtra("ebookId", bookData.EbookId);
                notificationIntent.setAction("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FROM_NOTIFICATION_OR_FIXED_AUDIO_BOOK_LAYOUT");
                notificationIntent.putExtras(extras);
            }

            // Get the PendingIntent containing the entire back stack
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "Audio Book Player";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // Created on every call; recreating an existing channel with the same settings has
                // no effect.
                NotificationChannel notificationChannel = new NotificationChannel("AudioBookPlayer",
                        channelName, importance);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "AudioBookPlayer")
                    .setLargeIcon(TimeFormatter.getCoverBitmap(this, bookData.EbookId))
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle(this.toc.getChapterTitle())
                    .setContentText(this.bookData.BookTitle)
                    .setOngoing(false)
                    .setShowWhen(false)
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            mBuilder.addAction(createNotificationAction(R.drawable.audiobook_replay_black_36dp, "Rewind", "action_rewind"));

            mBuilder.addAction(playPauseAction);

            mBuilder.addAction(createNotificationAction(R.drawable.audiobook_forward_white_36dp, "Fast Forward", "action_fast_forward"));

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // Indices refer to the actions in the order added: Rewind, play/pause, Fast Forward.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            mBuilder.setStyle(mediaStyle);
            Notification notification = mBuilder.build();

            if (update) {
                NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notMan.notify(101, notification);
            } else
                startForeground(101, notification);
        } catch (Exception exception) {

            exception.toString();
        }
    }

    /**
     * Public cleanup used by onDestroy and onError: stops and saves when a player exists, then
     * always clears the static playing flag and abandons focus.
     */
    public void releaseResources() {

        if (mediaPlayer != null) {
            stopPlayback();
        }

        AppConfig.playing = false;
        releaseAudioFocus();
    }

    /**
     * Goes through the session's onFastForward, which performs a 15-second forward seek.
     */
    public void fastForward() {
        if (mediaPlayer != null)
            transportControls.fastForward();
    }

    public AudioBooksTableOfContent getCurrentToc() {
        return toc;
    }

    /**
     * Only IDLE, STARTED, PAUSED, STOPPED and NONE are used by this service; NONE also deactivates
     * the media session.
     */
    public enum MediaPlayerStatus {

        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED,
        NONE;

        /**
         * Returns a new array of every constant in declaration order.
         */
        public static MediaPlayerStatus[] allStatuses() {
            return new MediaPlayerStatus[]{
                    IDLE,
                    INITIALIZED,
                    PREPARING,
                    PREPARED,
                    STARTED,
                    PAUSED,
                    STOPPED,
                    COMPLETED, NONE
            };
        }
    }

    /**
     * Receives playback events from the service; a single instance is set through setListener.
     * onPositionChanged is sent only from chapter completion, with 0, and onSleepTimerTick
     * receives the remaining milliseconds, 0 when the timer ends.
     */
    public interface PlaybackListener {

        void onPlaybackStarted();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void onTrackCompleted();

        void onPlaybackChanged(BookData bookData, AudioBooksTableOfContent toc, boolean isPlaying);

        void onPositionChanged(int position);

        void onSleepTimerTick(int remainingMs);
    }

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        public AudioBookPlayerService getService() {
            return AudioBookPlayerService.this;
        }
    }
}
