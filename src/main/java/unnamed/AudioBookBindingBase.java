/*
 * Declares the player layout's views as final fields, filled once by the constructor that the
 * binding subclass calls, and maps data binding's generic setVariable onto the two typed abstract
 * setters. bottomSection and playControls are bindings of included layouts rather than views, so
 * their controls are reached through those bindings.
 */
package unnamed;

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

import com.google.android.material.appbar.MaterialToolbar;
import com.veltaren.audiobook.service.mediaplayer.AudioBookPlayerService;
import com.veltaren.audiobook.view.custom.SquareImageView;
import com.veltaren.audiobook.viewmodel.AudioBookViewModel;

/**
 * The abstract half of the binding of activity_audio_book2 (ActivityAudioBook2Binding is its
 * Impl): the views of the layout and the two variables, service (id 2) and viewModel (id 5).
 */
public abstract class AudioBookBindingBase extends ViewDataBinding {
    /**
     * Binding of the included bottom bar, which holds the speed, timer, bookmark and chapters
     * buttons.
     */
    public final AudioBookBottomSectionBinding bottomSection;
    public final CardView cardView;
    public final Guideline guideline2;
    public final SquareImageView coverImage;
    public final ImageView imgForward;
    public final ImageView imgReplay;
    public final ConstraintLayout linearDuration;
    public final AudioBookPlayControlsBinding playControls;
    public final ProgressBar progressBar;
    public final AppCompatSeekBar seekBar;
    public final TextView bookTextView;
    public final TextView contentTextView;
    public final TextView progressTextView;
    public final TextView durationTextView;
    public final MaterialToolbar toolbar;
    /**
     * This class never assigns either field; both hold null until code outside it stores a value.
     */
    protected AudioBookPlayerService service;
    protected AudioBookViewModel viewModel;

    /**
     * localFieldCount sizes the table of observable fields that ViewDataBinding tracks for this
     * layout, so it has to match what the subclass registers.
     */
    protected AudioBookBindingBase(DataBindingComponent component, View root, int localFieldCount,
                                   AudioBookBottomSectionBinding bottomSection, CardView cardView, Guideline guideline2,
                                   SquareImageView coverImage, ImageView imgForward, ImageView imgReplay,
                                   ConstraintLayout linearDuration, AudioBookPlayControlsBinding playControls,
                                   ProgressBar progressBar, AppCompatSeekBar seekBar, TextView bookTextView,
                                   TextView contentTextView, TextView progressTextView, TextView durationTextView,
                                   MaterialToolbar toolbar) {
        super(component, root, localFieldCount);
        this.bottomSection = bottomSection;
        this.cardView = cardView;
        this.guideline2 = guideline2;
        this.coverImage = coverImage;
        this.imgForward = imgForward;
        this.imgReplay = imgReplay;
        this.linearDuration = linearDuration;
        this.playControls = playControls;
        this.progressBar = progressBar;
        this.seekBar = seekBar;
        this.bookTextView = bookTextView;
        this.contentTextView = contentTextView;
        this.progressTextView = progressTextView;
        this.durationTextView = durationTextView;
        this.toolbar = toolbar;
    }

    public abstract void setService(AudioBookPlayerService service);

    public abstract void setViewModel(AudioBookViewModel viewModel);

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Ids are the data-binding variable ids of service (2) and viewModel (5). For example,
        // setVariable(5, model) goes to setViewModel and returns true, while setVariable(3, x)
        // returns false, telling the caller this layout has no such variable. A value of the wrong
        // class throws ClassCastException at the cast.
        if (variableId == 2) {
            setService((AudioBookPlayerService) variable);
        } else if (variableId == 5) {
            setViewModel((AudioBookViewModel) variable);
        } else {
            return false;
        }
        return true;
    }
}
