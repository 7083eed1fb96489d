/*
 * Binds an audiobook view model and player service to the views of a layout with two included
 * bindings, play controls and bottom section. Setters and change handlers mark bits in one dirty
 * word under a lock and ask for a rebind. executeBindings() takes and clears that word, re-reads
 * only the values whose bits are set, and writes them to the progress bar, seek bar, card, and
 * four text views. It then runs both included bindings' own passes, which also share this
 * binding's view model and lifecycle owner.
 */
package unnamed;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.SeekBarBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.android.material.appbar.MaterialToolbar;
import com.veltaren.R;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.custom.SquareImageView;
import com.veltaren.audiobook.viewmodel.AudioBookViewModel;
import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;

public class ActivityAudioBook2Binding extends AudioBookBindingBase {

    public static final ViewDataBinding.IncludedLayouts INCLUDES = new ViewDataBinding.IncludedLayouts(17);
    public static final SparseIntArray VIEWS_WITH_IDS;

    static {
        // Slot 0 holds the bottom-section include at slot 10 and slot 1 holds the play-controls
        // include at slot 9; the constructor reads those includes back from the same indices.
        INCLUDES.setIncludes(0, new String[]{"audio_book_bottom_section"}, new int[]{10}, new int[]{R.layout.audio_book_bottom_section});
        INCLUDES.setIncludes(1, new String[]{"audio_book_play_controls"}, new int[]{9}, new int[]{R.layout.audio_book_play_controls});
        // Maps each listed view id to a fixed slot, 11 to 16, in the views array that mapBindings
        // fills.
        VIEWS_WITH_IDS = new SparseIntArray();
        VIEWS_WITH_IDS.put(R.id.toolbar_main, 11);
        VIEWS_WITH_IDS.put(R.id.img_book_image, 12);
        VIEWS_WITH_IDS.put(R.id.img_replay, 13);
        VIEWS_WITH_IDS.put(R.id.img_forward, 14);
        VIEWS_WITH_IDS.put(R.id.linear_duration, 15);
        VIEWS_WITH_IDS.put(R.id.guideline2, 16);
    }

    public final ConstraintLayout bottomSectionLayout;
    public final ConstraintLayout playControlsLayout;
    /**
     * Bits 1, 4, 8, 32, 64 and 128 are the LiveData slots, 2 and 16 the included bindings, 256 the
     * service, 512 the view model and 1024 a full rebind. After construction it is only touched
     * inside synchronized (this).
     */
    public long mDirtyFlags;

