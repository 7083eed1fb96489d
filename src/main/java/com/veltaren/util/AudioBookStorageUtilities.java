/*
 * Keeps audiobook playback state in SharedPreferences: the last book id, each book's last position
 * as Gson JSON, playback speed, the auto-download and tab settings, and the fixed-layout and
 * per-book sync flags. getLatestBook looks the stored id up through BookDatabaseHelper, and
 * getLatestChapterIndex matches that book's saved position against its table of contents. Each
 * method fetches the store it needs into the shared preferences field first, so that field
 * reflects only the last call. Every write uses apply, which commits asynchronously.
 */
package com.veltaren.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.reflect.TypeToken;
import com.veltaren.data.AudioBookLastListenedPosition;
import com.veltaren.data.BookData;

import java.lang.reflect.Type;

import unnamed.AppConfig;
import unnamed.BookDatabaseHelper;
import unnamed.BookRecord;
import com.google.gson.Gson;

/**
 * Two stores are used: the default preferences hold the fixed-layout flag and the per-book sync
 * flags, while preferencesName holds the latest book, positions, speed, auto-download and tab
 * index. A key read from the wrong store only returns its default.
 */
public class AudioBookStorageUtilities {

    public final String preferencesName = "com.veltaren.LatestAudioBookChapters";

    public final Context context;

    public SharedPreferences preferences;

    /** Whether the older MediaPlayerService saves the position when playback pauses. */
    public static boolean autoSaveBookmark = true;

    public AudioBookStorageUtilities(Context context) {
        this.context = context;
    }

    public boolean canShowFixedLayout() {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean("CanShowAudiobookFixedLayout", false);
    }

    public boolean canSync(int bookId) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Sync is allowed unless a false flag was saved for this book.
        return preferences.getBoolean("AudioBookCanSync_" + bookId, true);
    }

    public BookData getLatestBook() {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // An id of 0 means no latest book; saveLastListenedPosition writes 0 when clearOnSave is
        // set.
        int bookId = preferences.getInt("AudioBook_AudioBookLastListenedBookID", 0);
        if (bookId == 0) return null;
        BookDatabaseHelper bookDatabaseHelper = new BookDatabaseHelper(context);
        BookRecord record = bookDatabaseHelper.getBookById(bookId);
        // An id whose book no longer exists in the database also gives null.
        if (record == null) return null;
        BookData book = record.toBookData(context);
        return book;
    }

    public int getLatestChapterIndex() {
        BookData book = getLatestBook();
        // With no latest book, no saved position, or no matching chapter, the first chapter, index
        // 0, is used.
        if (book == null) return 0;
        AudioBookLastListenedPosition position = getLastListenedPosition(book.EbookId);
        if (position == null) return 0;

        // Linear search by table-of-contents id; for example, if the position's id is 57 and the
        // entry at index 3 has id 57, the result is 3.
        for (int i = 0; i < book.audioBooksTableOfContents.size(); i++) {
            if (book.audioBooksTableOfContents.get(i).getAudioBooksTableOfContentsID() == position.audioBooksTableOfContentsId)
                return i;
        }
        return 0;
    }

    public boolean isAutoDownload() {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Auto-download counts as on until it is explicitly saved as false.
        return preferences.getBoolean("AudioBookAutoDownload", true);
    }

    public int getDetailTabIndex() {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Tab index 1 is used until a tab index is saved.
        return preferences.getInt("AudioBookDetailTabIndex", 1);
    }

    public AudioBookLastListenedPosition getLastListenedPosition(int bookId) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        Gson gson = new Gson();

        // When nothing is saved for this book this is null, and Gson.fromJson returns null for a
        // null string, so the method returns null.
        String storedJson = preferences.getString("AudioBook_AudioBookLastListenedPosition_" + bookId, null);
        // Stored JSON with short keys is mapped to the full field names
        if (storedJson != null && storedJson.contains("\"a\"")) {
            // A plain text replace over the whole string, for example {"a":5,"b":12,"c":3000}
            // becomes
            // {"book_id":5,"audiobooks_table_of_contents_id":12,"audiobook_last_listened_position":3000}.
            storedJson = storedJson.replace("\"a\"", "\"book_id\"").replace("\"b\"", "\"audiobooks_table_of_contents_id\"").replace("\"c\"", "\"audiobook_last_listened_position\"");
        }
        // The anonymous TypeToken subclass keeps the generic type at runtime for Gson.
        Type type = new TypeToken<AudioBookLastListenedPosition>() {
        }.getType();
        return gson.fromJson(storedJson, type);
    }

    public float getPlaybackSpeed() {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A speed of 1.0 is used when no speed has been saved.
        return preferences.getFloat("AudioBookPlaybackSpeed", 1.0f);
    }

    public void setLatestBookId(int bookId) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("AudioBook_AudioBookLastListenedBookID", bookId);
        editor.apply();
    }

    public void setFixedLayout(boolean canFixedLayout) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("CanShowAudiobookFixedLayout", canFixedLayout).apply();
    }

    public void setCanSync(int bookId, boolean canSync) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean("AudioBookCanSync_" + bookId, canSync).apply();
    }

    public void setDetailTabIndex(int detailTabIndex) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("AudioBookDetailTabIndex", detailTabIndex);
        editor.apply();
    }

    public void saveLastListenedPosition(AudioBookLastListenedPosition position) {
        // With clearOnSave set, the position is not stored and the latest book id is reset, so
        // getLatestBook returns null afterwards.
        if (AppConfig.clearOnSave) {
            setLatestBookId(0);
            return;
        }

        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        String json = new Gson().toJson(position);


        // The position and the latest book id are written through one editor, so a single apply
        // commits both together.
        editor.putString("AudioBook_AudioBookLastListenedPosition_" + position.bookId, json);
        editor.putInt("AudioBook_AudioBookLastListenedBookID", position.bookId);
        editor.apply();
    }

    public void setPlaybackSpeed(float speed) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putFloat("AudioBookPlaybackSpeed", speed);
        editor.apply();
    }

    public void setAutoDownload(boolean autoDownload) {
        preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("AudioBookAutoDownload", autoDownload);
        editor.apply();
    }
}
