/*
 * Lists an audiobook's chapters in a RecyclerView and keeps each row's play button state in step
 * with playback, the download service and the download queue. Rows are matched by
 * table-of-contents ID. Outside code reports download events and active or playing chapters
 * through ID- or position-based methods, and each one changes the list item in place and then asks
 * for a rebind. On bind, a holder works out any non-playable state again from a local file, the
 * download service and the queue. It sets colours and visibility from that state and starts a
 * once-per-second polling thread while the chapter downloads. Row clicks move the state on, report
 * the new state to the listener and rebind the row.
 */
package unnamed;

import android.app.Activity;
import android.app.DownloadManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.veltaren.R;
import com.veltaren.audiobook.model.AudioBookRecyclerItemModel;
import com.veltaren.audiobook.service.downloadmanager.AudioBookDownloadService;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.data.BookData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AudioBookChapterAdapter extends ListAdapter<AudioBookRecyclerItemModel, AudioBookChapterAdapter.ChapterViewHolder> {

    /**
     * Rows count as the same chapter when their table-of-contents IDs match, and as unchanged only
     * when the models are equal, so a changed model with the same ID is rebound in place rather
     * than removed and reinserted.
     */
    public static final DiffUtil.ItemCallback<AudioBookRecyclerItemModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<AudioBookRecyclerItemModel>() {
        @Override
        public boolean areContentsTheSame(@NonNull AudioBookRecyclerItemModel oldItem, @NonNull AudioBookRecyclerItemModel newItem) {
            return isSameContent(oldItem, newItem);
        }

        @Override
        public boolean areItemsTheSame(@NonNull AudioBookRecyclerItemModel oldItem, @NonNull AudioBookRecyclerItemModel newItem) {
            return isSameId(oldItem, newItem);
        }

        public boolean isSameContent(AudioBookRecyclerItemModel oldItem, AudioBookRecyclerItemModel newItem) {
            return oldItem.equals(newItem);
        }

        public boolean isSameId(AudioBookRecyclerItemModel oldItem, AudioBookRecyclerItemModel newItem) {
            return oldItem.getAudioBooksTableOfContentsID() == newItem.getAudioBooksTableOfContentsID();
        }
    };

    public final AudioBookPlayerService playerService;
    public final AudioBookDownloadService downloadService;
    public OnChapterActionListener listener;
    public BookData bookData;
    /**
     * Queue searched by isDownloadQueued; each entry carries a chapter ID and a DownloadManager
     * status.
     */
    public DownloadQueue downloads;
    /** Set by the older DownloadManagerService while its chain of downloads runs. */
    public static boolean isDownloading;
    public int selectedPosition = -1;
    /**
     * Written by every running progress poller and read back inside its UI callback; -1 means
     * nothing has been read yet.
     */
    public int downloadStatus = -1;
    public float downloadProgress = -1;
    /**
     * Position of the row last bound in the PAUSE state, or -1 when none; clearPlayingState and
     * resetDownloadState read it, and resetDownloadState clears it.
     */
    public int playingPosition = -1;

    public AudioBookChapterAdapter(BookData bookData, DownloadQueue downloads, AudioBookPlayerService playerService, AudioBookDownloadService downloadService, OnChapterActionListener listener) {
        super(DIFF_CALLBACK);
        this.bookData = bookData;
        this.downloads = downloads;
        this.playerService = playerService;
        this.downloadService = downloadService;
        this.listener = listener;
    }

    @Override
    public void submitList(@Nullable List<AudioBookRecyclerItemModel> list) {
        // ListAdapter ignores a submitted list that is the same instance as its current one, so a
        // copy is passed on and a caller who changes and resubmits its own list still gets a diff;
        // null clears the list.
        super.submitList(list != null ? new ArrayList<>(list) : null);
    }

    /**
     * Checks every entry in the queue. A chapter with several entries counts as queued if any of
     * them is still pending.
     */
    public final boolean isDownloadQueued(int chapterId) {
        for (DownloadEntry entry : downloads.getAll()) {
            if (entry.getChapterId() == chapterId && entry.getStatus() == DownloadManager.STATUS_PENDING) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown ID is ignored. Otherwise the row goes back to DOWNLOAD, and if it was the row
     * shown as playing, playingPosition is cleared so clearPlayingState no longer touches it.
     */
    public void resetDownloadState(int tocID) {
        int position = findPositionById(tocID);
        if(position == -1) {
            return;
        }

        getItem(position).setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD);

        if (playingPosition == position) {
            playingPosition = -1;
        }

        // The payload does not lead to a partial bind, because only the two-argument
        // onBindViewHolder is overridden, so the whole row is bound again.
        notifyItemChanged(position, getItem(position));
    }

    /**
     * Resets the item's own download status and progress to -1 and offers the download again; an
     * ID not in the list is ignored.
     */
    public void onDownloadFailed(int tocId) {
        int position = findPositionById(tocId);
        if (position == -1) return;

        AudioBookRecyclerItemModel item = getItem(position);
        item.setDownloadStatus(-1);
        item.setDownloadProgress(-1);
        item.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD);
        notifyItemChanged(position);
    }

    /**
     * Same reset as onDownloadFailed, but the row is left in PLAY, so the next bind keeps that
     * state and does not ask the download service again.
     */
    public void onDownloadComplete(int tocId) {
        int position = findPositionById(tocId);
        if (position == -1) return;

        AudioBookRecyclerItemModel item = getItem(position);
        item.setDownloadStatus(-1);
        item.setDownloadProgress(-1);
        item.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);
        notifyItemChanged(position);
    }

    /**
     * Linear scan of the current list that returns the first row with the ID, or -1; every
     * ID-based method relies on that -1 to ignore chapters that are not shown.
     */
    public final int findPositionById(int tocId) {
        for(int i = 0; i < getCurrentList().size(); i++) {
            if(getCurrentList().get(i).getAudioBooksTableOfContentsID() == tocId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats duration as milliseconds and truncates it to whole minutes, then raises 0 to 1 so a
     * short chapter never shows zero: 150000 gives 2, 90000 gives 1, and 20000 also gives 1. Any
     * exception yields an empty string.
     */
    public final String formatMinutes(int duration) {
        try {
            long min = TimeUnit.MILLISECONDS.toMinutes(duration);
            if (min == 0) min = 1;
            return AppConfig.localize(String.valueOf(min)) + " دقیقه";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rounds to a whole number with US digits before localizing, so 12.6 becomes 13; if formatting
     * or localizing throws, the raw float is shown with the same suffix instead.
     */
    public final String formatMegabytes(Float megabytes) {
        try {
            return AppConfig.localize(String.format(java.util.Locale.US, "%.0f", megabytes)) + " مگابایت";
        } catch (Exception e) {
            return megabytes + " مگابایت";
        }
    }

    public void bindItem(ChapterViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @NonNull
    @Override
    public ChapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is not attached to parent here; RecyclerView attaches it itself.
        ItemAudioBookChaptersBinding itemAudioBookChaptersBinding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_audio_book_chapters, parent, false);
        return new ChapterViewHolder(itemAudioBookChaptersBinding, listener);
    }

    /**
     * Makes position the only active row. Any other active row is made inactive, turned from PAUSE
     * back to PLAY and rebound inside the loop. The target row is rebound once at the end, with
     * PAUSE when isPlaying is true and PLAY otherwise. position must be a valid index, because
     * getItem is called on it outside the loop.
     */
    public void setPlayingChapter(int position, boolean isPlaying) {
        for (int i = 0; i < getCurrentList().size(); i++) {
            if (i == position) {
                getItem(i).setActive(true);
            } else if (getItem(i).isActive()) {
                getItem(i).setActive(false);
                if (getItem(i).getPlayButtonState().equals(AudioBookRecyclerItemModel.PlayButtonState.PAUSE))
                    getItem(i).setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);
                notifyItemChanged(i, getItem(i));
            }
        }
        if (isPlaying)
            getItem(position).setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PAUSE);
        else
            getItem(position).setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);

        notifyItemChanged(position, getItem(position));
    }

    public void onDownloadStarted(int tocId) {
        int position = findPositionById(tocId);

        if(position == -1) {
            return;
        }

        getItem(position).setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOADING);
        notifyItemChanged(position, getItem(position));
    }

    /**
     * Like setPlayingChapter, but leaves the target row's play state alone. Besides the target,
     * only rows that were active are rebound, so a list of 50 with one earlier active row causes
     * two rebinds.
     */
    public void setActiveChapter(int position) {
        for (int i = 0; i < getCurrentList().size(); i++) {
            if (i == position) {
                getItem(i).setActive(true);
                notifyItemChanged(i, getItem(i));
            } else if (getItem(i).isActive()) {
                getItem(i).setActive(false);
                if (getItem(i).getPlayButtonState().equals(AudioBookRecyclerItemModel.PlayButtonState.PAUSE)) {
                    getItem(i).setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);
                }
                notifyItemChanged(i, getItem(i));
            }
        }
    }

    /**
     * Acts only when playingPosition is set and still inside the list, which can shrink after a
     * new list is submitted; that row drops back to PLAY. playingPosition itself keeps its value.
     */
    public final void clearPlayingState() {
        if(playingPosition == -1 || playingPosition >= getItemCount())
            return;

        AudioBookRecyclerItemModel item = getItem(playingPosition);
        item.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);
        notifyItemChanged(playingPosition, item);
    }

    @Override
    public void onBindViewHolder(@NonNull ChapterViewHolder holder, int position) {
        bindItem(holder, position);
    }

    /**
     * onItemClicked gets the state after the row click has changed it; onPlayIconClicked gets the
     * state unchanged.
     */
    public interface OnChapterActionListener {
        void onItemClicked(int position, AudioBookRecyclerItemModel.PlayButtonState playButtonState);

        void onPlayIconClicked(int position, AudioBookRecyclerItemModel.PlayButtonState playButtonState);
    }

    /**
     * As an inner class, the holder reads the adapter's services, its queue and the status fields
     * that all rows share.
     */
    public class ChapterViewHolder extends RecyclerView.ViewHolder {
        public final OnChapterActionListener chapterListener;
        public ItemAudioBookChaptersBinding binding;
        /**
         * True while this holder's polling thread should keep looping; set before the thread
         * starts and cleared on the UI thread when the download ends.
         */
        public boolean isProgressRunning = false;
        public Activity activity;

        public ChapterViewHolder(ItemAudioBookChaptersBinding binding, OnChapterActionListener listener) {
            super(binding.getRoot());
            this.binding = binding;
            this.chapterListener = listener;
            // The row's context must be an Activity, since progress updates are posted through
            // runOnUiThread; any other context makes this cast throw.
            this.activity = (Activity) binding.getRoot().getContext();
        }

        public void bind(AudioBookRecyclerItemModel audioBookRecyclerItemModel) {
            // Only a fresh INIT row checks storage; if its file exists, the row becomes PLAY and
            // skips the derivation below.
            if (audioBookRecyclerItemModel.getPlayButtonState() == AudioBookRecyclerItemModel.PlayButtonState.INIT) {
                checkDownloadedFile(audioBookRecyclerItemModel);
            }

            // Every state other than PLAY and PAUSE is worked out again on each bind, so a
            // non-playable state set earlier, such as CANCEL_DOWNLOAD from a click, is replaced by
            // DOWNLOADING, DOWNLOAD_PENDING or DOWNLOAD.
            if(audioBookRecyclerItemModel.getPlayButtonState() != AudioBookRecyclerItemModel.PlayButtonState.PLAY
                    && audioBookRecyclerItemModel.getPlayButtonState() != AudioBookRecyclerItemModel.PlayButtonState.PAUSE) {
                setDefaultPlayState(audioBookRecyclerItemModel);
            }

            // Active rows use the accent colour for the text and both icons; other rows use the
            // normal foreground colour, with the secondary colour for the details line.
            if (audioBookRecyclerItemModel.isActive()) {
                binding.titleText.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                binding.detailsText.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

                binding.iconImage.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
                binding.playIcon.setColorFilter(ContextCompat.getColor(activity, R.color.colorAccent));
            } else {
                binding.titleText.setTextColor(ContextCompat.getColor(activity, R.color.foreColor));
                binding.detailsText.setTextColor(ContextCompat.getColor(activity, R.color.textColorSecondary));

                binding.iconImage.clearColorFilter();
                binding.iconImage.setColorFilter(ContextCompat.getColor(activity, R.color.foreColor));
                binding.playIcon.clearColorFilter();
                binding.playIcon.setColorFilter(ContextCompat.getColor(activity, R.color.foreColor));
            }

            // The details line shows minutes and size joined by a dash.
            binding.detailsText.setText(String.format("%s - %s", formatMinutes(audioBookRecyclerItemModel.getDuration()), formatMegabytes(audioBookRecyclerItemModel.getChapterFileSize())));

            // After the steps above, the state is PLAY, PAUSE, DOWNLOADING, DOWNLOAD_PENDING or
            // DOWNLOAD, and it decides which of the progress view and the play icon is visible.
            switch (audioBookRecyclerItemModel.getPlayButtonState()) {
                case DOWNLOAD: {
                    // The spinner is stopped as well as hidden, so a recycled row that showed a
                    // pending download does not keep animating.
                    binding.progressView.stopIndeterminate();
                    binding.progressView.setVisibility(View.GONE);
                    binding.playIcon.setVisibility(View.GONE);
                    break;
                }
                case DOWNLOADING: {
                    binding.progressView.setVisibility(View.VISIBLE);
                    binding.playIcon.setVisibility(View.GONE);
                    // A row whose polling thread still runs does not start another one.
                    if (!isProgressRunning)
                        startProgressUpdates(binding);
                    break;
                }
                case DOWNLOAD_PENDING: {
                    binding.progressView.setVisibility(View.VISIBLE);
                    binding.progressView.startIndeterminate();
                    binding.playIcon.setVisibility(View.GONE);
                    break;
                }
                case CANCEL_DOWNLOAD: {
                    binding.progressView.setVisibility(View.VISIBLE);
                    binding.progressView.startIndeterminate();
                    break;
                }
                case PLAY:
                    binding.progressView.setVisibility(View.GONE);
                    binding.playIcon.setVisibility(View.VISIBLE);
                    break;

                case PAUSE: {
                    // The row bound as paused is remembered, so a later PLAY click on another row
                    // can set it back through clearPlayingState.
                    playingPosition = getAdapterPosition();
                    binding.progressView.setVisibility(View.GONE);
                    binding.playIcon.setVisibility(View.VISIBLE);
                    break;
                }
            }
            binding.setItem(audioBookRecyclerItemModel);
            // The icon click reports the current state without changing it or rebinding the row.
            binding.playIcon.setOnClickListener(view -> chapterListener.onPlayIconClicked(getAdapterPosition(), audioBookRecyclerItemModel.getPlayButtonState()));

            // Row clicks move the state on: DOWNLOAD becomes CANCEL_DOWNLOAD, any download state
            // returns to DOWNLOAD, PLAY becomes PAUSE and PAUSE becomes PLAY. The listener then
            // sees the new state, and the row is rebound.
            itemView.setOnClickListener(view -> {
                switch (audioBookRecyclerItemModel.getPlayButtonState()) {
                    case DOWNLOAD: {
                        audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.CANCEL_DOWNLOAD);
                        break;
                    }
                    case DOWNLOADING: {
                        audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD);
                        break;
                    }
                    case DOWNLOAD_PENDING: {
                        audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD);
                        break;
                    }
                    case CANCEL_DOWNLOAD: {
                        audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD);
                        break;
                    }
                    case PLAY: {
                        // A different row still showing PAUSE is turned back to PLAY first, so
                        // only one row shows PAUSE.
                        if(playingPosition != getAdapterPosition()) {
                            clearPlayingState();
                        }
                        audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PAUSE);
                        break;
                    }
                    case PAUSE: {
                        audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);
                        break;
                    }
                }
                chapterListener.onItemClicked(getAdapterPosition(), audioBookRecyclerItemModel.getPlayButtonState());
                notifyItemChanged(getAdapterPosition(), audioBookRecyclerItemModel);
            });
            // Applies the binding now rather than on the next frame, so the row is correct before
            // it is measured and drawn.
            binding.executePendingBindings();
        }

        /**
         * A chapter that the download service is fetching right now comes first, ahead of one that
         * is only queued; a chapter that is neither fetching nor queued is offered for download.
         */
        public final void setDefaultPlayState(AudioBookRecyclerItemModel audioBookRecyclerItemModel) {
            if(downloadService.isDownloading() && downloadService.getCurrentDownloadId() == audioBookRecyclerItemModel.getAudioBooksTableOfContentsID()) {
                audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOADING);
            } else {
                if(isDownloadQueued(audioBookRecyclerItemModel.getAudioBooksTableOfContentsID())) {
                    audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD_PENDING);
                } else {
                    audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.DOWNLOAD);
                }
            }
        }

        /**
         * Looks for a file named by the chapter's table-of-contents ID in decimal under the app's
         * external AudioBooks folder, so ID 57 gives AudioBooks/57; Locale.US keeps the digits
         * ASCII whatever the device language is. A missing file leaves the state unchanged.
         */
        public final void checkDownloadedFile(AudioBookRecyclerItemModel audioBookRecyclerItemModel) {
            File bookFolder = binding.getRoot().getContext().getExternalFilesDir("AudioBooks");
            String bookFileName = String.format(java.util.Locale.US, "%d", audioBookRecyclerItemModel.getAudioBooksTableOfContentsID());
            File bookFile = new File(bookFolder, bookFileName);
            if (bookFile.exists()) {
                audioBookRecyclerItemModel.setPlayButtonState(AudioBookRecyclerItemModel.PlayButtonState.PLAY);
            }
        }

        /**
         * The status and progress are read once per second on a background thread, and the views
         * are touched only inside runOnUiThread. The loop stops only after the UI callback sees
         * a failed or successful status, so at least one more second elapses after completion. The status and
         * progress fields belong to the adapter, so every running poller writes to the same
         * values.
         */
        public final void startProgressUpdates(ItemAudioBookChaptersBinding itemAudioBookChaptersBinding) {
            Thread thread = new Thread(() -> {
                try {
                    // The bar is set to zero before the first read, so a recycled row does not
                    // show an old value.
                    activity.runOnUiThread(() -> itemAudioBookChaptersBinding.progressView.setProgress(0.0F));
                    while (isProgressRunning) {
                        // Both values go into the adapter fields, and the posted callback reads
                        // those fields when it runs, not the values read on this pass.
                        downloadStatus = downloadService.getStatus();
                        downloadProgress = downloadService.getProgress();
                        activity.runOnUiThread(() -> {
                            // a failed or successful download ends the polling, a pending one shows the indeterminate spinner
                            if (downloadStatus == DownloadManager.STATUS_FAILED || downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                itemAudioBookChaptersBinding.progressView.stopIndeterminate();
                                isProgressRunning = false;
                                return;
                            }
                            if(downloadStatus == DownloadManager.STATUS_PENDING) {
                                itemAudioBookChaptersBinding.progressView.startIndeterminate();
                                return;
                            }
                            // A progress of -1 is skipped, leaving the bar where it was.
                            if (downloadProgress != -1)
                                itemAudioBookChaptersBinding.progressView.setProgress(downloadProgress);
                        });
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends the polling, and the error is logged with the row's
                    // context.
                    AppConfig.logError(binding.getRoot().getContext(), "AudioBookChapterAdapter:up30", e);
                }
            });
            // The flag is raised before start so the new thread's first loop check sees true;
            // raising it afterwards could let the thread exit at once.
            isProgressRunning = true;
            thread.start();
        }
    }
}
