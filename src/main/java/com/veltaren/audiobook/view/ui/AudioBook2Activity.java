/*
 * Shows the player screen for one audiobook: it reads a BookData from the intent, restores the
 * last listened chapter, and drives playback and chapter downloads through two services that it
 * both starts and binds, and that call back into it as listeners. Button taps become actions and
 * flow steps become states on AudioBookViewModel's LiveData, and observeActions and observeStates
 * send each one to the player service, the DownloadHelper or a local handler. Starting the
 * services moves the state to CHECK, which resolves to DOWNLOAD, CANCEL_DOWNLOAD, START or a
 * paused screen. CHECK is posted again from onServiceConnected when the player binds late. Two
 * Timers poll the services, every 100 ms for position and every second for download progress, and
 * post results to the UI thread; chapterPosition, currentChapter and isDownloading keep observers,
 * callbacks and timer tasks on the same chapter.
 */
package com.veltaren.audiobook.view.ui;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.veltaren.R;
import com.veltaren.ShowPageActivity;
import com.veltaren.audiobook.model.AudioBookBookmark;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.viewmodel.AudioBookViewModel;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.util.AudioBookStorageUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ActivityAudioBook2Binding;
import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.BookmarkViewModel;
import unnamed.CoverDownloadTask;
import unnamed.DialogHelper;
import unnamed.DownloadEntry;
import unnamed.DownloadHelper;
import unnamed.DownloadQueue;
import unnamed.PlaybackSpeedDialog;
import unnamed.PlaybackStateUpdater;
import unnamed.SleepTimerDialog;
import unnamed.SleepTimerListener;
import unnamed.SleepTimerViewModel;
import unnamed.SpeedChangeListener;
import unnamed.SwipeTouchListener;
import unnamed.TagOwner;
import unnamed.ToastManager;
import unnamed.UserSession;

/**
 * Acts as the listener for both services and as the single ServiceConnection for both bindings, so
 * onServiceConnected tells the two apart by the binder type it receives.
 */
