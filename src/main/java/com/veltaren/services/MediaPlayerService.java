/*
 * Plays downloaded audiobook chapters from local storage as a bound and started Android service,
 * and keeps a bookmark of the listening position. Start intents carry actions that handleIntent
 * handles in one of two ways: loading a new book and stopping the service are done directly, and
 * the rest go through the media session's transport controls, whose callback calls resumePlayback,
 * pausePlayback, stopPlayback or a clamped seek. prepareMediaPlayer opens the chapter's audio by
 * its table-of-contents id and prepares it asynchronously. onPrepared then seeks to the saved
 * position and starts playback, and onCompletion moves on to the next downloaded chapter. Audio
 * focus loss, incoming calls and the becoming-noisy broadcast all lead to pausePlayback. The
 * player, the position, the current book and chapter, and static flags in AppConfig, StringUtils
 * and ChapterTracker are shared state updated along these paths, and the notification is rebuilt
 * with play or pause controls after each change.
 */
package com.veltaren.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veltaren.R;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService.MediaPlayerStatus;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService.PlaybackListener;
import com.veltaren.audiobook.view.ui.AudioBook2Activity;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.util.AudioBookStorageUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;

import unnamed.AppConfig;
import unnamed.ChapterTracker;
import unnamed.StringUtils;
import unnamed.UserSession;

