/*
 * Binds the audiobook play controls layout to an AudioBookViewModel. The click listeners forward
 * taps to the model. The play button's LiveData, observed in slot 0, picks the play icon and shows
 * the download progress only during a download. Setters and the LiveData callback only set dirty
 * bits under the object lock and ask for a rebind. executeBindings takes and clears those bits in
 * one locked step and redraws just the parts they cover. The constructor ends with invalidateAll,
 * so the first pass draws everything.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import com.veltaren.R;
import com.veltaren.audiobook.view.custom.DownloadProgressView;
import com.veltaren.audiobook.viewmodel.AudioBookViewModel;

/**
 * Binding of audio_book_play_controls, written in the generated style: the play button shows the
 * view model's play button state and hands taps to it; back and forward ask for REWIND and FORWARD.
 * Dirty bits: 1 play button state, 2 view model, 4 invalidate all.
 */
public class AudioBookPlayControlsBinding extends ViewDataBinding {
    public final ConstraintLayout root;
    public final ImageView backwardButton;
    public final ImageView playButton;
    public final ImageView forwardButton;
    public final DownloadProgressView downloadProgress;
    protected AudioBookViewModel viewModel;
    /**
     * Starts with every bit set, so the binding counts as pending even before invalidateAll
     * narrows it to 4. It is only read and written under the object lock.
     */
    private long mDirtyFlags = -1L;

    public AudioBookPlayControlsBinding(DataBindingComponent component, View root) {
        this(component, root, mapBindings(component, root, 5, null, null));
    }

    private AudioBookPlayControlsBinding(DataBindingComponent component, View root, Object[] bindings) {
        // The 1 reserves one observable slot, slot 0, which executeBindings fills with the play
        // button LiveData.
        super(component, root, 1);
        this.root = (ConstraintLayout) bindings[0];
        this.backwardButton = (ImageView) bindings[1];
        this.playButton = (ImageView) bindings[2];
        this.forwardButton = (ImageView) bindings[3];
        this.downloadProgress = (DownloadProgressView) bindings[4];
        // Clears the tag of all five mapped views; the root then gets the binding's own tag.
        for (Object view : bindings) {
            ((View) view).setTag(null);
        }
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(AudioBookViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            // Bit 2 makes the next pass rebuild the click listeners and re-register the LiveData
            // for the new model.
            mDirtyFlags |= 2L;
        }
        notifyPropertyChanged(5);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 5 is the viewModel variable id. Any other id does not belong to this binding, so false
        // tells the caller nothing was set.
        if (variableId != 5) {
            return false;
        }
        setViewModel((AudioBookViewModel) variable);
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigning 4, rather than or-ing it in, replaces any earlier bits. 4 falls inside
            // both masks of executeBindings (6 and 7), so a full pass follows.
            mDirtyFlags = 4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0L;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 (the play button LiveData) with field 0 is handled. Bit 1 redraws the icon
        // and progress without rebuilding the listeners.
        if (localFieldId != 0 || fieldId != 0) {
            return false;
        }
        synchronized (this) {
            mDirtyFlags |= 1L;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            // Reading and clearing in one locked step means a change arriving during the pass sets
            // fresh bits and is drawn by the next pass instead of being lost.
            flags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        final AudioBookViewModel model = viewModel;
        // Mask 6 is bits 2 and 4: a new model or invalidateAll. A play state change alone (bit 1)
        // leaves the listeners as they are, since they read the model at tap time.
        if ((flags & 6L) != 0L) {
            backwardButton.setOnClickListener(model == null ? null : v -> model.setAction(AudioBookViewModel.AudioBookAction.REWIND));
            forwardButton.setOnClickListener(model == null ? null : v -> model.setAction(AudioBookViewModel.AudioBookAction.FORWARD));
            playButton.setOnClickListener(model == null ? null : v -> {
                // The state is read when the tap happens, not when the listener was built. A tap
                // before the LiveData holds a value does nothing.
                Object state = model.getPlayButtonState().getValue();
                if (state != null) {
                    model.handlePlayButton((AudioBookViewModel.PlayButtonState) state);
                }
            });
        }
        if ((flags & 7L) != 0L) {
            LiveData stateData = model != null ? model.getPlayButtonState() : null;
            // Points slot 0 at the current model's LiveData, or at none for a null model, so the
            // next value change comes back through onFieldChange.
            updateLiveDataRegistration(0, stateData);
            Object state = stateData != null ? stateData.getValue() : null;
            // Any state other than the three below, null included, keeps the download icon. For
            // example, PLAY gives the play circle, and no model gives the download icon.
            int icon = R.drawable.audiobook_download_black_48dp;
            if (state == AudioBookViewModel.PlayButtonState.PLAY) {
                icon = R.drawable.audiobook_play_circle_filled_black_48;
            } else if (state == AudioBookViewModel.PlayButtonState.PAUSE) {
                icon = R.drawable.audiobook_pause_circle_black_48dp;
            } else if (state == AudioBookViewModel.PlayButtonState.CANCEL_DOWNLOAD) {
                icon = R.drawable.audiobook_cancel_black_48dp;
            }
            playButton.setImageResource(icon);
            // INVISIBLE keeps the progress view's space in the layout, so the buttons don't shift
            // when a download starts or ends.
            downloadProgress.setVisibility(state == AudioBookViewModel.PlayButtonState.CANCEL_DOWNLOAD ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
