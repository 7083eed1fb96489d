/*
 * Holds the saved playback position for one audiobook chapter, with fields mapped to JSON keys by
 * Gson.
 */
package com.veltaren.data;

import com.google.gson.annotations.SerializedName;

public class AudioBookLastListenedPosition {
    @SerializedName("book_id")
    public int bookId;

    @SerializedName("audiobooks_table_of_contents_id")
    public int audioBooksTableOfContentsId;

    @SerializedName("audiobook_last_listened_position")
    public int audioBookLastListenedPosition;

    /**
     * Sets the book and chapter ids to -1 and the position to 0; Gson overwrites only the keys
     * present in the JSON.
     */
    public AudioBookLastListenedPosition(){
        this.bookId = -1;
        this.audioBooksTableOfContentsId = -1;
        this.audioBookLastListenedPosition = 0;
    }

    public AudioBookLastListenedPosition(int bookId, int audioBooksTableOfContentsId, int audioBookLastListenedPosition) {
        this.bookId = bookId;
        this.audioBooksTableOfContentsId = audioBooksTableOfContentsId;
        this.audioBookLastListenedPosition = audioBookLastListenedPosition;
    }
}