public class MediaPlayerService extends Service implements

        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {


    /**
     * Tag passed to Log.e when a MediaPlayer error is reported; getLogTag also exposes it to the
     * session callback.
     */
    public String logTag = "= " + "MediaPlayerService" + " = ";

    /**
     * Null until the first state change; the code here sets it only to PREPARED, STARTED, PAUSED
     * or STOPPED, and updatePlaybackState maps it to the media session's state.
     */
    public PlayerState playerState;

    /**
     * Created lazily by prepareMediaPlayer and set back to null whenever it is released
     * (stopPlayback, the stop-service action, a failed load), so most callers test it for null
     * first.
     */
    public MediaPlayer player;

    /**
     * Only PREPARED, STARTED, PAUSED and STOPPED are assigned in this class; any other value falls
     * to STATE_NONE in updatePlaybackState.
     */
    public enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        COMPLETED
    }

    /**
     * Set by a bound client through setPlaybackCallback and told about start, pause, chapter
     * completion and load failure; it must be set before playback events occur, since the methods
     * that notify it call it directly.
     */
    public PlaybackListener playbackCallback;

    public TelephonyManager telephonyManager;
    public MediaSessionCompat mediaSession;
    public MediaControllerCompat.TransportControls transportControls;
    public PlaybackStateCompat.Builder stateBuilder;
    public PhoneStateListener phoneStateListener;
    public AudioManager audioManager;
    public BookData bookData;
    /**
     * Table-of-contents entry being played; its id also names the audio in the AudioBooks folder
     * and keys every saved bookmark.
     */
    public AudioBooksTableOfContent currentChapter;
    /**
     * Bookmark parsed from the start intent: its chapter id selects the starting chapter and its
     * position in milliseconds is where onPrepared seeks to. onCompletion rewrites it for the next
     * chapter.
     */
    public AudioBookLastListenedPosition savedPosition;
    public AudioBookStorageUtilities playbackStorage;
    /**
     * Playback position in milliseconds used by resumePlayback; it is captured on pause and stop,
     * and set by seekTo, saveBookmark and the replay and forward actions.
     */
    public int position;
    /**
     * True from onPrepared until stopPlayback; reported by isPrepared.
     */
    public boolean prepared;

    /**
     * Handed to clients in onBind so callers in the same process can reach this instance through
     * getService.
     */
    public final IBinder binder = new LocalBinder();


    // Notification
    public static final int NOTIFICATION_ID = 101;



    /**
     * Static accessors used by the session callback in onSeekTo to read this instance's fields.
     */
    public static String getLogTag(MediaPlayerService service) { return service.logTag; }
    public static BookData getBookData(MediaPlayerService service) { return service.bookData; }
    public static AudioBooksTableOfContent getChapter(MediaPlayerService service) { return service.currentChapter; }
    public static AudioBookStorageUtilities getPlaybackStorage(MediaPlayerService service) { return service.playbackStorage; }


    /**
     * Registered in onCreate and unregistered in shutdown; the becoming-noisy broadcast is sent
     * when audio output is about to move back to the speaker, for example when headphones are
     * unplugged.
     */
    public BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        /**
         * Pause audio on ACTION_AUDIO_BECOMING_NOISY.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())){

                // Pausing only a playing player avoids posting the paused notification for a
                // player that is already idle.
                if (player != null && player.isPlaying()) {

                    pausePlayback();

                }

            }

        }
    };


    /**
     * Android creates services through this no-argument constructor; setup belongs in onCreate.
     */
    public MediaPlayerService() { }


    @Override
    public void onCreate() {

        super.onCreate();

        // Created before anything that saves a bookmark can run, since pause, stop and completion
        // all write through it.
        playbackStorage = new AudioBookStorageUtilities(getApplicationContext());

        prepared = false;

        // perform one-time setup procedures
        // Manage incoming phone calls during playback.
        // Pause audio when incoming call starts.
        registerPhoneListener();

        // Registered once here; shutdown unregisters it and ignores the error if it was already
        // removed.
        registerNoisyReceiver();

    }


    @Override
    public IBinder onBind(final Intent intent) {

        // Binding neither loads nor plays anything; the client calls methods on the returned
        // service.
        return binder;

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The empty-string default lets the equalsIgnoreCase checks below run when the intent or
        // its action is null.
        String action = "";

        if (intent != null && intent.getAction() != null) {
            action = intent.getAction();
        }

        // Forwards media-button intents to the session; on the very first start mediaSession can
        // still be null because setupMediaSession runs further down.
        MediaButtonReceiver.handleIntent(mediaSession, intent);

        //request audio focus
        if (!requestAudioFocus()) {

            // stopSelf only asks the service to stop; this call still goes on to the setup and
            // action handling below.
            stopSelf();

        }

        //Initial setup of media session after first load
        if (player == null && (!action.equalsIgnoreCase("com.veltaren.ACTION_NEW_PLAY")) &&
                (!action.equalsIgnoreCase("com.veltaren.ACTION_STOP_SERVICE"))) {

            // The session and player are set up here only on a first start by a control action. A
            // new-play action loads its own book in loadBookFromIntent, and a stop-service action
            // has no player to create. Example: a play action with no player runs
            // setupMediaSession and prepareMediaPlayer, which creates a player but returns before
            // loading audio while currentChapter is null.
            try {

                setupMediaSession();

                prepareMediaPlayer();

            } catch (RemoteException e) {

                e.printStackTrace();

                stopSelf();

            }

        }

        // Runs for every start and after the session exists, so transport-control actions have
        // controls to dispatch to.
        handleIntent(intent);

        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // killing it; playback returns only with a new start command.
        return START_NOT_STICKY;

    }


    @Override
    public void onAudioFocusChange(int focusChange) {

        // Regaining focus restores the volume but does not restart playback that a loss paused.
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:

                //Restore full volume
                try {

                    if (player == null) return;

                    // Undoes the 0.1 ducking volume set in the can-duck case.
                    player.setVolume(1.0f, 1.0f);

                }  catch (Exception e){
                    e.printStackTrace();
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                //Lost focus to something else possibly (music player)
                //Pause playback
                try {

                    if (player == null) return;

                    if (player.isPlaying()) {

                        // A permanent loss pauses, saving the bookmark when auto-save is on, and
                        // leaves a cancelable notification.
                        pausePlayback();

                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                //Lost focus for short time
                try {

                    if (player == null) return;

                    if (player.isPlaying()) {

                        // A transient loss is handled like a permanent one: playback pauses and is
                        // not resumed when focus returns.
                        pausePlayback();

                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                //Lost focus but ok to keep playing at reduced volume
                try {

                    if (player.isPlaying()){

                        // Ducks to one tenth of full volume instead of pausing; the gain case sets
                        // it back to 1.0.
                        player.setVolume(0.1f, 0.1f);

                    }

                } catch (Exception e){
                    e.printStackTrace();
                }

                break;
        }

    }


    /**
     * Runs at the end of a chapter (onError marks errors handled, so not after one). Both
     * positions are reset to 0 so that the next chapter starts at its beginning.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

        try {

            // Global flags are cleared before the next chapter is chosen; prepareMediaPlayer sets
            // ChapterTracker.activeChapterId again if a next chapter loads.
            AppConfig.playing = false;

            ChapterTracker.activeChapterId = -1;

            savedPosition.audioBookLastListenedPosition = 0;

            position = 0;

            // AppConfig.currentTocId holds the id that prepareMediaPlayer last loaded. Example:
            // chapters with ids 11, 12 and 13 and currentTocId 12 give finishedIndex 1 and
            // nextIndex 2, so the audio named 13 is tried.
            int finishedIndex = findChapterIndex(AppConfig.currentTocId);

            int nextIndex = finishedIndex+1;

            // continue with the next chapter if it has been downloaded
            if (nextIndex < bookData.audioBooksTableOfContents.size()) {

                File file = new File(getExternalFilesDir("AudioBooks"),
                        bookData.audioBooksTableOfContents.get(nextIndex).getAudioBooksTableOfContentsID()+"");

                // A chapter that is not downloaded ends playback here; the bookmark then stays on
                // the finished chapter with position 0.
                if (file.exists()) {

                    savedPosition.audioBooksTableOfContentsId = bookData.audioBooksTableOfContents.get(nextIndex).getAudioBooksTableOfContentsID();
                    currentChapter = bookData.audioBooksTableOfContents.get(nextIndex);

                    if (player != null) {

                        // Reset returns the completed player to its idle state before
                        // prepareMediaPlayer sets a new data source.
                        player.reset();

                    }

                    // Preparation is asynchronous: onPrepared later starts the next chapter, skips
                    // the seek because the saved position is 0, and replaces the paused
                    // notification posted below with the playing one.
                    prepareMediaPlayer();

                }

            }

            // Saved in every case: the next chapter at 0, or the finished chapter at 0 when no
            // next chapter is loaded.
            playbackStorage.saveLastListenedPosition(savedPosition);

            // Reported even when the next chapter has started loading.
            playbackCallback.onTrackCompleted();

            // after each playback end, show play button
            showNotification(MediaPlayerStatus.PAUSED, false);

        } catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Stays null for error codes other than the three below, so String.valueOf then logs the
        // text null.
        String message = null;

        switch (what) {

            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                message = "MediaPlayer Error: MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra;
                break;

            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                message = "MediaPlayer Error: MEDIA ERROR SERVER DIED " + extra;
                break;

            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                message = "MediaPlayer Error: MEDIA ERROR UNKNOWN " + extra;
                break;

        }

        Log.e(logTag, String.valueOf(message));

        // Returning true reports the error as handled, so MediaPlayer does not go on to call
        // onCompletion, which would reset the saved bookmark to 0; the player shows paused.
        pausePlayback();
        return true;

    }


    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // False tells MediaPlayer the info event was not handled; no info codes are acted on.
        return false;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {

        // Set before the seek and start, so isPrepared already reports true when playback begins.
        prepared = true;

        playerState = PlayerState.PREPARED;

        if (savedPosition != null) {

            // A saved position of 0 means starting at the beginning, so no seek is issued.
            // Example: a bookmark of 125000 seeks to 2 min 5 s before the start.
            if (savedPosition.audioBookLastListenedPosition != 0) {
                player.seekTo(savedPosition.audioBookLastListenedPosition);
            }
        }

        //Start playback
        startPlayback();

        // Cleared again by stopPlayback, the stop-service action and a failed chapter load.
        StringUtils.playerPrepared = true;

    }


    /** Called when media player is done seeking */
    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // shutdown saves the bookmark through stopPlayback and removes the listeners before the
        // session is released.
        shutdown();

        if (mediaSession != null) {
            // The session outlives shutdown so that stopPlayback can still publish the stopped
            // state to it.
            mediaSession.release();
        }

    }


    @Override
    public boolean onUnbind(Intent intent) {

        // Returns the default Service result, so onRebind is not requested when clients bind
        // again.
        return super.onUnbind(intent);

    }


    /**
     * Binder for clients in the same process; it hands out the running service instance directly
     * rather than an IPC interface.
     */
    public class LocalBinder extends Binder {

        public MediaPlayerService getService() {

            return MediaPlayerService.this;

        }

    }


    /**
     * Returns the index in bookData.audioBooksTableOfContents whose id matches. Both an unknown id and an empty list give
     * 0, so callers fall back to the first entry.
     */
    public final int findChapterIndex(int id) {

        // Starting at 0 makes the first chapter the fallback. Example: ids 11, 12 and 13 with id
        // 13 give 2; id 99 gives 0.
        int matchIndex = 0;

        for (int i=0; i < bookData.audioBooksTableOfContents.size(); i++) {

            int candidateId = bookData.audioBooksTableOfContents.get(i).getAudioBooksTableOfContentsID();

            if (candidateId == id) {

                matchIndex = i;
                // Breaking at once keeps the first match if ids repeat.
                break;

            }

        }

        return matchIndex;

    }


    /**
     * The listener is kept in a field because shutdown needs the same instance to stop listening;
     * playback is not resumed when the call ends.
     */
    public final void registerPhoneListener() {

        // Manage incoming phone calls during playback.
        // Pause audio when incoming call starts
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                // OFFHOOK also covers dialing and answered calls, so those pause too.
                if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK){

                    //Incoming call: Pause music
                    if (player != null && player.isPlaying()){

                        pausePlayback();

                    }

                }

            }

        };

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }


    /**
     * Speed changes need API 24 here and do nothing on older devices. This method does not store
     * the speed; prepareMediaPlayer reads it from storage on each load.
     */
    public void setPlaybackSpeed(float speed) {

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && player != null) {

                if (player.isPlaying()) {
                    // Replaces only the speed in the player's current params and keeps its other
                    // settings.
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                } else {
                    player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
                    // Setting a nonzero speed can start a paused player, so it is paused again to
                    // keep its state.
                    player.pause();
                }

            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }


    public void handleIntent( Intent intent ) {

        // A start without an action only runs the setup in onStartCommand.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        try {

            String action = intent.getAction();

            if(action.equalsIgnoreCase("com.veltaren.ACTION_PLAY")) {

                // Transport controls route to the session callback: play ends in resumePlayback,
                // pause in pausePlayback, and stop in stopPlayback followed by stopping the
                // service.
                transportControls.play();

            } else if(action.equalsIgnoreCase("com.veltaren.ACTION_PAUSE")) {

                transportControls.pause();

            } else if(action.equalsIgnoreCase("com.veltaren.ACTION_NEXT")) {

                transportControls.skipToNext();

            } else if(action.equalsIgnoreCase("com.veltaren.ACTION_PREVIOUS")) {

                transportControls.skipToPrevious();

            } else if(action.equalsIgnoreCase("com.veltaren.ACTION_STOP")) {

                transportControls.stop();

            } else if(action.equalsIgnoreCase("com.veltaren.ACTION_REPLAY")) {

                // Ten seconds back; onSeekTo clamps the target and seeks only while the player is
                // playing. Example: at 6000 ms this asks for -4000 and seeks to 0.
                position = player.getCurrentPosition() - 10000;
                transportControls.seekTo(position);

            } else if(action.equalsIgnoreCase("com.veltaren.ACTION_FORWARD")) {

                // Thirty seconds ahead, clamped to the duration. Example: 590000 in a 600000 ms
                // chapter asks for 620000 and seeks to 600000.
                position = player.getCurrentPosition() + 30000;
                transportControls.seekTo(position);

            }

            else if (action.equalsIgnoreCase("com.veltaren.ACTION_NEW_PLAY")) {

                // Loads the book and bookmark carried as JSON extras and starts preparing their
                // chapter.
                loadBookFromIntent(intent);

            } else if (action.equalsIgnoreCase("com.veltaren.ACTION_STOP_SERVICE")){

                // Without a player there is nothing to save, and the service keeps running.
                if (player != null) {

                    StringUtils.playerPrepared = false;
                    AppConfig.playing = false;

                    // Read before release, because the player cannot be queried afterward.
                    position = player.getCurrentPosition();

                    player.release();
                    player = null;

                    StringUtils.currentEbookId = 0;

                    playbackStorage.saveLastListenedPosition(new AudioBookLastListenedPosition(
                            bookData.EbookId,
                            currentChapter.getAudioBooksTableOfContentsID(),
                            position));

                    // true removes the notification together with the foreground state.
                    stopForeground(true);

                    stopSelf();

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public final void showNotification(MediaPlayerStatus playbackStatus, boolean cancelable) {

        // Statuses other than STARTED and PAUSED keep the pause icon with no action attached.
        int notificationAction = R.drawable.ic_pause_white_48dp;
        PendingIntent playPauseAction = null;

        try {

            if (playbackStatus == MediaPlayerStatus.STARTED) {

                notificationAction = R.drawable.ic_pause_white_48dp;
                //create the pause action
                playPauseAction = createActionIntent(1);

            } else if (playbackStatus == MediaPlayerStatus.PAUSED) {

                notificationAction = R.drawable.ic_play_arrow_white_48dp;
                //create the play action
                playPauseAction = createActionIntent(0);

            }

            // Tapping the notification opens the player activity; extras are added only when a
            // book is known.
            Intent intent = new Intent(this, AudioBook2Activity.class);

            // This local bookData is read from storage and shadows the field; with no book in
            // storage it is the field. The notification title below comes from this copy.
            AudioBookStorageUtilities playbackStorage = new AudioBookStorageUtilities(getApplicationContext());
            BookData bookData = playbackStorage.getLatestBook();
            if (bookData == null) bookData = this.bookData;

            if (bookData != null) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("audioBook_tableOfContents", bookData);
                bundle.putString("tokenId", UserSession.token);
                intent.putExtra("ebookId", bookData.EbookId);
                intent.setAction("com.veltaren.AudioBookActivity.ACTIVITY_STARTED_FROM_NOTIFICATION_OR_FIXED_AUDIO_BOOK_LAYOUT");
                intent.putExtras(bundle);
            }

            // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous content intent, so its
            // extras follow the latest book.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager notificationManager = (NotificationManager)
                    getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            //Oreo and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // This channel id must match the one given to the builder below; creating a
                // channel that already exists does not add a second one.
                String channelId = "AudioBookPlayer";

                NotificationChannel channel = new NotificationChannel(channelId,
                        "AudioBookPlayer", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setLightColor(Color.GREEN);
                channel.enableVibration(false);
                // A null sound keeps each rebuild of the notification silent.
                channel.setSound(null, null);

                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AudioBookPlayer");

            builder.setShowWhen(false);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            // The indices refer to the actions in the order they are added below: replay,
            // play/pause and forward.
            mediaStyle.setShowActionsInCompactView(new int[]{0, 1, 2});
            mediaStyle.setShowCancelButton(true);
            // The cancel button sends the stop action, which stops playback and the service
            // through the session callback.
            mediaStyle.setCancelButtonIntent(createActionIntent(6));


            builder.setStyle(mediaStyle);

            builder.setColor(StringUtils.notificationColor);
            builder.setColorized(StringUtils.notificationColorized);
            builder.setSmallIcon(R.drawable.ic_stat);

            builder.setContentTitle(bookData.BookTitle);
            // The chapter title comes from the currentChapter field, not from the stored book.
            builder.setContentText(currentChapter.getChapterTitle());

            builder.setOngoing(false);

            builder.setPriority(NotificationCompat.PRIORITY_MAX);

            builder.setContentIntent(pendingIntent);

            builder.addAction(R.drawable.ic_replay_white_36dp, "replay", createActionIntent(4));

            // The middle action toggles: its icon and PendingIntent were chosen from
            // playbackStatus above.
            builder.addAction(notificationAction, "pause", playPauseAction);

            builder.addAction(R.drawable.ic_forward_white_36dp, "forward", createActionIntent(5));

            Notification notification = builder.build();

            // A cancelable notification is posted without foreground status, so the user can swipe
            // it away while paused; otherwise startForeground attaches it to the service.
            if (cancelable) {

                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(NOTIFICATION_ID, notification);

            } else {

                // Both branches use NOTIFICATION_ID, so switching between them replaces the one
                // notification instead of adding another.
                startForeground(NOTIFICATION_ID, notification);
            }

        } catch (Exception e) {

            e.printStackTrace();

        }

    }


    /**
     * A later call replaces the earlier listener; events before the first call find no listener.
     */
    public void setPlaybackCallback(PlaybackListener playerCallback){

        this.playbackCallback = playerCallback;

    }


    /**
     * Maps action numbers 0 to 6 to the action strings handled in handleIntent; any other number
     * gives null.
     */
    public final PendingIntent createActionIntent(int action) {

        Intent intent = new Intent(this, MediaPlayerService.class);

        switch (action) {

            case 0:

                intent.setAction("com.veltaren.ACTION_PLAY");
                break;

            case 1:

                intent.setAction("com.veltaren.ACTION_PAUSE");
                break;

            case 2:

                intent.setAction("com.veltaren.ACTION_NEXT");
                break;

            case 3:

                intent.setAction("com.veltaren.ACTION_PREVIOUS");
                break;

            case 4:

                intent.setAction("com.veltaren.ACTION_REPLAY");
                break;

            case 5:

                intent.setAction("com.veltaren.ACTION_FORWARD");
                break;

            case 6:

                intent.setAction("com.veltaren.ACTION_STOP");
                break;

            default:
                return null;

        }

        // The action number doubles as request code, so each action keeps its own PendingIntent,
        // and FLAG_CANCEL_CURRENT replaces an older one with the same code.
        return PendingIntent.getService(this, action, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }


    public final void hideNotification() {

        try {

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().
                    getSystemService(Context.NOTIFICATION_SERVICE);

            // In the load-failure path stopForeground runs first, so the notification is no longer
            // tied to the service when it is cancelled here.
            notificationManager.cancel(NOTIFICATION_ID);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads the extras "BookData" and "AudioBookLastListenedPosition" as strings and parses them
     * into BookData and AudioBookLastListenedPosition. Any failure is only printed, and the previous book stays
     * loaded.
     */
    public final void loadBookFromIntent( Intent intent ) {

        try {

            String audioBookLastListenedPosition = intent.getStringExtra("AudioBookLastListenedPosition");
            String bookData = intent.getStringExtra("BookData");
            Gson gson = new Gson();
            Type type = new TypeToken<AudioBookLastListenedPosition>(){}.getType();
            this.bookData = gson.fromJson(bookData, new TypeToken<BookData>(){}.getType());
            savedPosition = gson.fromJson(audioBookLastListenedPosition, type);


            // The bookmark's chapter id picks the starting chapter; an id not in the list falls
            // back to the first chapter through findChapterIndex.
            int position = findChapterIndex(savedPosition.audioBooksTableOfContentsId);
            currentChapter = this.bookData.audioBooksTableOfContents.get(position);


            if (player != null) {

                // stop the current chapter before loading the new one

                if (player.isPlaying()) {

                    // stop ends audio output at once; reset then clears the data source so
                    // prepareMediaPlayer can set a new one.
                    player.stop();

                }

                player.reset();

            }

            // Session setup follows preparation and creates a session only the first time, so
            // repeated loads keep the existing one.
            prepareMediaPlayer();

            setupMediaSession();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Called from onDestroy: it saves the bookmark and releases the player through stopPlayback,
     * gives up audio focus and removes both listeners.
     */
    public void shutdown() {

        if (player != null) {

            stopPlayback();

        }

        AppConfig.playing = false;
        StringUtils.serviceStopped = true;

        //Give up Aduio focus
        abandonAudioFocus();

        //Disable Telephone listener
        if (phoneStateListener != null) {

            // LISTEN_NONE with the same listener instance stops call-state updates.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        }

        try {

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; ignoring it lets a repeated shutdown finish.
            unregisterReceiver(noisyReceiver);

        }  catch (IllegalArgumentException ignored) {

        }

    }


    /**
     * The position is stored first because resumePlayback seeks to this field.
     */
    public void seekTo(int position){

        try {

            this.position = position;
            // Goes through the session callback, which clamps the target and seeks only while the
            // player is playing.
            transportControls.seekTo(this.position);

            if (player.isPlaying()) {

            } else {

                // When paused, the seek happens here instead: resumePlayback seeks to the stored
                // position, 3000 ms earlier if it is above 10000, and starts. Example:
                // seekTo(60000) while paused starts at 57000.
                resumePlayback();

            }

        } catch (Exception e){
            e.printStackTrace();
        }

    }


    public int getCurrentPosition() {

        if (player != null) {

            return player.getCurrentPosition();

        }

        // -1 means there is no player, since a real position is never negative.
        return -1;

    }


    /** Stores the given position as the bookmark of the current chapter */
    public void saveBookmark(int position) {

        // Also updates position, so a later resume starts from this bookmark.
        this.position = position;
        playbackStorage.saveLastListenedPosition(new AudioBookLastListenedPosition(
                bookData.EbookId,
                currentChapter.getAudioBooksTableOfContentsID(),
                this.position));

    }


    public PlayerState getPlayerState() {
        return playerState;
    }


    public AudioBooksTableOfContent getCurrentChapter() {

        if (currentChapter != null) {

            return currentChapter;

        }

        return null;

    }


    public void prepareMediaPlayer() {

        if (player == null) {

            player = new MediaPlayer();

        }

        // With no chapter yet, as on a first start before a book is loaded, only the empty player
        // is created.
        if (currentChapter == null) return;

        // Listeners are attached on each call, and reset clears any earlier data source so the
        // same player can be reused for a new chapter.
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnInfoListener(this);
        player.reset();

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A partial wake lock keeps the CPU running for playback while the screen is off; the
        // player holds it only while playing.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        try {

            // A chapter's audio is stored under its table-of-contents id in the app's external
            // AudioBooks folder. Example: id 42 reads the file named 42.
            File file = new File(getExternalFilesDir("AudioBooks"),
                    currentChapter.getAudioBooksTableOfContentsID() + "");

            if (!file.exists()) {

                // A missing download goes to the catch, which drops the player and reports the
                // chapter to the callback.
                throw new Exception();
            }

            FileInputStream fileInputStream = new FileInputStream(file);

            player.setDataSource(fileInputStream.getFD());

            // setDataSource does not need the descriptor after it returns, so the stream can be
            // closed here.
            fileInputStream.close();

            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();

            StringUtils.nowPlayingTitle = currentChapter.getChapterTitle() + " - " + bookData.BookTitle;

            // Recorded here so onCompletion can find which chapter just ended.
            AppConfig.currentTocId = currentChapter.getAudioBooksTableOfContentsID();
            StringUtils.currentEbookId = bookData.EbookId;
            ChapterTracker.activeChapterId = currentChapter.getAudioBooksTableOfContentsID();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                AudioBookStorageUtilities playbackStorage = new AudioBookStorageUtilities(getApplicationContext());

                // Applies the stored speed, which stopPlayback resets to 1.0.
                player.setPlaybackParams(player.getPlaybackParams().setSpeed(playbackStorage.getPlaybackSpeed()));

            }

        } catch (Exception e) {

            // On failure the player is released and dropped, and the notification is removed. The
            // callback then receives the chapter that could not be loaded.
            e.printStackTrace();

            StringUtils.playerPrepared = false;
            AppConfig.playing = false;
            player.release();
            player = null;
            stopForeground(false);
            hideNotification();

            playbackCallback.onPlaybackChanged(bookData, currentChapter, false);

        }

    }


    public final void setupMediaSession() throws RemoteException {

        // Only the first call creates the session; later calls return at once and keep the same
        // transport controls.
        if (mediaSession != null) return;

        //Create Media Session

        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");

        //Get MediaSessions transport controls
        transportControls = mediaSession.getController().getTransportControls();

        //Set Media Session ready to receive media commands
        mediaSession.setActive(true);

        //Indicate that the MediaSession handles transport control commands
        // through its MediaSessionCompat.Callback
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

        // Set mediaSessionCompat active
        mediaSession.setActive(true);

        // Initial playback state of the session
        stateBuilder = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PLAY_PAUSE)
                .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime());
        // The session starts out reporting PLAYING with an unknown position; updatePlaybackState
        // replaces this once the player changes state.
        mediaSession.setPlaybackState(stateBuilder.build());
        // Registered last, so the transport controls obtained above deliver to this callback from
        // now on.
        mediaSession.setCallback(callback);

    }


    /**
     * Receives transport-control commands from handleIntent and seekTo, and media-button events,
     * and maps them to the playback methods.
     */
    MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback() {

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {


            // The default handling turns a media-button key press into calls such as onPlay and
            // onPause.
            return super.onMediaButtonEvent(mediaButtonEvent);

        }


        @Override
        public void onPlay() {
            super.onPlay();

            resumePlayback();

        }


        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
        }


        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
        }


        @Override
        public void onPause() {
            super.onPause();

            pausePlayback();

        }


        @Override
        public void onStop() {
            super.onStop();

            // Stops and releases the player, saving the bookmark, before leaving the foreground
            // and stopping the service.
            stopPlayback();

            stopForeground(true);

            //Stop the service
            stopSelf();

        }


        @Override
        public void onSeekTo(long position) {

            // Clamps the target to between 0 and the duration. Example: 700000 in a 600000 ms
            // chapter becomes 600000, and -4000 becomes 0.
            int resultPosition = (int) position;

            if (player.getDuration() < resultPosition) {
                resultPosition = player.getDuration();
            }

            if (resultPosition < 0) {
                resultPosition = 0;
            }

            getLogTag(MediaPlayerService.this);

            if (player.isPlaying()) {

                // The clamped position is also written as the bookmark of the current chapter.
                player.seekTo(resultPosition);

                getPlaybackStorage(MediaPlayerService.this).saveLastListenedPosition(new AudioBookLastListenedPosition(
                        getBookData(MediaPlayerService.this).EbookId,
                        getChapter(MediaPlayerService.this).getAudioBooksTableOfContentsID(),
                        resultPosition));

            }

        }

    };


    public boolean isPlaying() {

        if (player == null) return false;

        if (player.isPlaying()) {

            return true;

        } else {

            return false;

        }

    }


    public boolean isPrepared() { return prepared; }


    public void pausePlayback(){

        try {

            // The client and the global flag are updated even when the player was not playing.
            playbackCallback.onPlaybackPaused();

            AppConfig.playing = false;

            if (player.isPlaying()) {

                // resumePlayback starts again from this position
                position = player.getCurrentPosition();

                // save the bookmark on pause only when auto-saving is enabled

                if (AudioBookStorageUtilities.autoSaveBookmark) {

                    playbackStorage.saveLastListenedPosition(new AudioBookLastListenedPosition(
                            bookData.EbookId,
                            currentChapter.getAudioBooksTableOfContentsID(),
                            position));

                }

                player.pause();

                playerState = PlayerState.PAUSED;

                updatePlaybackState();

            }

            // Leaves the foreground but keeps the notification, then posts it again as cancelable
            // with a play button.
            stopForeground(false);

            showNotification(MediaPlayerStatus.PAUSED, true);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    // start playback once the player is prepared

    public void startPlayback() {

        try {

            // Called from onPrepared; a player that is already playing is not restarted, but the
            // notification is still refreshed as playing.
            playbackCallback.onPlaybackStarted();

            AppConfig.playing = true;

            if (player.isPlaying()) {

            } else {

                player.start();

                playerState = PlayerState.STARTED;

                updatePlaybackState();

            }

            // Not cancelable, so the notification is attached through startForeground while
            // playing.
            showNotification(MediaPlayerStatus.STARTED, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void updatePlaybackState() {

        try {

            if (mediaSession != null) {

                // ACTION_PAUSE is added here, unlike in the initial state built in
                // setupMediaSession.
                PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE);

                switch (getPlayerState()) {

                    case STARTED:
                        playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
                        break;

                    case PAUSED:
                        playbackStateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
                        break;

                    case STOPPED:
                        playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
                        break;

                    default:
                        // PREPARED and any other unmatched state report STATE_NONE.
                        playbackStateBuilder.setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);
                        break;

                }

                mediaSession.setPlaybackState(playbackStateBuilder.build());
                mediaSession.setActive(true);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void resumePlayback() {

        try {

            playbackCallback.onPlaybackStarted();

            AppConfig.playing = true;

            // Resuming moves back three seconds once past the first ten. Example: 45000 resumes at
            // 42000, and 8000 resumes at 8000.
            if (position > 10000) {
                position -= 3000;
            }

            player.seekTo(position);
            player.start();

            playerState = PlayerState.STARTED;

            updatePlaybackState();

            showNotification(MediaPlayerStatus.STARTED, false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void stopPlayback() {

        try {

            if (player == null) return;

            // Cleared first, so isPrepared reports false even if a later step throws.
            prepared = false;

            // Captured before release for the bookmark saved below.
            position = player.getCurrentPosition();

            if (player.isPlaying()) {
                player.stop();
            }

            playerState = PlayerState.STOPPED;

            // Published before release, so the session shows STOPPED.
            updatePlaybackState();

            player.release();
            player = null;

            playbackCallback.onPlaybackPaused();

            playbackStorage.saveLastListenedPosition(new AudioBookLastListenedPosition(
                    bookData.EbookId,
                    currentChapter.getAudioBooksTableOfContentsID(),
                    position));

            // The speed in storage is reset to normal, so the next prepareMediaPlayer plays at
            // 1.0.
            playbackStorage.setPlaybackSpeed(1.0f);

            StringUtils.playerPrepared = false;
            AppConfig.playing = false;

            StringUtils.currentEbookId = 0;

            // false keeps the last notification visible after leaving the foreground.
            stopForeground(false);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public final void registerNoisyReceiver() {

        //Handle headphone disconnect
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The registration lasts until shutdown unregisters this same receiver.
        registerReceiver(noisyReceiver, intentFilter);

    }


    /**
     * Skipped when focus was never requested, because audioManager is only set by
     * requestAudioFocus.
     */
    public final void abandonAudioFocus() {

        if (audioManager != null) {

            audioManager.abandonAudioFocus(this);

        }

    }


    public final boolean requestAudioFocus() {

        // Kept in the field so abandonAudioFocus can give up the same focus request.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Requests lasting focus on the music stream; this service then receives
        // onAudioFocusChange.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        //Focus gained
        boolean focusGranted;

        // Only a granted request counts; any other result makes onStartCommand ask the service to
        // stop.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

            focusGranted = true;

        } else {

            //Could not gain focus
            focusGranted = false;

        }

        return focusGranted;

    }

}