    /**
     * mapBindings walks the inflated tree, collects the 17 views into an array, and hands it to
     * the other constructor.
     */
    public ActivityAudioBook2Binding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, INCLUDES, VIEWS_WITH_IDS));
    }

    public ActivityAudioBook2Binding(DataBindingComponent bindingComponent, View root, Object[] views) {
        // The 8 matches the local field ids 0 to 7 that onFieldChange() dispatches.
        super(bindingComponent, root, 8,
                (AudioBookBottomSectionBinding) views[10],
                (CardView) views[2],
                (Guideline) views[16],
                (SquareImageView) views[12],
                (ImageView) views[14],
                (ImageView) views[13],
                (ConstraintLayout) views[15],
                (AudioBookPlayControlsBinding) views[9],
                (ProgressBar) views[3],
                (AppCompatSeekBar) views[7],
                (TextView) views[5],
                (TextView) views[4],
                (TextView) views[6],
                (TextView) views[8],
                (MaterialToolbar) views[11]);
        // Starts with every bit set, until invalidateAll() below replaces them with the full-rebind
        // bit 1024.
        this.mDirtyFlags = -1;
        // Registers the included binding with this one, so its rebind requests go through this
        // binding.
        setContainedBinding(this.bottomSection);
        // Each bound view's tag is cleared, because the layout's binding tags are only needed
        // while mapBindings locates the views.
        this.cardView.setTag(null);
        this.bottomSectionLayout = (ConstraintLayout) views[0];
        this.bottomSectionLayout.setTag(null);
        this.playControlsLayout = (ConstraintLayout) views[1];
        this.playControlsLayout.setTag(null);
        setContainedBinding(this.playControls);
        this.progressBar.setTag(null);
        this.seekBar.setTag(null);
        this.bookTextView.setTag(null);
        this.contentTextView.setTag(null);
        this.progressTextView.setTag(null);
        this.durationTextView.setTag(null);
        // Links the root view to this binding, so the binding can be found from the view.
        setRootTag(root);
        // Also invalidates both included bindings and schedules the first pass, so a new binding
        // fills every view once.
        this.invalidateAll();
    }

    @Override
    public void setLifecycleOwner(LifecycleOwner owner) {
        super.setLifecycleOwner(owner);
        // The same owner goes to both included bindings, so the LiveData they observe follows the
        // same lifecycle as this binding's.
        this.playControls.setLifecycleOwner(owner);
        this.bottomSection.setLifecycleOwner(owner);
    }

    /**
     * Bit 256. Only executeBindings()'s service mask 1280 (1024 | 256) reacts to it, and it leaves
     * every model-derived value alone.
     */
    @Override
    public void setService(AudioBookPlayerService service) {
        this.service = service;
        // The bit is set under the lock so it can't be lost between executeBindings() reading the
        // word and clearing it.
        synchronized (this) {
            this.mDirtyFlags |= 256L;
        }

        this.notifyPropertyChanged(2);
        // requestRebind() only schedules a pass; the views change when executeBindings() runs.
        super.requestRebind();
    }

    /**
     * Bit 512. Every read mask in executeBindings() includes 1536 (1024 | 512), so a new view model
     * refreshes all model fields.
     */
    @Override
    public void setViewModel(AudioBookViewModel model) {
        this.viewModel = model;
        synchronized (this) {
            this.mDirtyFlags |= 512L;
        }

        this.notifyPropertyChanged(5);
        super.requestRebind();
    }


    /**
     * Reached through slot 4. Bit 16 appears in no mask in executeBindings(). It only keeps
     * hasPendingBindings() true until the next pass, which always runs the included binding's own
     * pass.
     */
    public final boolean onChangeBottomSection(AudioBookBottomSectionBinding binding, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 16L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reached through slot 1. Like bit 16, bit 2 is read by no mask in executeBindings() and is
     * cleared with the rest of the word.
     */
    public final boolean onChangePlayControls(AudioBookPlayControlsBinding binding, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 2L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only fieldId 0 marks bit 8 and returns true. Any other id returns false and marks nothing.
     * Bit 8 is in mask 1544, so only the progress text is re-read.
     */
    public final boolean onChangeViewModelProgressText(LiveData field, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 8L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 32 is in mask 1568: the position state is re-read and written to the progress bar's
     * progress.
     */
    public final boolean onChangeViewModelPositionState(LiveData field, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 32L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 64 is in mask 1600, which re-reads the current content and sets both the seek bar's max
     * and the content text.
     */
    public final boolean onChangeViewModelCurrentContent(LiveData field, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 64L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 128 is in mask 1664: only the duration text is re-read and rewritten.
     */
    public final boolean onChangeViewModelDurationText(LiveData field, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 128L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 4 is in mask 1540: the initial index is re-read and applied to the card view.
     */
    public final boolean onChangeViewModelInitialIndex(LiveData field, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 4L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Bit 1 is in mask 1537: only progress is re-read, and only the seek bar's progress is set.
     */
    public final boolean onChangeViewModelProgress(LiveData field, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 1L;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void executeBindings() {
        long flags;
        // Takes the word and clears it in one locked step, so a bit set while this pass runs
        // survives for the next pass instead of being wiped.
        synchronized (this) {
            flags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }

        AudioBookPlayerService service = this.service;
        AudioBookViewModel model = this.viewModel;
        // 1280 is 1024 | 256: the service is rebound on a full rebind or after setService().
        long serviceFlags = flags & 1280L;
        int position;
        String progressText;
        int initialIndex;
        int progressMax;
        int progress;
        int duration;
        String durationText;
        AudioBooksTableOfContent content;
        BookData book;

        // Each bit of the dirty flags marks one observed field; only the changed ones are re-read.
        if ((flags & 1773L) != 0L) {
            // 1537 is 1024 | 512 | 1. Example: if only progress changed, flags is 1, and both 1 &
            // 1773 and 1 & 1537 are non-zero. But 1 & 1536 is 0, so the other reads are skipped
            // and their locals keep 0 or null, which no later setter writes.
            if ((flags & 1537L) != 0L) {
                LiveData progressData = model != null ? model.getProgress() : null;
                // Slot 0 here is the id onFieldChange() routes to onChangeViewModelProgress, so a
                // change in progress sets bit 1.
                this.updateLiveDataRegistration(0, progressData);
                // safeUnbox turns a missing model, LiveData or value into 0.
                progress = ViewDataBinding.safeUnbox(progressData != null ? (Integer) progressData.getValue() : null);
            } else {
                progress = 0;
            }

            // bookData and getTotalDuration() are plain reads with no registration, so they
            // refresh only on a new view model or a full rebind.
            if ((flags & 1536L) != 0L) {
                Integer totalDuration;
                if (model != null) {
                    book = model.bookData;
                    totalDuration = model.getTotalDuration();
                } else {
                    book = null;
                    totalDuration = null;
                }
                progressMax = ViewDataBinding.safeUnbox(totalDuration);
            } else {
                book = null;
                progressMax = 0;
            }

            if ((flags & 1540L) != 0L) {
                LiveData initialIndexData = model != null ? model.initialIndex : null;
                // Passing null drops the old observer, and passing a different LiveData moves
                // observation to it, which matters after setViewModel() swaps the model.
                this.updateLiveDataRegistration(2, initialIndexData);
                initialIndex = ViewDataBinding.safeUnbox(initialIndexData != null ? (Integer) initialIndexData.getValue() : null);
            } else {
                initialIndex = 0;
            }

            if ((flags & 1544L) != 0L) {
                LiveData progressTextData = model != null ? model.progressText : null;
                this.updateLiveDataRegistration(3, progressTextData);
                progressText = progressTextData != null ? (String) progressTextData.getValue() : null;
            } else {
                progressText = null;
            }

            if ((flags & 1568L) != 0L) {
                LiveData positionData = model != null ? model.getPositionState() : null;
                this.updateLiveDataRegistration(5, positionData);
                position = ViewDataBinding.safeUnbox(positionData != null ? (Integer) positionData.getValue() : null);
            } else {
                position = 0;
            }

            if ((flags & 1600L) != 0L) {
                LiveData contentData = model != null ? model.currentContent : null;
                this.updateLiveDataRegistration(6, contentData);
                content = contentData != null ? (AudioBooksTableOfContent) contentData.getValue() : null;
                // The seek bar's max comes from the current content's duration, or 0 when there is
                // no content.
                duration = content != null ? content.getDuration() : 0;
            } else {
                content = null;
                duration = 0;
            }

            if ((flags & 1664L) != 0L) {
                LiveData durationTextData = model != null ? model.durationText : null;
                this.updateLiveDataRegistration(7, durationTextData);
                durationText = durationTextData != null ? (String) durationTextData.getValue() : null;
            } else {
                durationText = null;
            }
        } else {
            // Reached when the flags hold only 2, 16 or 256. Every view setter below is then
            // skipped except the service one, so these defaults never reach a view.
            progressMax = 0;
            initialIndex = 0;
            duration = 0;
            progress = 0;
            position = 0;
            book = null;
            content = null;
            progressText = null;
            durationText = null;
        }


        if ((flags & 1536L) != 0L) {
            // Both included bindings get the same model here, only on a new model or a full
            // rebind.
            this.bottomSection.setViewModel(model);
            this.playControls.setViewModel(model);
            // Max is set here before the progress bar's progress further down, since ProgressBar
            // clamps progress to its current max. With an old max of 100 and a new max of 500,
            // writing 300 first would leave 100.
            this.progressBar.setMax(progressMax);
            AudioBookBindingAdapters.setBookData(this.bookTextView, book);
        }

        if ((flags & 1540L) != 0L) {
            AudioBookBindingAdapters.setCardIndex(this.cardView, initialIndex);
        }

        if ((flags & 1568L) != 0L) {
            this.progressBar.setProgress(position);
        }

        if (serviceFlags != 0L) {
            AudioBookBindingAdapters.setPlayerService(this.seekBar, service);
        }

        if ((flags & 1600L) != 0L) {
            // The seek bar follows the same order: its max is set here, before its progress below.
            this.seekBar.setMax(duration);
            AudioBookBindingAdapters.setTableOfContent(this.contentTextView, content);
        }

        if ((flags & 1537L) != 0L) {
            // The seek bar shows the progress LiveData, while the progress bar shows the position
            // state.
            SeekBarBindingAdapter.setProgress(this.seekBar, progress);
        }

        if ((flags & 1544L) != 0L) {
            TextViewBindingAdapter.setText(this.progressTextView, progressText);
        }

        if ((flags & 1664L) != 0L) {
            TextViewBindingAdapter.setText(this.durationTextView, durationText);
        }
        // The included bindings' passes run on every call, whatever the flags, so their own
        // pending changes are applied together with this binding's.
        ViewDataBinding.executeBindingsOn(this.playControls);
        ViewDataBinding.executeBindingsOn(this.bottomSection);
    }

    @Override
    public boolean hasPendingBindings() {
        // Own bits are checked under the lock; pending work in either included binding also
        // counts, and they are asked after the lock is released.
        synchronized (this) {
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }

        if (this.playControls.hasPendingBindings()) {
            return true;
        } else if (this.bottomSection.hasPendingBindings()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets only 1024, which every mask in executeBindings() contains, so the next pass re-reads and
     * rewrites everything. Both included bindings are reset as well.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1024L;
        }
        this.playControls.invalidateAll();
        this.bottomSection.invalidateAll();
        this.requestRebind();
    }

    /**
     * localFieldId 0, 2, 3, 5, 6 and 7 are the slots used in executeBindings() for progress,
     * initial index, progress text, position state, current content and duration text. 1 and 4 are
     * the play controls and bottom section. Each handler sets bit 1 << localFieldId.
     */
    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0:
                return this.onChangeViewModelProgress((LiveData) object, fieldId);
            case 1:
                return this.onChangePlayControls((AudioBookPlayControlsBinding) object, fieldId);
            case 2:
                return this.onChangeViewModelInitialIndex((LiveData) object, fieldId);
            case 3:
                return this.onChangeViewModelProgressText((LiveData) object, fieldId);
            case 4:
                return this.onChangeBottomSection((AudioBookBottomSectionBinding) object, fieldId);
            case 5:
                return this.onChangeViewModelPositionState((LiveData) object, fieldId);
            case 6:
                return this.onChangeViewModelCurrentContent((LiveData) object, fieldId);
            case 7:
                return this.onChangeViewModelDurationText((LiveData) object, fieldId);
            default:
                return false;
        }
    }
}
