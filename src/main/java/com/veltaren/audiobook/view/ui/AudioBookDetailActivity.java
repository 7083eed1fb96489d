/*
 * Shows one audiobook's detail screen: it reads the book passed in the launching intent, builds a
 * detail view model and a tab pager, and binds to the download and player services as their
 * listener. Menu taps and player callbacks both go through the view model, which records an
 * action; the action observer then changes the play icon and calls the player service. A state
 * observer starts both services on INIT and checks for a downloaded folder on CHECK. Services are
 * bound in onStart and unbound in onStop, and in onDestroy the listener is cleared only if it
 * still points here.
 */
package com.veltaren.audiobook.view.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.veltaren.R;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.viewmodel.AudioBookDetailViewModel;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;
import com.veltaren.util.AudioBookStorageUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.ActivityAudioBookDetailBinding;
import unnamed.AppConfig;
import unnamed.AppViewModel;
import unnamed.DetailTabsPagerAdapter;
import unnamed.DownloadEntry;
import unnamed.DownloadQueue;
import unnamed.DownloadHelper;
import unnamed.ToastManager;

public class AudioBookDetailActivity extends AppCompatActivity implements
        AudioBookDownloadService.DownloadListener, ServiceConnection, AudioBookPlayerService.PlaybackListener {

    public ActivityAudioBookDetailBinding binding;

    public DownloadQueue downloadQueue;
    /**
     * Replaced in onCreate by the queue's entries, so the empty list is only seen before onCreate
     * runs.
     */
    public ArrayList chapters = new ArrayList();

    public ToastManager toaster;

    /**
     * Null until onCreateOptionsMenu runs, so menu updates made before then fail inside their try
     * blocks and are skipped.
     */
    public Menu optionsMenu;

    public AudioBookDownloadService downloadService;

    /**
     * Set true when either service connects and false when either disconnects, so it does not say
     * which service is bound.
     */
    public boolean serviceBound = false;

    public BookData bookData;

    public AudioBookPlayerService playerService;

    public AudioBookStorageUtilities storageUtilities;

    public List contents;
    /**
     * Starts at the first chapter and changes only when selectChapter gets a non-null result from
     * the helper.
     */
    public AudioBooksTableOfContent currentContent;
    public boolean isResumed = false;
    /**
     * Decides whether rewind and play are shown each time the menu is built; set true by a
     * playback change for this book and false on stop.
     */
    public boolean controlsEnabled = false;

    public AppViewModel appViewModel;

    public AudioBookDetailViewModel viewModel;

    /**
     * Null until the download service connects; selectChapter depends on it.
     */
    public DownloadHelper serviceHelper;

    public int eBookId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_book_detail);

        // The launching intent must carry a BookData under this key, otherwise reading EbookId on
        // the next line throws.
        bookData = (BookData) getIntent().getSerializableExtra("audioBook_tableOfContents");

        eBookId = bookData.EbookId;

        contents = bookData.audioBooksTableOfContents;
        // The book must have at least one chapter; get(0) throws on an empty list.
        currentContent = (AudioBooksTableOfContent) contents.get(0);

        setSupportActionBar(binding.toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowHomeEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(ContextCompat.getDrawable(AudioBookDetailActivity.this, R.drawable.arrow_back_24));
                getSupportActionBar().setTitle(AppConfig.localize(bookData.BookTitle));

            }

        downloadQueue = new DownloadQueue(this);
        chapters = downloadQueue.getAll();

        toaster = new ToastManager(this);

        storageUtilities = new AudioBookStorageUtilities(this);

        // The factory hands the book and id to the view model's constructor, which sets the state
        // to INIT; once observeState attaches and the activity becomes active, the observer
        // receives INIT and starts both services.
        viewModel = ViewModelProviders.of(AudioBookDetailActivity.this,
                new AudioBookDetailViewModel.Factory(bookData, eBookId)).get(AudioBookDetailViewModel.class);

        binding.setViewModel(viewModel);
        binding.setLifecycleOwner(this);

        DetailTabsPagerAdapter detailTabsPagerAdapter = new DetailTabsPagerAdapter(
                this, bookData);
        binding.viewPager.setAdapter(detailTabsPagerAdapter);

        // Posted so the saved tab is selected after onCreate returns and the pager has its
        // adapter; false skips the scroll animation.
        new Handler().post(() -> binding.viewPager.setCurrentItem(storageUtilities.getDetailTabIndex(), false));

        observeState();
        observeAction();
        // Built straight from the factory instead of through a ViewModelProvider, so each onCreate
        // gets a new instance.
        appViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(AppViewModel.class);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // The menu is kept so playback callbacks can change its items later; each rebuild,
            // such as one after invalidateOptionsMenu, sets rewind and play from controlsEnabled.
            optionsMenu = menu;
            getMenuInflater().inflate(R.menu.audio_book_detail_toolbar_menu, menu);
            if (controlsEnabled) {
                menu.findItem(R.id.rewind).setVisible(true);
                menu.findItem(R.id.play).setVisible(true);
            } else {
                menu.findItem(R.id.rewind).setVisible(false);
                menu.findItem(R.id.play).setVisible(false);
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stores the current tab so the next detail screen's onCreate can reopen it.
        storageUtilities.setDetailTabIndex(this.binding.viewPager.getCurrentItem());
        // The services outlive this screen, so they drop it as listener unless a later screen has
        // already put itself there.
        if (downloadService != null && downloadService.listener == this)
            downloadService.setListener(null);
        if (playerService != null && playerService.getListener() == this)
            playerService.setListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.play) {

            // Hands the current button state to the view model: PLAY or PAUSE there becomes an
            // action that observeAction turns into a player call, while DOWNLOAD or
            // CANCEL_DOWNLOAD only changes the book state.
            viewModel.handleByState((AudioBookDetailViewModel.PlayButtonState) viewModel.getPlayButtonState().getValue());
        } else if (id == R.id.rewind) {
            // REWIND reaches the player through observeAction, which calls rewind on the service.
            viewModel.setAudioBookAction(AudioBookDetailViewModel.AudioBookAction.REWIND);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // One connection object serves both bindings, so the binder type tells which service
        // connected; any binder that is not the player's is cast as the download binder.
        if (service instanceof AudioBookPlayerService.LocalBinder) {
            playerService = ((AudioBookPlayerService.LocalBinder) service).getService();
            playerService.setListener(this);
        } else {
            downloadService = ((AudioBookDownloadService.DownloadBinder) service).getService();
            downloadService.setListener(this);
            // The helper is built from the connected download service, so selectChapter works only
            // after this branch has run.
            serviceHelper = DownloadHelper.getInstance(this, downloadService);
        }

        serviceBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        serviceBound = false;
    }

    @Override
    public void onStart() {

        super.onStart();

        Intent downloadServiceIntent = new Intent(this, AudioBookDownloadService.class);
        // Binding is repeated on every onStart, and onStop unbinds both.
        bindService(downloadServiceIntent, this, Context.BIND_AUTO_CREATE);


        Intent playerServiceIntent = new Intent(this, AudioBookPlayerService.class);
        // Both binds share this connection, so onServiceConnected is called once for each service.
        bindService(playerServiceIntent, this, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {

        super.onStop();
        // One call is enough because both bindings were made with this same connection object.
        unbindService(this);
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Treats the toolbar's up arrow as back.
        onBackPressed();
        return true;
    }

    @Override
    public void onDownloadStarted(DownloadEntry entry, long downloadId, boolean isResumed) {

    }

    @Override
    public void onDownloadSucceeded(DownloadEntry entry) {

    }

    @Override
    public void onDownloadStopped(int chapterId) {

    }

    public void selectChapter(int index) {
        // The helper returns the chapter it queued; null leaves currentContent at the previous
        // chapter.
        final AudioBooksTableOfContent content = serviceHelper.enqueue(bookData, index);
        if (content != null) {
            this.currentContent = content;
        }
    }

    @Override
    public void onPlaybackChanged(BookData book, AudioBooksTableOfContent content, boolean playing) {

        // Ignores callbacks with no book or for a book other than this screen's, since the player
        // can report on any book.
        if (book == null || this.bookData.EbookId != book.EbookId)
            return;

        // playing true goes to onPlaybackStarted, which shows the controls and sets PLAY; false
        // sets PAUSE.
        if (playing) {
            onPlaybackStarted();
        } else {
            onPlaybackPaused();
        }

        // Set last, so later menu rebuilds keep rewind and play visible.
        controlsEnabled = true;
    }

    @Override
    public void onPlaybackStarted () {

        Menu optionsMenu = this.optionsMenu;

        if (optionsMenu != null) {
            try {
                optionsMenu.findItem(R.id.rewind).setVisible(true);
                optionsMenu.findItem(R.id.play).setVisible(true);
                // The items are shown directly and the menu is then rebuilt, and the rebuild reads
                // controlsEnabled again.
                this.invalidateOptionsMenu();

            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Setting PLAY also makes observeAction call startPlayback on the player service, even
        // when the service itself reported the start.
        viewModel.setAudioBookAction(AudioBookDetailViewModel.AudioBookAction.PLAY);
    }

    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void onPlaybackPaused() {
        // Through observeAction, PAUSE shows the play icon and calls pausePlayback on the service.
        viewModel.setAudioBookAction(AudioBookDetailViewModel.AudioBookAction.PAUSE);
    }

    @Override
    public void onPlaybackStopped () {

        // Cleared so the menu rebuilt below keeps the rewind and play items hidden.
        controlsEnabled = false;
        Menu optionsMenu = this.optionsMenu;

        if (optionsMenu != null) {
            try {
                optionsMenu.findItem(R.id.rewind).setVisible(false);
                optionsMenu.findItem(R.id.play).setVisible(false);
                this.invalidateOptionsMenu();

            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    @Override
    public void onTrackCompleted() {

    }

    @Override
    public void onSleepTimerTick(int remainingMs) {
    }

    public void showPlayingState() {

        try {
            // If the menu does not exist yet the lookup throws first, so neither the icon nor the
            // action is set.
            optionsMenu.findItem(R.id.play).setIcon(R.drawable.audiobook_pause_black_24dp);
            viewModel.setAudioBookAction(AudioBookDetailViewModel.AudioBookAction.PLAY);

        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void showPausedState() {

        try {
            // Same as showPlayingState with the play icon and PAUSE; nothing is set while the menu
            // is null.
            optionsMenu.findItem(R.id.play).setIcon(R.drawable.audiobook_play_black_24dp);
            viewModel.setAudioBookAction(AudioBookDetailViewModel.AudioBookAction.PAUSE);

        } catch (Exception e) {
            e.getMessage();
        }

    }

    public void setControlsVisible(boolean visible) {

        try {
            // Leaves controlsEnabled unchanged, so the next menu rebuild brings back the flag's
            // visibility.
            optionsMenu.findItem(R.id.rewind).setVisible(visible);
            optionsMenu.findItem(R.id.play).setVisible(visible);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void observeAction() {
        viewModel.getAudioBookAction().observe(AudioBookDetailActivity.this, action ->
        {
            try {
                // PLAY shows the pause icon and PAUSE the play icon, so the icon offers the
                // opposite of current playback; the icon changes before the service call, and if
                // the menu or the player service is null the case stops at that point. Actions
                // other than these four are ignored.
                switch ((AudioBookDetailViewModel.AudioBookAction) action) {
                    case PLAY:
                        optionsMenu.findItem(R.id.play).setIcon(R.drawable.audiobook_pause_black_24dp);
                        playerService.startPlayback();
                        break;
                    case PAUSE:
                        optionsMenu.findItem(R.id.play).setIcon(R.drawable.audiobook_play_black_24dp);
                        playerService.pausePlayback();
                        break;
                    case REWIND:
                        playerService.rewind();
                        break;
                    case BACK:
                        finish();
                        break;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        });
    }

    private void observeState() {
        viewModel.getAudioBookState().observe(AudioBookDetailActivity.this, state -> {
            // Only INIT and CHECK are handled here; DOWNLOAD, CANCEL_DOWNLOAD and START pass
            // through this observer without effect.
            switch ((AudioBookDetailViewModel.AudioBookState) state) {
                case INIT:
                    startServices();
                    break;
                case CHECK:
                    checkDownloadState();
                    break;
            }
        });
    }

    private void startServices() {
        // Started as well as bound, so the services keep running after onStop unbinds them.
        startService(new Intent(AudioBookDetailActivity.this, AudioBookDownloadService.class));
        startService(new Intent(AudioBookDetailActivity.this, AudioBookPlayerService.class));
    }

    private void checkDownloadState() {
        // Only the first chapter's folder is checked: a chapter id of 42 gives AudioBooks/42 under
        // the app's external files directory. If it exists the state becomes START, otherwise
        // DOWNLOAD, which also moves the button to CANCEL_DOWNLOAD.
        AudioBooksTableOfContent first = bookData.audioBooksTableOfContents.get(0);
        File baseStorageDir = AudioBookDetailActivity.this.getExternalFilesDir("AudioBooks");
        // Locale.US keeps the folder name in ASCII digits whatever the device locale is.
        String folderName = String.format(Locale.US, "%d", first.getAudioBooksTableOfContentsID());
        File destinationFolder = new File(baseStorageDir, folderName);
        if (destinationFolder.exists()) {
            viewModel.setAudioBookState(AudioBookDetailViewModel.AudioBookState.START);
        } else {
            viewModel.setAudioBookState(AudioBookDetailViewModel.AudioBookState.DOWNLOAD);
        }
    }
}
