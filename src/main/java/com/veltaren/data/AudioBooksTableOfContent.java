/*
 * Represents one chapter of an audiobook's table of contents and moves it between encrypted JSON,
 * SQLite rows and ContentValues. getFromJson decrypts each value with AppConfig before parsing it
 * and takes the book id from the caller, and getFromJsonArray builds a list with it.
 * cursorToAudioBooksTableOfContent and getContentValuesForDb use the same column keys that
 * allColumns lists. find and isAudioBooksTableOfContentListEquals work on lists, the latter
 * comparing a current list with a cached one element by element.
 */
package com.veltaren.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import unnamed.AppConfig;
import com.google.gson.JsonObject;

public class AudioBooksTableOfContent implements Serializable {
    private int AudioBooksTableOfContentsID;
    private int BookID;
    private String ChapterTitle;
    private String ChapterFileName;
    private float ChapterFileSize;
    private int Sort;
    private int Duration;
    /**
     * Boxed, so it stays null when never set, for example when getFromJson fails before reaching
     * its last field.
     */
    private Boolean IsSample;

    /**
     * Column names for the local table; the cursor reader, getContentValuesForDb and allColumns
     * all use them, so the stored table must have exactly these names.
     */
    public static final String KEY_AudioBooksTableOfContentsID = "abtocbid";
    public static final String KEY_BookID = "bi";
    public static final String KEY_ChapterTitle = "abtocct";
    public static final String KEY_ChapterFileName = "abtoccfn";
    public static final String KEY_ChapterFileSize = "abtoccfs";
    public static final String KEY_Sort = "abtocs";
    public static final String KEY_Duration = "abtocd";
    public static final String KEY_IsSample = "abtocis";


    /**
     * Every column key in field order, usable as a query projection so the cursor reader finds
     * each column.
     */
    public static final String[] allColumns = {
            KEY_AudioBooksTableOfContentsID, KEY_BookID, KEY_ChapterTitle, KEY_ChapterFileName, KEY_ChapterFileSize, KEY_Sort, KEY_Duration, KEY_IsSample
    };


    /**
     * Builds one chapter from encrypted JSON, with the book id taken from the caller and not from
     * the JSON. Each value is decrypted with AppConfig's key and then parsed, so a missing member,
     * bad ciphertext or an unparsable number throws.
     */
    public static AudioBooksTableOfContent getFromJson(JsonObject jsonObject, int bookId) {
        AudioBooksTableOfContent audioBooksTableOfContent = new AudioBooksTableOfContent();
        try {
            audioBooksTableOfContent.setAudioBooksTableOfContentsID(Integer.parseInt(AppConfig.decrypt(jsonObject.get("abtocid").getAsString(), AppConfig.getKeyString())));
            audioBooksTableOfContent.setBookID(bookId);
            audioBooksTableOfContent.setChapterTitle(AppConfig.decrypt(jsonObject.get("abtocct").getAsString(), AppConfig.getKeyString()));
            audioBooksTableOfContent.setChapterFileName(AppConfig.decrypt(jsonObject.get("abtoccfn").getAsString(), AppConfig.getKeyString()));
            audioBooksTableOfContent.setChapterFileSize(Float.parseFloat(AppConfig.decrypt(jsonObject.get("abtoccfs").getAsString(), AppConfig.getKeyString())));
            audioBooksTableOfContent.setSort(Integer.parseInt(AppConfig.decrypt(jsonObject.get("abtocs").getAsString(), AppConfig.getKeyString())));
            audioBooksTableOfContent.setDuration(Integer.parseInt(AppConfig.decrypt(jsonObject.get("abtocd").getAsString(), AppConfig.getKeyString())));
            audioBooksTableOfContent.setIsSample(Boolean.parseBoolean(AppConfig.decrypt(jsonObject.get("abtocis").getAsString(), AppConfig.getKeyString())));
        } catch (Exception e) {
            // The failure is swallowed and the object comes back partly filled: fields set before
            // the failing step keep their values and the rest stay 0 or null. Example: if the sort
            // value fails, id, book, title, file name and size are set, sort and duration are 0
            // and IsSample is null.
            e.getMessage();
        }
        return audioBooksTableOfContent;
    }

