/*
 * Holds one bookmark in an audiobook: the book, the chapter's table-of-contents entry and its
 * title, and a position in that chapter. Equality and hashing both use id, entry, position and
 * book but not the chapter title, so the two stay consistent with each other. getPositionTime
 * formats the position through TimeFormatter and AppConfig.localize.
 */
package com.veltaren.audiobook.model;

import java.io.Serializable;

import unnamed.AppConfig;
import unnamed.TimeFormatter;

public class AudioBookBookmark implements Serializable {
    public int id;
    private int ebookId;
    private int audioBooksTableOfContentsID;
    private String chapterTitle;
    private int position;

    public int getEbookId() {
        return ebookId;
    }

    public int getId() {
        return id;
    }

    /**
     * Leaves id at 0 until it is assigned, unlike the five-argument constructor, which sets it
     * directly.
     */
    public AudioBookBookmark(int ebookId, int audioBooksTableOfContentsID, String chapterTitle, int position) {
        this.ebookId = ebookId;
        this.audioBooksTableOfContentsID = audioBooksTableOfContentsID;
        this.chapterTitle = chapterTitle;
        this.position = position;
    }

    public AudioBookBookmark(int id, int ebookId, int audioBooksTableOfContentsID, String chapterTitle, int position) {
        this.id = id;
        this.ebookId = ebookId;
        this.audioBooksTableOfContentsID = audioBooksTableOfContentsID;
        this.chapterTitle = chapterTitle;
        this.position = position;
    }

    public int getAudioBooksTableOfContentsID() {
        return audioBooksTableOfContentsID;
    }

    public String getChapterTitle() {return chapterTitle;}

    public int getPosition() {
        return position;
    }

    public String getPositionTime() {
        return AppConfig.localize(new TimeFormatter().format(position));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof AudioBookBookmark))
            return false;

        AudioBookBookmark other = (AudioBookBookmark) obj;

        if (this.id != other.id)
            return false;

        if (this.audioBooksTableOfContentsID != other.audioBooksTableOfContentsID)
            return false;

        if (this.position != other.position)
            return false;

        return this.ebookId == other.ebookId;
    }

    @Override
    public int hashCode() {
        // Example: id 1, entry 2, position 3 and book 4 give 1, then 33, then 1026, then 31810;
        // larger values wrap around in int arithmetic.
        int hashCode = id;
        hashCode = 31 * hashCode + audioBooksTableOfContentsID;
        hashCode = 31 * hashCode + position;
        hashCode = 31 * hashCode + ebookId;

        return hashCode;
    }

}
