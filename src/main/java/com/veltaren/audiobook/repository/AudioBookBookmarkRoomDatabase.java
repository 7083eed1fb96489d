/*
 * Holds one process-wide Room database for audiobook bookmarks, plus a four-thread pool for
 * writing to it off the main thread. getDatabase builds the instance lazily with double-checked
 * locking, so concurrent first callers share one instance.
 */
package com.veltaren.audiobook.repository;

import android.content.Context;

import androidx.room.RoomDatabase;
import androidx.room.Room;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AudioBookBookmarkDao;

public abstract class AudioBookBookmarkRoomDatabase extends RoomDatabase {

    public abstract AudioBookBookmarkDao bookmarkDao();

    public static volatile AudioBookBookmarkRoomDatabase instance;
    public static final ExecutorService databaseWriteExecutor = Executors.newFixedThreadPool(4);

    public static AudioBookBookmarkRoomDatabase getDatabase(Context context) {
        if (instance == null) {
            synchronized (AudioBookBookmarkRoomDatabase.class) {
                if (instance == null) {
                    // Uses the application context so no activity is held. On a version change
                    // with no migration, Room drops and recreates the tables, which discards
                    // stored bookmarks.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AudioBookBookmarkRoomDatabase.class, "audio_book_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }

        return instance;
    }
}
