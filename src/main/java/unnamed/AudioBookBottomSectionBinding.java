/*
 * Keeps a bit mask of what changed, set by setViewModel, invalidateAll and LiveData callbacks.
 * executeBindings, which data binding runs after requestRebind, applies only the parts those bits
 * cover. The speed and timer LiveData are observed as local fields 0 and 1.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import com.veltaren.audiobook.viewmodel.AudioBookViewModel;

/**
 * Binding of audio_book_bottom_section, written in the generated style: speed, sleep timer,
 * bookmark and chapters buttons ask the view model for their action; the speed and timer labels
 * follow speedText and timerText. Dirty bits: 1 speed text, 2 timer text, 4 view model, 8 all.
 */
public class AudioBookBottomSectionBinding extends ViewDataBinding {
    public final ConstraintLayout root;
    public final ImageView speedButton;
    public final TextView speedText;
    public final ImageView timerButton;
    public final TextView timerText;
    public final ImageView bookmarkButton;
    public final ImageView chaptersButton;
    protected AudioBookViewModel viewModel;
    /**
     * Starts with every bit set; the constructor then sets it to 8 through invalidateAll.
     */
    private long mDirtyFlags = -1L;

    public AudioBookBottomSectionBinding(DataBindingComponent component, View root) {
        // Seven slots, one per view field, read below in index order.
        this(component, root, mapBindings(component, root, 7, null, null));
    }

    private AudioBookBottomSectionBinding(DataBindingComponent component, View root, Object[] bindings) {
        super(component, root, 2);
        this.root = (ConstraintLayout) bindings[0];
        this.speedButton = (ImageView) bindings[1];
        this.speedText = (TextView) bindings[2];
        this.timerButton = (ImageView) bindings[3];
        this.timerText = (TextView) bindings[4];
        this.bookmarkButton = (ImageView) bindings[5];
        this.chaptersButton = (ImageView) bindings[6];
        for (Object view : bindings) {
            ((View) view).setTag(null);
        }
        // Links the root view to this binding so the binding can be looked up from the view.
        setRootTag(root);
        invalidateAll();
    }

    public void setViewModel(AudioBookViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 4L;
        }
        notifyPropertyChanged(5);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId != 5) {
            return false;
        }
        setViewModel((AudioBookViewModel) variable);
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 8 is covered by each of the masks 12, 13 and 14, so the next pass sets the
            // listeners and both labels.
            mDirtyFlags = 8L;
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
        // fieldId 0 is data binding's whole-object change; other ids are not handled here.
        if (fieldId != 0) {
            return false;
        }
        synchronized (this) {
            // Local field 0 (speed) sets bit 1 and field 1 (timer) sets bit 2.
            mDirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long flags;
        synchronized (this) {
            // Reading and clearing under one lock means a change that arrives during this pass
            // sets bits for the next one.
            flags = mDirtyFlags;
            mDirtyFlags = 0L;
        }
        final AudioBookViewModel model = viewModel;
        // 12 is view model (4) or all (8); the listeners depend on nothing else.
        if ((flags & 12L) != 0L) {
            speedButton.setOnClickListener(model == null ? null : v -> model.setAction(AudioBookViewModel.AudioBookAction.SPEED));
            timerButton.setOnClickListener(model == null ? null : v -> model.setAction(AudioBookViewModel.AudioBookAction.TIMER));
            bookmarkButton.setOnClickListener(model == null ? null : v -> model.setAction(AudioBookViewModel.AudioBookAction.BOOKMARK));
            chaptersButton.setOnClickListener(model == null ? null : v -> model.setAction(AudioBookViewModel.AudioBookAction.CHAPTERS));
        }
        // 13 adds the speed bit. For example, a new speed value gives flags 1, which updates this
        // label and skips the listeners and the timer label.
        if ((flags & 13L) != 0L) {
            LiveData speed = model != null ? model.speedText : null;
            // Moves observation to the current model's LiveData, or stops it when there is no
            // model, so an old model's speed no longer reaches this label.
            updateLiveDataRegistration(0, speed);
            TextViewBindingAdapter.setText(speedText, speed != null ? (String) speed.getValue() : null);
        }
        if ((flags & 14L) != 0L) {
            LiveData timer = model != null ? model.timerText : null;
            updateLiveDataRegistration(1, timer);
            TextViewBindingAdapter.setText(timerText, timer != null ? (String) timer.getValue() : null);
        }
    }
}
