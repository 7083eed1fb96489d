/*
 * Holds the player screen's LiveData: the current chapter, formatted progress, duration, speed and
 * timer texts, a playing flag, and a state, action and button machine like the detail view
 * model's. It has its own copies of the enums, plus an OPTION action. Positions are measured
 * across the whole book: the constructor sums all chapter durations and the durations before the
 * current chapter, so setProgress can publish a book-wide position. setContent switches chapter
 * and recomputes the offset and the duration text. Factory carries the constructor arguments into
 * the ViewModelProvider.
 */
package com.veltaren.audiobook.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.data.BookData;

import unnamed.AppConfig;
import unnamed.TimeFormatter;

public class AudioBookViewModel extends ViewModel {

    public MutableLiveData progressText;
    public MutableLiveData durationText;
    public MutableLiveData currentContent;
    public MutableLiveData bookState;
    public MutableLiveData actionState;
    public MutableLiveData playButtonState;
    public MutableLiveData progressState;
    public MutableLiveData positionState;
    public MutableLiveData isPlaying;

    public MutableLiveData timerText;

    public MutableLiveData speedText;

    /**
     * Holds the constructor's initialProgress value, not a chapter index.
     */
    public MutableLiveData initialIndex;

    public final BookData bookData;
    public final String title;
    public final int bookId;
    /**
     * Index into the book's chapter list; chapterOffset and setContent depend on it.
     */
    public int currentIndex;

    /**
     * Sum of all chapter durations, computed once in the constructor; setContent does not change
     * it.
     */
    public Integer totalDuration = 0;
    /**
     * Sum of the durations of the chapters before currentIndex.
     */
    public Integer chapterOffset = 0;

    public Integer getTotalDuration() {
        return totalDuration;
    }

    public MutableLiveData getPositionState() {
        return positionState;
    }

    /**
     * Linear search by chapter id; an unknown id returns 0, the first chapter, so setContent with
     * a chapter not in this book resets the offset to 0.
     */
    public final int findIndexById(int id) {

        for (int i=0; i<bookData.audioBooksTableOfContents.size(); i++) {
            if (bookData.audioBooksTableOfContents.get(i).getAudioBooksTableOfContentsID() == id)
                return i;
        }

        return 0;
    }

    public AudioBookViewModel(BookData bookData, int bookId, String title, int currentIndex, int initialProgress) {

        this.bookData = bookData;
        this.bookId = bookId;
        this.title = title;
        this.currentIndex = currentIndex;
        this.currentContent = new MutableLiveData();

        // currentIndex must lie within the chapter list, otherwise get throws.
        AudioBooksTableOfContent content = bookData.audioBooksTableOfContents.get(currentIndex);

        this.currentContent.setValue(content);

        this.bookState = new MutableLiveData();
        this.durationText = new MutableLiveData();

        this.durationText.setValue(
                AppConfig.localize(
                        new TimeFormatter().format(
                                bookData.audioBooksTableOfContents.get(currentIndex).getDuration())));

        this.progressText = new MutableLiveData();
        // Placeholder shown until the first setProgress call formats a real value.
        this.progressText.setValue("\u06f0\u06f0:\u06f0\u06f0");

        // Runs before actionState and playButtonState are created; INIT matches no case in
        // setState, so the null button LiveData is not touched.
        setState(AudioBookState.INIT);

        this.actionState = new MutableLiveData();
        this.playButtonState = new MutableLiveData();
        this.progressState = new MutableLiveData();
        this.positionState = new MutableLiveData();
        this.positionState.setValue(0);

        for (AudioBooksTableOfContent chapter: bookData.audioBooksTableOfContents) {
            // For example, chapters of 300 and 450 give a total of 750, in the unit getDuration
            // returns.
            totalDuration += chapter.getDuration();
        }

        // Calculate chapter offset
        recalcChapterOffset();

        this.isPlaying = new MutableLiveData();
        this.isPlaying.setValue(false);

        this.timerText = new MutableLiveData();
        // Neither has a value until setSpeed or setTimer is called.
        this.speedText = new MutableLiveData();

        this.initialIndex = new MutableLiveData();
        this.initialIndex.setValue(initialProgress);

    }

