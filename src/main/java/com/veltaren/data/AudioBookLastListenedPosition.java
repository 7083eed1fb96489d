package com.veltaren.data;

import unnamed.JsonKey;

public class AudioBookLastListenedPosition {
    @JsonKey("book_id")
    public int bookId;

    @JsonKey("audiobooks_table_of_contents_id")
    public int audioBooksTableOfContentsId;

    @JsonKey("audiobook_last_listened_position")
    public int audioBookLastListenedPosition;

    /**
     * Minus one marks the book and chapter as unset, and the position starts at zero.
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
