/*
 * Carries one audiobook chapter from the table of contents together with its row state in a list:
 * download progress and status, play button state, and whether it is the active row. The
 * constructor copies the chapter fields from a plain entry, while the row state starts at its
 * defaults and changes only through the setters.
 */
package com.veltaren.audiobook.model;

import com.veltaren.data.AudioBooksTableOfContent;

public class AudioBookRecyclerItemModel extends AudioBooksTableOfContent {
    public enum PlayButtonState {
        INIT, DOWNLOAD, DOWNLOADING, DOWNLOAD_PENDING, CANCEL_DOWNLOAD, PLAY, PAUSE;

        /**
         * Returns a new array on each call, with all seven states in declaration order.
         */
        public static PlayButtonState[] allStates() {
            return new PlayButtonState[]{INIT, DOWNLOAD, DOWNLOADING, DOWNLOAD_PENDING, CANCEL_DOWNLOAD, PLAY, PAUSE};
        }
    }

    /**
     * Both start at -1 and are not taken from the copied entry.
     */
    private float downloadProgress = -1f;
    private int downloadStatus = -1;
    private PlayButtonState playButtonState = PlayButtonState.INIT;
    private boolean active = false;


    public AudioBookRecyclerItemModel(AudioBooksTableOfContent item) {
        this.setAudioBooksTableOfContentsID(item.getAudioBooksTableOfContentsID());
        this.setBookID(item.getBookID());
        this.setChapterTitle(item.getChapterTitle());
        this.setChapterFileName(item.getChapterFileName());
        this.setChapterFileSize(item.getChapterFileSize());
        this.setSort(item.getSort());
        this.setDuration(item.getDuration());
        this.setIsSample(item.getIsSample());
    }

    /**
     * This overload takes the subclass type, so it does not replace equals(Object), which callers
     * using Object-typed equality still reach. A null title or file name on this object throws
     * NullPointerException, and the active flag is not compared.
     */
    public boolean equals(AudioBookRecyclerItemModel other) {
        // Compares the chapter data and the play button state; download progress and status are not compared
        return this.getAudioBooksTableOfContentsID() == other.getAudioBooksTableOfContentsID()
                && this.getBookID() == other.getBookID()
                && this.getChapterFileName().equals(other.getChapterFileName())
                && this.getChapterFileSize() == other.getChapterFileSize()
                && this.getChapterTitle().equals(other.getChapterTitle())
                && this.getDuration() == other.getDuration()
                && this.getIsSample() == other.getIsSample()
                && this.getSort() == other.getSort()
                && this.playButtonState == other.getPlayButtonState();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public float getDownloadProgress() {
        return downloadProgress;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public PlayButtonState getPlayButtonState() {
        return playButtonState;
    }

    public void setDownloadProgress(float downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setPlayButtonState(PlayButtonState playButtonState) {
        this.playButtonState = playButtonState;
    }

}