    /**
     * Like the detail view model's handleByState, but PLAY and PAUSE update isPlaying before the
     * action, so isPlaying observers are notified first. A null argument throws from the switch.
     */
    public void handlePlayButton(PlayButtonState playButtonState) {
        switch (playButtonState) {
            case INIT:
                break;
            case DOWNLOAD:
                setState(AudioBookState.DOWNLOAD);
                break;
            case CANCEL_DOWNLOAD:
                setState(AudioBookState.CANCEL_DOWNLOAD);
                break;
            case PLAY:
                isPlaying.setValue(true);
                setAction(AudioBookAction.PLAY);
                break;
            case PAUSE:
                isPlaying.setValue(false);
                setAction(AudioBookAction.PAUSE);
                break;
        }
    }

    public void setAction(AudioBookAction action) {
        // The action is published before the button flips, so action observers see the old button
        // state.
        this.actionState.setValue(action);
        switch (action) {
            case PLAY:
                setPlayButton(PlayButtonState.PAUSE);
                break;
            case PAUSE:
                setPlayButton(PlayButtonState.PLAY);
                break;
        }
    }

    public void setState(AudioBookState state) {
        // Only DOWNLOAD and CANCEL_DOWNLOAD change the button.
        this.bookState.setValue(state);
        switch (state) {
            case DOWNLOAD:
                setPlayButton(PlayButtonState.CANCEL_DOWNLOAD);
                break;
            case CANCEL_DOWNLOAD:
                setPlayButton(PlayButtonState.DOWNLOAD);
                break;
        }
    }

    public LiveData getAudioBookAction() {
        return actionState;
    }

    public LiveData getAudioBookState() {
        return bookState;
    }

    public LiveData getPlayButtonState() {
        return playButtonState;
    }

    public LiveData getProgress() {
        return progressState;
    }

    public void setPlayButton(PlayButtonState state) {
        this.playButtonState.setValue(state);
    }

    public void setProgress(int progress) {
        // With chapterOffset 750 and progress 120, progressState is 120, progressText shows 120
        // formatted, and positionState becomes 870, the position in the whole book.
        progressState.setValue(progress);
        this.progressText.setValue(AppConfig.localize(new TimeFormatter().format(progress)));
        positionState.setValue(chapterOffset+progress); // Total progress
    }

    public void setSpeed(float speed) {
        String value;
        // Normal speed shows no label; 1.5 shows the localized "1.5" followed by "x". The exact
        // float comparison only treats a speed of exactly 1.0 as normal.
        if (speed == 1.0f) {
            value = "";
        } else {
            value = AppConfig.localize(String.valueOf(speed)) + "x";
        }
        speedText.setValue(value);
    }

    public void setTimer(int timer) {
        String value;
        // A timer of 0 clears the label; any other value is formatted by TimeFormatter.
        if (timer == 0) {
            value = "";
        } else {
            value = AppConfig.localize(new TimeFormatter().format(timer));
        }
        timerText.setValue(value);
    }

    public void setContent(AudioBooksTableOfContent content) {
        // The content is published before currentIndex and chapterOffset change, so a
        // currentContent observer that reads them sees the previous chapter's values.
        this.currentContent.setValue(content);
        currentIndex = findIndexById(content.getAudioBooksTableOfContentsID());
        recalcChapterOffset();

        this.durationText.setValue(
                AppConfig.localize(
                        new TimeFormatter().format(
                                content.getDuration())));
    }

    public final void recalcChapterOffset() {

        // Reset, then summed over the chapters before currentIndex: with durations 300, 450 and
        // 600 and currentIndex 2 the offset is 750, and index 0 gives 0.
        chapterOffset = 0;

        if (currentIndex != 0) {
            for (int i=0; i<currentIndex; i++) {
                chapterOffset += bookData.audioBooksTableOfContents.get(i).getDuration();
            }
        }
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        public final BookData bookData;
        public final int bookId;
        public final String title;
        public int currentIndex;
        public int initialIndex;

        public Factory(BookData bookData, int bookId, String title, int currentIndex, int initialIndex) {
            this.bookData = bookData;
            this.bookId = bookId;
            this.title = title;
            this.currentIndex = currentIndex;
            this.initialIndex = initialIndex;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {

            // initialIndex is passed as the initialProgress constructor argument and ends up in
            // the initialIndex MutableLiveData.
            return (T) new AudioBookViewModel(bookData, bookId, title, currentIndex, initialIndex);

        }
    }

    /**
     * The same actions as the detail view model's enum plus OPTION; the two enums are separate
     * types, so their values do not pass between the view models.
     */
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
        BACK,
        OPTION;

        /**
         * Includes OPTION last, matching the declaration order.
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
                    BACK,
                    OPTION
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