    /**
     * Keeps input order. An element that is not a JSON object ends the loop and the list built so
     * far is returned, while a chapter that fails inside getFromJson is still added, partly
     * filled.
     */
    public static List<AudioBooksTableOfContent> getFromJsonArray(JsonArray jArray, int bookId) {

        List<AudioBooksTableOfContent> audioBooksTableOfContents = new ArrayList<>();
        try {
            JsonObject jsonObject;
            AudioBooksTableOfContent audioBooksTableOfContent;
            for (int i = 0; i < jArray.size(); i++) {
                jsonObject = jArray.get(i).getAsJsonObject();
                audioBooksTableOfContent = getFromJson(jsonObject, bookId);
                audioBooksTableOfContents.add(audioBooksTableOfContent);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return audioBooksTableOfContents;
    }

    /**
     * Expects the cursor on a row; getColumnIndex gives -1 for a missing column, so the query must
     * include every key in allColumns.
     */
    public static AudioBooksTableOfContent cursorToAudioBooksTableOfContent(Cursor cursor) {

        AudioBooksTableOfContent audioBooksTableOfContent = new AudioBooksTableOfContent();
        audioBooksTableOfContent.setAudioBooksTableOfContentsID(cursor.getInt(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_AudioBooksTableOfContentsID)));
        audioBooksTableOfContent.setBookID(cursor.getInt(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_BookID)));
        audioBooksTableOfContent.setChapterTitle(cursor.getString(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_ChapterTitle)));
        audioBooksTableOfContent.setChapterFileName(cursor.getString(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_ChapterFileName)));
        audioBooksTableOfContent.setChapterFileSize(cursor.getFloat(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_ChapterFileSize)));
        audioBooksTableOfContent.setSort(cursor.getInt(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_Sort)));
        audioBooksTableOfContent.setDuration(cursor.getInt(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_Duration)));
        // IsSample is stored as an integer, so any value above zero reads back as true.
        audioBooksTableOfContent.setIsSample(cursor.getInt(cursor.getColumnIndex(AudioBooksTableOfContent.KEY_IsSample)) > 0);

        return audioBooksTableOfContent;
    }

    /**
     * Writes the same keys the cursor reader expects; a null IsSample is written as null.
     */
    public ContentValues getContentValuesForDb() {
        ContentValues values = new ContentValues();
        values.put(AudioBooksTableOfContent.KEY_AudioBooksTableOfContentsID, AudioBooksTableOfContentsID);
        values.put(AudioBooksTableOfContent.KEY_BookID, BookID);
        values.put(AudioBooksTableOfContent.KEY_ChapterTitle, ChapterTitle);
        values.put(AudioBooksTableOfContent.KEY_ChapterFileName, ChapterFileName);
        values.put(AudioBooksTableOfContent.KEY_ChapterFileSize, ChapterFileSize);
        values.put(AudioBooksTableOfContent.KEY_Sort, Sort);
        values.put(AudioBooksTableOfContent.KEY_Duration, Duration);
        values.put(AudioBooksTableOfContent.KEY_IsSample, IsSample);

        return values;
    }

    public int getAudioBooksTableOfContentsID() {
        return AudioBooksTableOfContentsID;
    }

    public void setAudioBooksTableOfContentsID(int audioBooksTableOfContentsID) {
        AudioBooksTableOfContentsID = audioBooksTableOfContentsID;
    }

    public int getBookID() {
        return BookID;
    }

    public void setBookID(int bookID) {
        BookID = bookID;
    }

    public String getChapterTitle() {
        return ChapterTitle;
    }

    public void setChapterTitle(String chapterTitle) {
        ChapterTitle = chapterTitle;
    }

    public String getChapterFileName() {
        return ChapterFileName;
    }

    public void setChapterFileName(String chapterFileName) {
        ChapterFileName = chapterFileName;
    }

    public float getChapterFileSize() {
        return ChapterFileSize;
    }

    public void setChapterFileSize(float chapterFileSize) {
        ChapterFileSize = chapterFileSize;
    }

    public int getSort() {
        return Sort;
    }

    public void setSort(int sort) {
        Sort = sort;
    }

    public int getDuration() {
        return Duration;
    }

    public void setDuration(int duration) {
        Duration = duration;
    }

    public Boolean getIsSample() {
        return IsSample;
    }

    public void setIsSample(Boolean isSample) {
        IsSample = isSample;
    }

    /**
     * Returns the first chapter whose id matches, or null when none does or the list is empty;
     * streams are used on API 24 and up and the plain loop below that, with the same result.
     */
    public static AudioBooksTableOfContent find(List<AudioBooksTableOfContent> audioBooksTableOfContents, int audioBooksTableOfContentId) {
        AudioBooksTableOfContent result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = audioBooksTableOfContents.stream().filter(audioBooksTableOfContent -> audioBooksTableOfContentId == audioBooksTableOfContent.getAudioBooksTableOfContentsID()).findFirst().orElse(null);
        } else {
            for (AudioBooksTableOfContent audioBooksTableOfContent : audioBooksTableOfContents) {
                if (audioBooksTableOfContentId == audioBooksTableOfContent.getAudioBooksTableOfContentsID()) {
                    result = audioBooksTableOfContent;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An overload taking this type rather than an override of Object.equals, so it is chosen only
     * when the argument's static type is AudioBooksTableOfContent. Title and file name are
     * compared with String.equals and must be non-null on this object.
     */
    public boolean equals(AudioBooksTableOfContent audioBooksTableOfContent) {
        return AudioBooksTableOfContentsID == audioBooksTableOfContent.AudioBooksTableOfContentsID &&
                BookID == audioBooksTableOfContent.BookID &&
                ChapterFileName.equals(audioBooksTableOfContent.ChapterFileName) &&
                ChapterFileSize == audioBooksTableOfContent.ChapterFileSize &&
                ChapterTitle.equals(audioBooksTableOfContent.ChapterTitle) &&
                Duration == audioBooksTableOfContent.Duration &&
                IsSample == audioBooksTableOfContent.IsSample &&
                Sort == audioBooksTableOfContent.Sort;
    }

    /**
     * Order matters: the lists match only when they have the same size and each index holds
     * chapters equal by the overload above. Example: sizes 3 and 4 return false at once, and the
     * same chapters in swapped order also return false.
     */
    public static boolean isAudioBooksTableOfContentListEquals(List<AudioBooksTableOfContent> currentTableOfContents, List<AudioBooksTableOfContent> cachedTableOfContents) {
        if (currentTableOfContents.size() != cachedTableOfContents.size()) {
            return false;
        }
        for (int index = 0; index < currentTableOfContents.size(); index++) {
            if (!currentTableOfContents.get(index).equals(cachedTableOfContents.get(index))) {
                return false;
            }
        }
        return true;
    }
}
