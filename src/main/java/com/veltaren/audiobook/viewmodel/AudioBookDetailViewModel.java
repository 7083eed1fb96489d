/*
 * Keeps the detail screen's book state, latest action, play button state and progress in LiveData,
 * and links them so that each tap changes the button for the next one. handleByState reads the
 * button state and calls setAudioBookState or setAudioBookAction, and those pick the next button
 * state. For example, a PLAY button emits a PLAY action, which turns the button into PAUSE. The
 * Factory supplies the constructor's arguments, which the default factory cannot pass. The three
 * enums name the values these streams carry, and observers cast the untyped LiveData back to them.
 */
package com.veltaren.audiobook.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.veltaren.data.BookData;

import java.io.Serializable;


/**
 * Holds the detail screen's LiveData values: book state, the latest action, play button state and
 * progress. Setting a state or action also moves the play button state to match.
 */
public class AudioBookDetailViewModel extends ViewModel implements Serializable {

    public final BookData bookData;
    private final int eBookId;
    private MutableLiveData audioBookState;
    private MutableLiveData audioBookAction;
    private MutableLiveData playButtonState;
    private MutableLiveData progress;

    public AudioBookDetailViewModel(BookData bookData, int eBookId) {

        this.bookData = bookData;
        this.eBookId = eBookId;

        this.audioBookState = new MutableLiveData();
        // Runs before the other LiveData exist; INIT matches no case in setAudioBookState, so the
        // still-null playButtonState is not touched.
        setAudioBookState(AudioBookState.INIT);

        this.audioBookAction = new MutableLiveData();
        this.playButtonState = new MutableLiveData();
        this.progress = new MutableLiveData();

    }

    public LiveData getAudioBookAction() {
        return audioBookAction;
    }

    public LiveData getAudioBookState() {
        return audioBookState;
    }

    public LiveData getPlayButtonState() {
        return playButtonState;
    }

    public LiveData getProgress() {
        return progress;
    }

    /**
     * INIT does nothing; DOWNLOAD sets state DOWNLOAD and with it button CANCEL_DOWNLOAD. A null
     * argument throws NullPointerException from the switch.
     */
    public void handleByState(PlayButtonState playButtonState) {
        switch (playButtonState) {
            case INIT:
                break;
            case DOWNLOAD:
                setAudioBookState(AudioBookState.DOWNLOAD);
                break;
            case CANCEL_DOWNLOAD:
                setAudioBookState(AudioBookState.CANCEL_DOWNLOAD);
                break;
            case PLAY:
                setAudioBookAction(AudioBookAction.PLAY);
                break;
            case PAUSE:
                setAudioBookAction(AudioBookAction.PAUSE);
                break;
        }
    }

    public void setAudioBookAction(AudioBookAction action) {
        // The action is published before the button changes, so an action observer sees the old
        // button state; actions other than PLAY and PAUSE leave the button as it is.
        this.audioBookAction.setValue(action);
        switch (action) {
            case PLAY:
                setPlayButtonState(PlayButtonState.PAUSE);
                break;
            case PAUSE:
                setPlayButtonState(PlayButtonState.PLAY);
                break;
        }
    }

    public void setAudioBookState(AudioBookState state) {
        // INIT, CHECK and START leave the button unchanged.
        this.audioBookState.setValue(state);
        switch (state) {
            case DOWNLOAD:
                setPlayButtonState(PlayButtonState.CANCEL_DOWNLOAD);
                break;
            case CANCEL_DOWNLOAD:
                setPlayButtonState(PlayButtonState.DOWNLOAD);
                break;
        }
    }

    public void setPlayButtonState(PlayButtonState playButtonState) {
        this.playButtonState.setValue(playButtonState);
    }

    public void setProgress(int progressValue) {
        this.progress.setValue(progressValue);
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        public final BookData bookData;
        public final int eBookId;

        public Factory(final BookData bookData, final int eBookId) {
            this.bookData = bookData;
            this.eBookId = eBookId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {

            // Returns this view model whatever class is requested; the cast is unchecked.
            return (T) new AudioBookDetailViewModel(this.bookData, this.eBookId);

        }
    }


    public enum AudioBookAction {
        PLAY,
        PAUSE,
        REWIND,
        FORWARD,
        SPEED,
        TIMER,
        BOOKMARK,
        CHAPTERS,
        SHARE,
        COMMENTS,
        BACK;

        /**
         * Lists every constant in declaration order; a new constant must also be added here to
         * appear.
         */
        public static AudioBookAction[] allActions() {
            return new AudioBookAction[] {
                    PLAY,
                    PAUSE,
                    REWIND,
                    FORWARD,
                    SPEED,
                    TIMER,
                    BOOKMARK,
                    CHAPTERS,
                    SHARE,
                    COMMENTS,
                    BACK
            };
        }
    }

    public enum AudioBookState {
        INIT,
        CHECK,
        DOWNLOAD,
        CANCEL_DOWNLOAD,
        START;

        /**
         * Same order as the declarations; keep it in step with them.
         */
        public static AudioBookState[] allStates() {
            return new AudioBookState[] {
                    INIT,
                    CHECK,
                    DOWNLOAD,
                    CANCEL_DOWNLOAD,
                    START
            };
        }
    }

    public enum PlayButtonState {
        INIT,
        DOWNLOAD,
        CANCEL_DOWNLOAD,
        PLAY,
        PAUSE;

        /**
         * Same order as the declarations; keep it in step with them.
         */
        public static PlayButtonState[] allButtonStates() {
            return new PlayButtonState[] {
                    INIT,
                    DOWNLOAD,
                    CANCEL_DOWNLOAD,
                    PLAY,
                    PAUSE
            };
        }
    }
}
