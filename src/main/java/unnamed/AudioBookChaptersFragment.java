/*
 * Binds both services with the one ServiceConnection on each resume and unbinds on pause, telling
 * them apart in onServiceConnected by binder type; the adapter is built the first time both are
 * known. Download callbacks reach rows by chapter id. Row taps arrive with the row's state after
 * toggling, which onItemClicked turns back into an action: CANCEL_DOWNLOAD starts a download,
 * DOWNLOAD cancels it, PAUSE plays and PLAY pauses through onPlayIconClicked.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.veltaren.R;
import com.veltaren.audiobook.model.AudioBookRecyclerItemModel;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters tab of the detail screen: one row per chapter (AudioBookChapterAdapter) that plays,
 * pauses, downloads or cancels it. The list is built once both services are bound; while the tab
 * is resumed it hears the download service, so a finished download turns its row to play.
 */
public class AudioBookChaptersFragment extends Fragment implements AudioBookChapterAdapter.OnChapterActionListener, ServiceConnection,
        AudioBookDownloadService.DownloadListener {
    public FragmentAudioBookChaptersBinding binding;
    /**
     * Null until both services have connected; created once and kept across later resumes.
     */
    public AudioBookChapterAdapter adapter;
    public BookData bookData;
    public AudioBookPlayerService playerService;
    public AudioBookDownloadService downloadService;

    public static AudioBookChaptersFragment newInstance(BookData bookData) {
        AudioBookChaptersFragment fragment = new AudioBookChaptersFragment();
        Bundle args = new Bundle();
        // The book travels in the arguments so it comes back when the fragment is recreated.
        args.putSerializable("bookData", bookData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws unless the fragment was given arguments, as newInstance does.
        bookData = (BookData) requireArguments().getSerializable("bookData");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_book_chapters, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        requireContext().bindService(new Intent(requireContext(), AudioBookDownloadService.class), this, Context.BIND_AUTO_CREATE);
        requireContext().bindService(new Intent(requireContext(), AudioBookPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any binder that is not the player's is taken as the download service's.
        if (service instanceof AudioBookPlayerService.LocalBinder) {
            playerService = ((AudioBookPlayerService.LocalBinder) service).getService();
        } else {
            downloadService = ((AudioBookDownloadService.DownloadBinder) service).getService();
            // Registers this fragment for the download callbacks below.
            downloadService.setListener(this);
        }
        // The adapter is built only once both services and the view exist; later reconnects only
        // replace the service fields.
        if (adapter == null && playerService != null && downloadService != null && binding != null) {
            adapter = new AudioBookChapterAdapter(bookData, new DownloadQueue(requireContext()), playerService, downloadService, this);
            binding.chapterList.setAdapter(adapter);
            List<AudioBookRecyclerItemModel> items = new ArrayList<>();
            // Rows follow the book's chapter order, so a row position indexes
            // audioBooksTableOfContents directly, as the click handlers below assume.
            for (AudioBooksTableOfContent chapter : bookData.audioBooksTableOfContents) {
                items.add(new AudioBookRecyclerItemModel(chapter));
            }
            adapter.submitList(items);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onDownloadStarted(DownloadEntry entry, long id, boolean active) {
        // Only active downloads mark their row as downloading.
        if (adapter != null && active) {
            adapter.onDownloadStarted(entry.getChapterId());
        }
    }

    @Override
    public void onDownloadStopped(int id) {
        if (adapter != null) {
            adapter.onDownloadFailed(id);
        }
    }

    @Override
    public void onDownloadSucceeded(DownloadEntry entry) {
        if (adapter != null) {
            adapter.onDownloadComplete(entry.getChapterId());
        }
    }

    /** The state is the row's state after the tap. */
    @Override
    public void onItemClicked(int position, AudioBookRecyclerItemModel.PlayButtonState state) {
        AudioBooksTableOfContent chapter = bookData.audioBooksTableOfContents.get(position);
        switch (state) {
            // After the tap the row offers cancel, meaning a download was asked for; with no
            // network the row goes back and nothing is queued.
            case CANCEL_DOWNLOAD:
                if (!AppConfig.isNetworkAvailable(requireContext())) {
                    new ToastManager(requireContext()).showToast(R.string.network_problem_msg, Toast.LENGTH_SHORT);
                    adapter.resetDownloadState(chapter.getAudioBooksTableOfContentsID());
                    return;
                }
                DownloadHelper.getInstance(requireContext(), downloadService).enqueue(bookData, position);
                // The row is marked at once rather than waiting for the service's start callback.
                adapter.onDownloadStarted(chapter.getAudioBooksTableOfContentsID());
                break;
            case DOWNLOAD:
                // The row offers download again, so this chapter's running download is cancelled.
                downloadService.cancelDownload(chapter.getAudioBooksTableOfContentsID());
                break;
            case PAUSE:
                // Passes the state before the tap: the row now shows pause, so it was PLAY and the
                // chapter starts.
                onPlayIconClicked(position, AudioBookRecyclerItemModel.PlayButtonState.PLAY);
                break;
            case PLAY:
                onPlayIconClicked(position, AudioBookRecyclerItemModel.PlayButtonState.PAUSE);
                break;
        }
    }

    /** The state is the row's state before the tap: PLAY plays the chapter, PAUSE pauses it. */
    @Override
    public void onPlayIconClicked(int position, AudioBookRecyclerItemModel.PlayButtonState state) {
        AudioBooksTableOfContent current = playerService.getCurrentToc();
        // Compares chapter ids: for example, a current id of 42 and a tapped id of 42 resume with
        // startPlayback, while a tapped id of 17 loads that chapter through playBook.
        boolean loaded = current != null && current.getAudioBooksTableOfContentsID() == bookData.audioBooksTableOfContents.get(position).getAudioBooksTableOfContentsID();
        // PAUSE calls pausePlayback whichever chapter the row holds.
        if (state == AudioBookRecyclerItemModel.PlayButtonState.PAUSE) {
            playerService.pausePlayback();
        } else if (loaded) {
            playerService.startPlayback();
        } else {
            playerService.playBook(bookData, position);
        }
        // Marks the row playing for PLAY and not playing for PAUSE.
        adapter.setPlayingChapter(position, state != AudioBookRecyclerItemModel.PlayButtonState.PAUSE);
    }
}