public class AudioBook2Activity extends AppCompatActivity implements AudioBookDownloadService.DownloadListener,
        ServiceConnection, SpeedChangeListener, SleepTimerListener, AudioBookPlayerService.PlaybackListener,
        CoverDownloadTask.Listener {

    /**
     * Replaced with downloadQueue.getAll() each time initializeState runs; being static, it is
     * shared by every instance of this activity.
     */
    public static ArrayList cachedItems = new ArrayList<>();
    /**
     * Null until onServiceConnected receives the player's LocalBinder. Some paths check for null,
     * but the pause, forward, rewind, sleep timer, speed and bookmark handlers expect binding to
     * have completed.
     */
    public AudioBookPlayerService playerService;
    public ActivityAudioBook2Binding binding;
    /**
     * The chapter this screen shows. Service callbacks compare against it by table-of-contents id,
     * and it is reassigned on chapter selection, on playback changes from the service and when a
     * download is enqueued.
     */
    public AudioBooksTableOfContent currentChapter;
    /**
     * EbookId of the book from the intent. Playback callbacks that belong to other books are
     * filtered out by comparing against it.
     */
    public int bookId;
    /**
     * Taken from the "tokenId" extra. It is passed to the view model factory and appended to the
     * comments URL only when non-empty.
     */
    public String accessToken;
    public DownloadQueue downloadQueue;
    public AudioBookStorageUtilities storageUtilities;
    /**
     * Before it is rescheduled it is always cancelled and replaced, so at most one position poller
     * runs; onDestroy cancels it.
     */
    public Timer playbackTimer;
    /**
     * Like playbackTimer, it is cancelled before being replaced, so only one download poller runs
     * at a time.
     */
    public Timer downloadTimer;
    public SleepTimerDialog timerDialog;
    public PlaybackSpeedDialog speedDialog;
    /**
     * One-shot flag that onDownloadStopped sets so that the CANCEL_DOWNLOAD it posts does not ask
     * the service to cancel a download that has already stopped.
     */
    public boolean cancelRequested = false;
    public AudioBookDownloadService downloadService;
    public AudioBookLastListenedPosition lastListenedPosition;
    public CardView coverView;
    /**
     * Set by loadCover and read again by reloadCover, so a cover the task downloads is found in
     * the same folder.
     */
    public String coverDirectory;
    public ToastManager toaster;
    public AudioBookViewModel viewModel;
    public DownloadHelper downloadHelper;

    /**
     * Uses TagOwner's simple name, not this class's.
     */
    public static final String TAG = TagOwner.class.getSimpleName();
    public BookData bookData;
    /**
     * Becomes true as soon as either service connects, so on its own it does not show that both
     * are bound.
     */
    public boolean isServiceBound = false;
    /**
     * The same list as bookData.audioBooksTableOfContents, kept as a raw List, so reads from it
     * need a cast.
     */
    public List chapters;
    /**
     * Index into chapters. It defaults to 0, and findChapterIndex also falls back to 0 when a
     * saved id is not found.
     */
    public int chapterPosition = 0;
    public BookmarkViewModel bookmarkRepository;
    /**
     * Per-book holder of the selected chapter index. Its LiveData drives observeChapterChanges,
     * and onTrackCompleted and onPlaybackChanged write into it.
     */
    public PlaybackStateUpdater chapterSelection;
    public Bitmap coverBitmap;
    /**
     * Read by DownloadProgressTask every second to choose between showing progress and stopping
     * the indicator.
     */
    public boolean isDownloading = false;

    /**
     * For a callback about this book, it follows the service when the service has moved to another
     * chapter, enables the controls and mirrors play or pause. For another book or a null book, it
     * sets the button from this screen's own chapter: PLAY if the file is on disk, or a disabled
     * DOWNLOAD button while a different chapter is downloading.
     */
    @Override
    public void onPlaybackChanged(BookData book, AudioBooksTableOfContent content, boolean isPlaying) {
        if (book != null && book.EbookId == bookId) {
            // Compares table-of-contents ids, not objects, so an equal chapter that arrives as a
            // new instance does not count as a change.
            if (content.getAudioBooksTableOfContentsID() != currentChapter.getAudioBooksTableOfContentsID()) {
                viewModel.setContent(content);
                currentChapter = content;
                // The index is written back to the shared selection. observeChapterChanges then
                // sees a value equal to chapterPosition and ignores it.
                chapterPosition = findChapterIndex(content.getAudioBooksTableOfContentsID());
                chapterSelection.setSelectedChapter(chapterPosition);
            }
            setControlsEnabled(true);
            if (isPlaying) {
                onPlaybackStarted();
            } else {
                onPlaybackPaused();
            }
        } else {
            if (isChapterDownloaded(chapterPosition)) {
                viewModel.setPlayButton(AudioBookViewModel.PlayButtonState.PLAY);
                setControlsEnabled(true);
            } else if (downloadService.isDownloading() && downloadService.getCurrentDownloadId() != ((AudioBooksTableOfContent) viewModel.currentContent.getValue()).getAudioBooksTableOfContentsID()) {
                viewModel.setPlayButton(AudioBookViewModel.PlayButtonState.DOWNLOAD);
                binding.seekBar.setProgress(0);
                setControlsEnabled(false);
            }
        }
    }

    @Override
    public void onTrackCompleted() {
        // Moves the shared selection to the service's new track index, and observeChapterChanges
        // follows it.
        chapterSelection.setSelectedChapter(playerService.getCurrentTrackIndex());
    }

    @Override
    public void onSleepTimerTick(int remainingMilliseconds) {
        // A state of -1 means the timer runs to the chapter's end. In that mode
        // PlaybackProgressTask computes and shows the remaining time itself, so ticks from the
        // service are skipped.
        if (AudioBookPlayerService.sleepTimerState != -1) {
            viewModel.setTimer(remainingMilliseconds);
        }
    }

    public Boolean isConnectionAvailable() {
        return AppConfig.isNetworkAvailable(this);
    }

    public void showBackgroundRestrictionDialog() {
        // ActivityManager.isBackgroundRestricted exists only from API 28, so older devices never
        // see this dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (activityManager.isBackgroundRestricted()) {
                // The positive button opens this app's system details screen, and the second
                // button opens a help page in a browser.
                DialogHelper.showDialog(this,
                        "",
                        "امکان اجرای اپلیکیشن نوا در تنظیمات دستگاه شما محدود شده و ممکن است سبب ایجاد خطا شود.",
                        "تنظیمات",
                        (dialog, which) -> {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" scheme with the app's package name is the data form
                            // that ACTION_APPLICATION_DETAILS_SETTINGS expects.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        },
                        "راهنما",
                        (dialog, which) -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bookshop.example/go/82"));
                            startActivity(intent);
                        }, null);
            }
        }
    }

    /**
     * Gets the helper lazily because the download service may bind after onCreate, and then
     * enqueues the chapter at chapterPosition. When offline, it posts CANCEL_DOWNLOAD and shows a
     * toast instead.
     */
    public final void startDownload() {
        if (isConnectionAvailable()) {
            if (downloadHelper == null)
                downloadHelper = DownloadHelper.getInstance(this, downloadService);
            AudioBooksTableOfContent chapter = downloadHelper.enqueue(bookData, chapterPosition);
            // When enqueue returns null, the chapter already shown is kept.
            if (chapter != null)
                currentChapter = chapter;
            // Set even when enqueue returned null, so the download poller keeps treating this
            // screen as downloading.
            isDownloading = true;
        } else {
            viewModel.setState(AudioBookViewModel.AudioBookState.CANCEL_DOWNLOAD);
            toaster.showToast(R.string.network_problem_msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Linear search by table-of-contents id. An id not in the list, for example 999 in a book
     * whose chapters are 10, 11 and 12, gives 0, the first chapter.
     */
    public final int findChapterIndex(int id) {
        for (int i = 0; i < bookData.audioBooksTableOfContents.size(); i++) {
            if (bookData.audioBooksTableOfContents.get(i).getAudioBooksTableOfContentsID() == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Picks a cover margin from the height-to-width ratio. For example, 2340×1080 gives 2.17 and
     * margin10; 1920×1080 gives 1.78 and margin56; 1280×800 gives 1.6 and margin78. It also clears
     * allowSwipeGesture on any screen at or below 1.8.
     */
    public int getCoverMarginRes() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        float aspectRatio = (float) height / width;
        // for tall screens
        if (aspectRatio > 1.8f)
            return R.dimen.margin10;
            // for shorter screens the swipe gesture is turned off
        else {
            // A side effect of a getter. Because initViewModel calls this during onCreate, the
            // flag is settled before onCreate checks it and attaches the swipe listener.
            allowSwipeGesture = false;
            if (aspectRatio > 1.7f)
                return R.dimen.margin56;
            else
                return R.dimen.margin78;
        }
    }

    public final SwipeTouchListener createSwipeListener() {
        // A new listener is built on each call and bound to coverView; a backward swipe rewinds
        // and a forward swipe fast-forwards.
        return new SwipeTouchListener(coverView, new SwipeTouchListener.Callback() {
            @Override
            public void onSwipeBackward() {
                playerService.rewind();
            }

            @Override
            public void onSwipeForward() {
                playerService.fastForward();
            }
        });
    }

    /**
     * Start observing for actions triggered in view
     */
    public final void observeActions() {
        // Each action the view model emits is handled here on the main thread, because LiveData
        // delivers to observers there.
        viewModel.getAudioBookAction().observe(this, action -> {
            switch ((AudioBookViewModel.AudioBookAction) action) {
                case PLAY:
                    // When the service is unbound or idle, startPlayback is called, and it does
                    // nothing if playerService is still null.
                    if (playerService == null || playerService.getCurrentToc() == null)
                        startPlayback();
                    else {
                        // Resumes only when the active playback is this book. Otherwise it loads
                        // this book at chapterPosition, replacing whatever else was playing.
                        if (playerService.isPlaybackActive() && playerService.getCurrentToc().getBookID() == bookId) {
                            playerService.startPlayback();
                        } else {
                            startPlayback();
                        }
                    }
                    break;
                case PAUSE:
                    playerService.pausePlayback();
                    break;
                case FORWARD:
                    playerService.fastForward();
                    break;
                case REWIND:
                    playerService.rewind();
                    break;
                case SPEED:
                    // In sample mode, speed, timer, bookmark and the options menu show a notice
                    // instead. The return leaves only this lambda, not the observer.
                    if (isSample) {
                        toaster.showToast(getString(R.string.disabled_feature_message));
                        return;
                    }
                    speedDialog = new PlaybackSpeedDialog(this, storageUtilities);
                    speedDialog.show(getSupportFragmentManager(), "");
                    break;
                case TIMER:
                    if (isSample) {
                        toaster.showToast(getString(R.string.disabled_feature_message));
                        return;
                    }
                    timerDialog = new SleepTimerDialog(new SleepTimerViewModel(this));
                    timerDialog.show(getSupportFragmentManager(), "");
                    break;
                case BOOKMARK:
                    if (isSample) {
                        toaster.showToast(getString(R.string.disabled_feature_message));
                        return;
                    }
                    // The button is disabled and shows the filled icon for two seconds. It is then
                    // restored whatever the outcome of addBookmark, which is a network call.
                    binding.bottomSection.bookmarkButton.setEnabled(false);
                    binding.bottomSection.bookmarkButton.setImageResource(R.drawable.ic_bookmark_fill);
                    addBookmark();
                    // A Handler created without arguments uses the current thread's looper, which
                    // is the main looper here because observers run on the main thread.
                    new Handler().postDelayed(() -> {
                        binding.bottomSection.bookmarkButton.setImageResource(R.drawable.ic_bookmark_empty);
                        binding.bottomSection.bookmarkButton.setEnabled(true);
                    }, 2000);
                    break;
                case CHAPTERS:
                    // Passes the whole BookData under the same extra key that readIntentExtras
                    // reads.
                    startActivity(new Intent(this, AudioBookDetailActivity.class).putExtra("audioBook_tableOfContents", bookData));
                    break;
                case SHARE:
                    shareBook();
                    break;
                case COMMENTS:
                    openComments();
                    break;
                case BACK:
                    finish();
                    break;

                case OPTION:
                    if (isSample) {
                        toaster.showToast(getString(R.string.disabled_feature_message));
                        return;
                    }
                    // Anchors the popup to the toolbar item's view.
                    showPopUpMenu(findViewById(R.id.auto_download));
                    break;
                default:
            }
        });
    }

    public final void observeChapterChanges() {
        // Reacts whenever the shared chapter index changes, whether from the chapter list,
        // onTrackCompleted or onPlaybackChanged.
        chapterSelection.getSelectedChapter().observe(this, selectedChapter -> {
            if (viewModel == null)
                return;
            // Ignores indexes that belong to another book and values equal to chapterPosition. For
            // example, the value set in initializeState just before this observer is registered is
            // equal and is skipped.
            if (bookId == chapterSelection.getBookId() && chapterPosition != selectedChapter) {
                // if in sample mode and the chapter is not sample, return
                if (isSample && !bookData.audioBooksTableOfContents.get(selectedChapter).getIsSample())
                    return;
                chapterPosition = selectedChapter;
                currentChapter = bookData.audioBooksTableOfContents.get(selectedChapter);
                viewModel.setContent(currentChapter);
                // For a chapter not on disk, there are three cases: a download already running
                // starts progress polling, auto download starts one when online, and otherwise the
                // controls are disabled with CANCEL_DOWNLOAD.
                if (!isChapterDownloaded(selectedChapter)) {
                    DownloadHelper helper = DownloadHelper.getInstance(this, downloadService);
                    if (helper.isDownloading(bookData.audioBooksTableOfContents.get(selectedChapter))) {
                        setControlsEnabled(false);
                        viewModel.setState(AudioBookViewModel.AudioBookState.DOWNLOAD);
                        isDownloading = true;
                        if (downloadTimer != null)
                            downloadTimer.cancel();
                        downloadTimer = new Timer();
                        // Polls once at once and then every second. The timer was cancelled first,
                        // so this replaces any earlier poller.
                        downloadTimer.scheduleAtFixedRate(new DownloadProgressTask(), 0, 1000);
                    } else if (storageUtilities.isAutoDownload()) {
                        // if auto download is on and internet is available
                        if (isConnectionAvailable()) {
                            viewModel.setState(AudioBookViewModel.AudioBookState.DOWNLOAD);
                        } else {
                            toaster.showToast(R.string.network_problem_msg, Toast.LENGTH_SHORT);
                            setControlsEnabled(false);
                            viewModel.setState(AudioBookViewModel.AudioBookState.CANCEL_DOWNLOAD);
                        }
                    } else {
                        setControlsEnabled(false);
                        viewModel.setState(AudioBookViewModel.AudioBookState.CANCEL_DOWNLOAD);
                    }
                }
                // When the player is bound and idle, it shows the book's saved position; in every
                // other case, the progress is set to 0.
                if (playerService != null && !playerService.isPlaying()) {
                    lastListenedPosition = storageUtilities.getLastListenedPosition(bookId);
                    if (lastListenedPosition != null)
                        viewModel.setProgress(lastListenedPosition.audioBookLastListenedPosition);
                } else
                    viewModel.setProgress(0);
            }
        });
    }

    /**
     * Starts true, and getCoverMarginRes clears it on screens with a ratio of 1.8 or less.
     */
    public boolean allowSwipeGesture = true;
    /**
     * Set in initializeState from the launch action or the book's own flag, and checked before
     * each feature that is blocked for samples.
     */
    public boolean isSample = false;

    public final void observeStates() {
        // Each state runs one step: INIT starts the services and moves on to CHECK, and CHECK in
        // turn leads to DOWNLOAD, CANCEL_DOWNLOAD or START.
        viewModel.getAudioBookState().observe(this, state -> {
            switch ((AudioBookViewModel.AudioBookState) state) {
                case INIT:
                    // Starting the services, and not only binding them, lets them keep running
                    // after this activity unbinds in onStop.
                    startServices();
                    break;
                case CHECK:
                    checkPlaybackState();
                    break;
                case DOWNLOAD:
                    setControlsEnabled(false);
                    startDownload();
                    break;
                case CANCEL_DOWNLOAD:
                    cancelDownload();
                    break;
                case START:
                    setControlsEnabled(true);
                    // Asks the player to load this book at chapterPosition, then marks the view
                    // model as playing.
                    startPlayback();
                    viewModel.setAction(AudioBookViewModel.AudioBookAction.PLAY);
                    viewModel.isPlaying.setValue(true);
            }
        });
    }

    /**
     * Reads the cover cached as EbookId.jpg in the app's "covers" folder. Otherwise it decodes the
     * default drawable into coverBitmap without setting it on the view, and only in sample mode
     * starts a download whose result reloadCover picks up.
     */
    public final void loadCover() {
        coverDirectory = getExternalFilesDir("covers").getPath();
        File coverFile = new File(coverDirectory, bookData.EbookId + ".jpg");
        if (coverFile.exists()) {
            coverBitmap = BitmapFactory.decodeFile(coverFile.getPath());
            binding.coverImage.setImageBitmap(coverBitmap);
        } else {
            coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_audio_book_cover);
            if (isSample) {
                CoverDownloadTask coverDownloadTask = new CoverDownloadTask(coverDirectory);
                coverDownloadTask.setListener(this);
                // The file name given to the task is the <EbookId>.jpg that reloadCover reads.
                coverDownloadTask.execute(bookData.ImageAddressSquare, bookData.EbookId + ".jpg");
            }
        }
    }

    /**
     * Must run after readIntentExtras because it needs bookData.EbookId, and before
     * initializeState, which uses the queue, the storage helper and chapterSelection.
     */
    public final void initHelpers() {
        downloadQueue = new DownloadQueue(this);
        storageUtilities = new AudioBookStorageUtilities(this);
        toaster = new ToastManager(this);
        chapterSelection = PlaybackStateUpdater.getInstance(bookData.EbookId);
    }

    /**
     * Initialize activity params needed for playback
     */
    public final void initializeState() {
        // Check whether activity started for playing a sample of audioBook or sample is set in bookDetail object
        if (getIntent().getAction() != null && getIntent().getAction().endsWith("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FOR_PLAYING_AUDIO_BOOK_SAMPLE") || Boolean.parseBoolean(bookData.IsBookSample)) {
            // Either the launch action ends with the sample suffix or the book's IsBookSample text
            // parses as true. Boolean.parseBoolean ignores case and treats null as false.
            isSample = true;
        }
        // Copied into a shared static flag so that code outside this activity sees the same sample
        // mode.
        AppConfig.isSampleMode = isSample;
        // Loads the stored session only when the in-memory token is empty.
        if (UserSession.token.isEmpty())
            UserSession.load(this);
        // Get current downloads
        cachedItems = downloadQueue.getAll();

        // Get last listened position
        lastListenedPosition = storageUtilities.getLastListenedPosition(bookId);
        // A saved record with -1 for its chapter id or book id is treated as no saved position.
        if (lastListenedPosition != null && (lastListenedPosition.audioBooksTableOfContentsId == -1 || lastListenedPosition.bookId == -1))
            lastListenedPosition = null;
        if (lastListenedPosition != null)
            chapterPosition = findChapterIndex(lastListenedPosition.audioBooksTableOfContentsId);
        // The cast is needed because chapters is a raw List. The book must have at least one
        // chapter, because index 0 is the fallback.
        currentChapter = (AudioBooksTableOfContent) chapters.get(chapterPosition);
        // Set before the observer is registered, so its first delivery equals chapterPosition and
        // is skipped.
        chapterSelection.setSelectedChapter(chapterPosition);
        observeChapterChanges();
    }

    public final void initViewModel() {
        // The factory receives chapterPosition from initializeState and the margin from
        // getCoverMarginRes. ViewModelProviders uses it only when no AudioBookViewModel is stored
        // yet, so after a configuration change the existing instance is kept.
        viewModel = ViewModelProviders.of(this, new AudioBookViewModel.Factory(bookData, bookId, accessToken, chapterPosition, getCoverMarginRes())).get(AudioBookViewModel.class);
        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);
        // AndroidViewModelFactory.create builds a new BookmarkViewModel directly, not one kept in
        // this activity's ViewModelStore.
        bookmarkRepository = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(BookmarkViewModel.class);
    }

    public final boolean isChapterDownloaded(int chapter) {
        // A chapter counts as downloaded when a file named by its decimal table-of-contents id
        // exists in "AudioBooks", for example id 1234 gives AudioBooks/1234. Locale.US keeps the
        // digits ASCII under locales that format numbers with other digits.
        File file = new File(getExternalFilesDir("AudioBooks"), String.format(Locale.US, "%d", bookData.audioBooksTableOfContents.get(chapter).getAudioBooksTableOfContentsID()));
        return file.exists();
    }

    public final void startServices() {
        // start download service
        startService(new Intent(this, AudioBookDownloadService.class));
        // start play service
        startService(new Intent(this, AudioBookPlayerService.class));
        // Moves the flow straight on to CHECK. checkPlaybackState may return early here, and
        // onServiceConnected posts CHECK again.
        viewModel.setState(AudioBookViewModel.AudioBookState.CHECK);
    }

    public final void startPlayback() {
        if (playerService != null) {
            playerService.playBook(bookData, chapterPosition);
        }
    }

    public final void checkPlaybackState() {
        // With the player service not yet bound, the check waits: onServiceConnected runs it
        // again once the player is there.
        if (playerService == null) {
            return;
        }
        // Shows the speed the service already uses, which setPlaybackSpeed keeps in that field.
        viewModel.setSpeed(playerService.playbackSpeed);
        // Exact matches on the library and sample launch actions, whereas initializeState uses
        // endsWith for the sample action.
        boolean playFromActivity = getIntent().getAction() != null && (getIntent().getAction().equals("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FROM_MY_LIBRARY") || getIntent().getAction().equals("com.veltaren.audiobook.view.ui.AudioBook2Activity.ACTIVITY_STARTED_FOR_PLAYING_AUDIO_BOOK_SAMPLE"));
        if (playFromActivity) {
            // A launch that is meant to play stops another book's playback first.
            if (playerService.getCurrentToc() != null && playerService.getCurrentToc().getBookID() != bookId) {
                playerService.stopPlayback();
            }
        }
        // If chapter is downloaded and nothing is playing restore the last position, otherwise start playing
        if (isChapterDownloaded(chapterPosition)) {
            // A downloaded chapter with an idle player that was not launched to play gives a
            // paused screen at the saved position. For example, opening with no action shows
            // pause, while opening from the library goes to START.
            if (!playerService.isPlaying() && !playFromActivity) {
                setControlsEnabled(true);
                viewModel.setAction(AudioBookViewModel.AudioBookAction.PAUSE);
                lastListenedPosition = storageUtilities.getLastListenedPosition(bookId);
                if (lastListenedPosition != null)
                    viewModel.setProgress(lastListenedPosition.audioBookLastListenedPosition);
            } else {
                viewModel.setState(AudioBookViewModel.AudioBookState.START);
            }
        } else {
            // If in online mode
            if (isConnectionAvailable()) {
                viewModel.setState(AudioBookViewModel.AudioBookState.DOWNLOAD);
            } else {
                viewModel.setState(AudioBookViewModel.AudioBookState.CANCEL_DOWNLOAD);
                setControlsEnabled(false);
            }
        }
    }

    private void cancelDownload() {
        // When the stop came from the service, the flag is only cleared. Otherwise the bound
        // service is asked to cancel its current download.
        if (cancelRequested) {
            cancelRequested = false;
        } else if (downloadService != null)
            downloadService.cancelCurrentDownload();
        isDownloading = false;
    }

    public void readIntentExtras() {
        // Expects a Serializable BookData under "audioBook_tableOfContents". The book id and
        // chapter list are both taken from it.
        bookData = (BookData) getIntent().getExtras().getSerializable("audioBook_tableOfContents");
        bookId = bookData.EbookId;
        chapters = bookData.audioBooksTableOfContents;
        accessToken = getIntent().getStringExtra("tokenId");
    }

    public final void setupToolbar() {
        setSupportActionBar(binding.toolbar);
        // The home-as-up arrow uses a custom drawable and the title is hidden; onSupportNavigateUp
        // turns a tap on the arrow into a back press.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.arrow_back_24));
            getSupportActionBar().setTitle("");
        }
    }

    public final void addBookmark() {
        // Requires a network connection, active playback and a known position, in that order, and
        // shows a toast for whichever check fails first.
        if (!AppConfig.isNetworkAvailable(this)) {
            toaster.showToast("خطا در اتصال به اینترنت");
            return;
        }
        if (!playerService.isPlaying()) {
            toaster.showToast("فقط زمانی که کتاب صوتی در حال پخش باشد می\u200cتوانید نشان ثبت کنید.");
            return;
        }
        int position = playerService.getCurrentPosition();
        // -1 from the service means no position is available yet.
        if (position == -1) {
            toaster.showToast("\"نشان کردن با خطا مواجه شد");
            return;
        }
        // The request body and the stored bookmark each read the position again at their own time
        // rather than reusing position.
        Ion.with(this)
                .load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createAudioBookInfoParams(UserSession.token, String.valueOf(bookData.EbookId), String.valueOf(currentChapter.getAudioBooksTableOfContentsID()), String.valueOf(playerService.getCurrentPosition())))
                .asJsonObject().setCallback((e, response) -> {
            try {
                if (e != null || response == null) {
                    toaster.showToast("نشان کردن با خطا مواجه شد");
                    return;
                }
                // A non-zero MessageId is taken as the server's bookmark id, and 0 counts as
                // failure. A missing key throws, and the catch block below logs it without a
                // toast.
                int bookmarkId = response.get("MessageId").getAsInt();
                if (bookmarkId != 0) {
                    AudioBookBookmark bookmark = new AudioBookBookmark(bookmarkId, bookId, currentChapter.getAudioBooksTableOfContentsID(), currentChapter.getChapterTitle(), playerService.getCurrentPosition());
                    // The bookmark is stored locally only after the server has accepted it, under
                    // the id the server returned.
                    bookmarkRepository.insert(bookmark);
                    toaster.showToast("نشان شد.");
                } else {
                    toaster.showToast("نشان کردن با خطا مواجه شد");
                }
            } catch (Exception ex) {
                AppConfig.logError(this, "AudioBook2Activity:abm54", ex);
            }
        });
    }

    public final void shareBook() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        final String url = "https://bookshop.example/go/b" + bookData.EbookId;
        // The shared text is the book title, a newline, then the book's link, and the subject is
        // the title alone.
        final String body = bookData.BookTitle + "\n" + url;
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, bookData.BookTitle);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(sharingIntent, "معرفی کتاب صوتی " + bookData.BookTitle + " به دوستان"));
    }

    public final void openComments() {
        Intent intent = new Intent(this, ShowPageActivity.class);
        // Adds book-id to the store comments URL; the token is added only when accessToken is
        // non-empty.
        String url = AppConfig.addQueryParameter(AppConfig.baseUrl + "/store?comments=1&limit-action=1", "book-id", String.valueOf(bookData.EbookId));
        if (!accessToken.equals("")) {
            url = AppConfig.addQueryParameter(url, "tokenId", accessToken);
        }
        intent.putExtra("url", url);
        intent.putExtra("title", "نظرات");
        startActivity(intent);
    }

    @Override
    public void setSleepTimer(int minutes) {
        // Stored in the shared static before acting. The value -1 means the chapter-end mode,
        // which PlaybackProgressTask runs, so the service timer is cancelled. 0 turns the timer
        // off and clears the display. Any other value is minutes, for example 15 gives 900
        // seconds.
        AudioBookPlayerService.sleepTimerState = minutes;
        switch (minutes) {
            case -1:
                playerService.cancelSleepTimer();
                break;
            case 0:
                playerService.cancelSleepTimer();
                viewModel.setTimer(0);
                break;
            default:
                playerService.startSleepTimer(minutes * 60);
                break;
        }

    }

    @Override
    public void setPlaybackSpeed(float speed) {
        // Persists the speed, applies it, mirrors it in the field that checkPlaybackState reads
        // and updates the view model.
        storageUtilities.setPlaybackSpeed(speed);
        playerService.setPlaybackSpeed(speed);
        playerService.playbackSpeed = speed;
        viewModel.setSpeed(speed);

    }

    public void loadBookmarks() {
        // Syncs only while the stored flag allows it for this book. An empty server list clears
        // that flag, so later openings skip the request.
        if (storageUtilities.canSync(bookData.EbookId)) {
            if (!AppConfig.isNetworkAvailable(this))
                return;
            Ion.with(this)
                    .load(ApiUrls.getBaseUrl())
                    .setBodyParameters(ApiUrls.createGabbParams(UserSession.token, String.valueOf(bookData.EbookId)))
                    .asJsonArray().setCallback((e, result) -> {
                if (e != null || result == null)
                    return;
                try {
                    if (result.size() == 0) {
                        storageUtilities.setCanSync(bookData.EbookId, false);
                        return;
                    }
                    // Each element carries "abbid", "abtocid" and "ms", which become the bookmark
                    // id, the chapter id and the position.
                    int id, chapterId, position;
                    String title;
                    List<AudioBookBookmark> bookmarks = new ArrayList<>();
                    for (int i = 0; i < result.size(); i++) {
                        JsonObject response = result.get(i).getAsJsonObject();
                        id = response.get("abbid").getAsInt();
                        chapterId = response.get("abtocid").getAsInt();
                        title = "";
                        // The title comes from the chapter whose id matches; if several match, the
                        // last one wins, and an unknown chapter leaves an empty title.
                        for (AudioBooksTableOfContent audioBooksTableOfContent : bookData.audioBooksTableOfContents) {
                            if (audioBooksTableOfContent.getAudioBooksTableOfContentsID() == chapterId) {
                                title = audioBooksTableOfContent.getChapterTitle();
                            }
                        }
                        position = response.get("ms").getAsInt();
                        bookmarks.add(new AudioBookBookmark(id, bookData.EbookId, chapterId, title, position));
                    }
                    // Local rows are removed only after the whole array has parsed. A parse error
                    // jumps to the catch block first and leaves the existing bookmarks in place.
                    bookmarkRepository.deleteByBookId(bookData.EbookId);

                    for (AudioBookBookmark bookmark : bookmarks) {
                        bookmarkRepository.insert(bookmark);
                    }
                } catch (Exception ex) {
                    AppConfig.logError(this, "AudioBook2Activity:sb29", ex);
                }
            });
        }

    }

    public final void setControlsEnabled(boolean enabled) {
        // Swipe is attached only when the controls are enabled and the screen allows it. coverView
        // must already be set, which holds for observers registered in onCreate because LiveData
        // delivers only once the activity has started.
        coverView.setOnTouchListener(enabled && allowSwipeGesture ? createSwipeListener() : null);
        binding.seekBar.setEnabled(enabled);
        // Disabled buttons get a fixed grey tint, and enabled ones get the theme's foreColor.
        int disabledColor = Color.parseColor("#CFD8DC");
        int mainColor = ContextCompat.getColor(getApplicationContext(), R.color.foreColor);
        int color = enabled ? mainColor : disabledColor;
        binding.playControls.backwardButton.setColorFilter(color);
        binding.playControls.forwardButton.setColorFilter(color);
        binding.playControls.backwardButton.setEnabled(enabled);
        binding.playControls.forwardButton.setEnabled(enabled);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_book2);
        setupToolbar();
        // The order matters: extras fill bookData, helpers need its id, state needs the helpers,
        // and the view model needs the final chapterPosition and cover margin.
        readIntentExtras();
        initHelpers();
        initializeState();
        loadCover();
        initViewModel();
        showBackgroundRestrictionDialog();
        loadBookmarks();
        observeStates();
        observeActions();
        // Assigned after the observers are registered. By now the swipe flag reflects the screen
        // ratio that getCoverMarginRes checked.
        coverView = binding.cardView;
        if (allowSwipeGesture) {
            coverView.setOnTouchListener(createSwipeListener());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_book2_toolbar_menu, menu);
        MenuItem commentsItem = menu.findItem(R.id.comments);
        // The comments icon carries a badge with the book's TotalComments.
        commentsItem.setIcon(DialogHelper.createBadgeIcon(this, bookData.TotalComments, R.drawable.comments_24dp));
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling both timers stops the tasks from reading services or views after the activity
        // is gone.
        if (playbackTimer != null)
            playbackTimer.cancel();
        if (downloadTimer != null)
            downloadTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                // Menu items go through view model actions, so they share handling with the
                // buttons in the layout.
                viewModel.setAction(AudioBookViewModel.AudioBookAction.SHARE);
                break;
            case R.id.comments:
                viewModel.setAction(AudioBookViewModel.AudioBookAction.COMMENTS);
                break;
            case R.id.auto_download:
                viewModel.setAction(AudioBookViewModel.AudioBookAction.OPTION);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playerService != null) {
            // A stopped player with this chapter not on disk shows the download button, zero
            // progress and disabled controls.
            if (playerService.getPlayerStatus().equals(AudioBookPlayerService.MediaPlayerStatus.STOPPED) && !isChapterDownloaded(chapterPosition)) {
                viewModel.setPlayButton(AudioBookViewModel.PlayButtonState.DOWNLOAD);
                viewModel.setProgress(0);
                setControlsEnabled(false);
            }
        }
        if (isServiceBound) {
            // Get current bound services and update their listener
            downloadService.setListener(this);
            playerService.setListener(this);

        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder type tells the two services apart, and any binder other than the player's is
        // treated as the download service's.
        if (service instanceof AudioBookPlayerService.LocalBinder) {
            playerService = ((AudioBookPlayerService.LocalBinder) service).getService();
            playerService.setListener(this);
            binding.setService(playerService);
            // Posts CHECK again when the flow is still in CHECK, because checkPlaybackState
            // returned early while the player was unbound.
            if (viewModel.getAudioBookState().getValue() == AudioBookViewModel.AudioBookState.CHECK)
                viewModel.setState(AudioBookViewModel.AudioBookState.CHECK);

        } else {
            downloadService = ((AudioBookDownloadService.DownloadBinder) service).getService();
            downloadService.setListener(this);
            // The helper is refreshed with the newly bound service so that later enqueues use it.
            downloadHelper = DownloadHelper.getInstance(this, downloadService);
        }
        isServiceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        isServiceBound = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent downloadServiceIntent = new Intent(this, AudioBookDownloadService.class);
        // Both bindings use this activity as the connection and BIND_AUTO_CREATE, so either
        // service is created if it is not already running.
        this.bindService(downloadServiceIntent, this, BIND_AUTO_CREATE);
        Intent playerServiceIntent = new Intent(this, AudioBookPlayerService.class);
        this.bindService(playerServiceIntent, this, BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds this connection when the activity stops, and onStart binds again.
        unbindService(this);
    }


    @Override
    public void onDownloadSucceeded(DownloadEntry downloadedItem) {
        // when finished, start playing if it is the current chapter
        if (downloadedItem.bookId == bookData.EbookId && ((AudioBooksTableOfContent) viewModel.currentContent.getValue()).getAudioBooksTableOfContentsID() == downloadedItem.getChapterId()) {
            viewModel.setState(AudioBookViewModel.AudioBookState.START);
            setControlsEnabled(true);
            isDownloading = false;
            if (downloadTimer != null)
                downloadTimer.cancel();
        }
    }

    @Override
    public void onDownloadStopped(int chapterId) {
        if (currentChapter.getAudioBooksTableOfContentsID() == chapterId) {
            // Set before posting CANCEL_DOWNLOAD so that cancelDownload only clears the flag
            // instead of cancelling again.
            cancelRequested = true;
            viewModel.setState(AudioBookViewModel.AudioBookState.CANCEL_DOWNLOAD);
            isDownloading = false;
            if (downloadTimer != null)
                downloadTimer.cancel();
        }
    }

    @Override
    public void onDownloadStarted(DownloadEntry downloadedItem, long downloadId, boolean togglePlayButton) {
        // A null entry or an id of -1 or less means no download started, and polling stops.
        if (downloadedItem != null && downloadId > -1) {
            // Ignores downloads that are for another book or another chapter.
            if (bookData.EbookId != downloadedItem.bookId || currentChapter.getAudioBooksTableOfContentsID() != downloadedItem.getChapterId()) {
                return;
            }
            if (togglePlayButton) {
                // With toggling requested, the button changes to cancel only when the entry's own
                // download id matches the reported one.
                if (downloadedItem.getDownloadId() == downloadId) {
                    viewModel.setPlayButton(AudioBookViewModel.PlayButtonState.CANCEL_DOWNLOAD);
                }
            } else {
                viewModel.setPlayButton(AudioBookViewModel.PlayButtonState.DOWNLOAD);
                binding.seekBar.setProgress(0);
                setControlsEnabled(false);
            }
            isDownloading = true;
            if (downloadTimer != null)
                downloadTimer.cancel();
            // A fresh one-second poller replaces any earlier one.
            downloadTimer = new Timer();
            downloadTimer.scheduleAtFixedRate(new DownloadProgressTask(), 0, 1000);
        } else {
            isDownloading = false;
            if (downloadTimer != null)
                downloadTimer.cancel();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onPlaybackStarted() {
        // Acts only when the service is playing the chapter this screen shows; the position is
        // then polled every 100 ms and swipe is attached again.
        if (playerService != null && playerService.getCurrentToc().getAudioBooksTableOfContentsID() == currentChapter.getAudioBooksTableOfContentsID()) {
            viewModel.setAction(AudioBookViewModel.AudioBookAction.PLAY);
            if (playbackTimer != null)
                playbackTimer.cancel();
            playbackTimer = new Timer();
            playbackTimer.scheduleAtFixedRate(new PlaybackProgressTask(), 0, 100);
            if (allowSwipeGesture)
                coverView.setOnTouchListener(createSwipeListener());
        }
    }

    @Override
    public void onPlaybackPaused() {
        // Stops position polling and removes swipe, but only for the chapter this screen shows.
        if (playerService != null && playerService.getCurrentToc().getAudioBooksTableOfContentsID() == currentChapter.getAudioBooksTableOfContentsID()) {
            viewModel.setAction(AudioBookViewModel.AudioBookAction.PAUSE);
            if (playbackTimer != null)
                playbackTimer.cancel();
            coverView.setOnTouchListener(null);
        }
    }

    @Override
    public void onPlaybackStopped() {
        // Only stops polling; the buttons and progress are left as they are.
        if (playbackTimer != null)
            playbackTimer.cancel();
    }

    @Override
    public void onPositionChanged(int newPosition) {
        // Called by the service with a new position and shown on the progress bar.
        viewModel.setProgress(newPosition);
    }

    @Override
    public void reloadCover(String url) {
        // Ignores url and reads the EbookId.jpg file that loadCover told the task to write; if the
        // file is absent, the default cover stays.
        File coverFile = new File(coverDirectory, bookData.EbookId + ".jpg");
        if (coverFile.exists()) {
            coverBitmap = BitmapFactory.decodeFile(coverFile.getPath());
            binding.coverImage.setImageBitmap(coverBitmap);
        }
    }

    public void showPopUpMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(item -> {
            // The item shows the stored setting, so a click stores the opposite value. Returning
            // false leaves the rest of the click handling to the menu.
            storageUtilities.setAutoDownload(!item.isChecked());
            return false;
        });
        popupMenu.inflate(R.menu.audio_book_toolbar_option);
        // Only the first item gets a checked state, taken from the stored auto-download setting.
        popupMenu.getMenu().getItem(0).setChecked(storageUtilities.isAutoDownload());
        popupMenu.show();
    }

    /**
     * Runs on the Timer's thread, so it calls the service there and posts every view model update
     * through runOnUiThread.
     */
    public class PlaybackProgressTask extends TimerTask {
        @Override
        public void run() {
            if (isServiceBound && playerService != null && playerService.getPlayerStatus() == AudioBookPlayerService.MediaPlayerStatus.STARTED) {
                int position = playerService.getCurrentPosition();
                // Skipped when the position is -1 or when auto-advance is off in the service.
                if (position != -1 && playerService.isAutoAdvance()) { // In case track not loaded yet
                    runOnUiThread(() -> viewModel.setProgress(position));
                    if (AudioBookPlayerService.sleepTimerState == -1) { // Sleep timer runs until the end of the chapter: show the remaining time
                        // For example, a duration of 600000 ms and a position of 599700 leave 300,
                        // which is below 400, so playback pauses. At 100 ms per tick, the 400 ms
                        // threshold gives about four chances to catch the end.
                        int remainingTime = playerService.getTrackDuration() - position;
                        runOnUiThread(() -> viewModel.setTimer(remainingTime));
                        int threshold = 400;
                        if (remainingTime < threshold) { // Almost at the end: pause playback and reset the sleep timer
                            playerService.pausePlayback();
                            // Resets the mode to off, so later ticks no longer run this
                            // chapter-end countdown.
                            AudioBookPlayerService.sleepTimerState = 0;
                            runOnUiThread(() -> viewModel.setTimer(0));
                        }
                    }
                }
            }
        }
    }

    /**
     * Polls the download service every second on the Timer's thread and updates the indicator on
     * the UI thread.
     */
    public class DownloadProgressTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (isServiceBound) {
                    if (isDownloading) {
                        // While another chapter is downloading, this chapter shows only an
                        // indeterminate indicator.
                        if (downloadService.getCurrentDownloadId() != currentChapter.getAudioBooksTableOfContentsID()) {
                            runOnUiThread(() -> binding.playControls.downloadProgress.startIndeterminate());
                        } else {
                            // Compared with the DownloadManager status constants.
                            int status = downloadService.getStatus();
                            // download has ended (failed or successful)
                            if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL) {
                                // Stop the progress timer
                                if (downloadTimer != null)
                                    downloadTimer.cancel();
                                // A download that has finished or failed stops the indicator and
                                // shows the download button again.
                                runOnUiThread(() -> binding.playControls.downloadProgress.stopProgress());
                                runOnUiThread(() -> viewModel.setPlayButton(AudioBookViewModel.PlayButtonState.DOWNLOAD));

                            } else {
                                // A pending download shows an indeterminate indicator because no
                                // progress value is available yet.
                                if (status == DownloadManager.STATUS_PENDING)
                                    runOnUiThread(() -> binding.playControls.downloadProgress.startIndeterminate());
                                else {
                                    // -1 means no progress figure is available, and the indicator
                                    // is left as it is.
                                    float progress = downloadService.getProgress();
                                    if (progress != -1)
                                        runOnUiThread(() -> binding.playControls.downloadProgress.setProgress(progress));
                                }
                            }
                        }
                    } else {
                        // When nothing is downloading, the indicator is stopped again on every
                        // tick.
                        runOnUiThread(() -> binding.playControls.downloadProgress.stopProgress());
                    }
                }
            } catch (Exception e) {
                // Catching here keeps an exception from ending the Timer's thread, which would
                // silently stop all later polling.
                AppConfig.logError(getApplicationContext(), "AudioBook2Activity:dpt75", e);
            }
        }
    }

}
