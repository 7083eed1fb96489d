/*
 * Supplies Room's concrete database for the bookmark table. Its open helper creates the schema at
 * version 1, checks an existing table against the expected columns, and forwards create, open and
 * destructive-migration events to registered callbacks. On open, the invalidation tracker is set
 * up so that observers of the bookmark table hear about changes. The bookmark DAO is created once
 * on demand, and clearAllTables empties the table inside a transaction.
 */
package com.veltaren.audiobook.repository;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AudioBookBookmarkDao;
import unnamed.AudioBookBookmarkDao_Impl;

public final class AudioBookBookmarkRoomDatabase_Impl extends AudioBookBookmarkRoomDatabase {
    /**
     * Cached DAO, read without a lock in bookmarkDao. It is volatile so that a DAO published
     * inside the synchronized block is seen fully by other threads.
     */
    public volatile AudioBookBookmarkDao _bookmarkDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 1. The first hash passed after the delegate is the same value that
        // createAllTables writes to room_master_table. Room compares the stored value on open to
        // tell whether the on-disk schema matches this code.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(final SupportSQLiteDatabase _db) {
                // The create statements must match the column list checked in onValidateSchema
                // below, or validation fails on first open.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `audio_book_bookmark_table` (`id` INTEGER NOT NULL, `audio_book_id` INTEGER NOT NULL, `chapter_title` TEXT, `position` INTEGER NOT NULL, `ebook_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE under a fixed id keeps exactly one identity row, so running
                // creation again overwrites the row instead of duplicating it.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b287fc8420c61087dded38c2347044b')");
            }

            @Override
            public void dropAllTables(final SupportSQLiteDatabase _db) {
                // Drops the bookmark table, then tells every registered callback.
                _db.execSQL("DROP TABLE IF EXISTS `audio_book_bookmark_table`");
                final List _callbacks = AudioBookBookmarkRoomDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    final Iterator _iterator = _callbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            public void onCreate(final SupportSQLiteDatabase _db) {
                // Same pattern as above: every registered callback is told.
                final List _callbacks = AudioBookBookmarkRoomDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    final Iterator _iterator = _callbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((RoomDatabase.Callback) _iterator.next()).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(final SupportSQLiteDatabase _db) {
                // The opened database is stored before internalInitInvalidationTracker runs and
                // before callbacks, so code reached from them sees it set.
                AudioBookBookmarkRoomDatabase_Impl.this.mDatabase = _db;
                AudioBookBookmarkRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
                final List _callbacks = AudioBookBookmarkRoomDatabase_Impl.this.mCallbacks;
                if (_callbacks != null) {
                    final Iterator _iterator = _callbacks.iterator();
                    while (_iterator.hasNext()) {
                        ((RoomDatabase.Callback) _iterator.next()).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPostMigrate(final SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPreMigrate(final SupportSQLiteDatabase _db) {
                // Runs before validation in onValidateSchema.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
                // Builds the expected columns. The fourth argument is the column's position in the
                // primary key, so only id (position 1) forms the key. chapter_title is the only
                // column that may hold null.
                final HashMap<String, TableInfo.Column> _columnsAudioBookBookmarkTable = new HashMap<String, TableInfo.Column>(5);
                _columnsAudioBookBookmarkTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsAudioBookBookmarkTable.put("audio_book_id", new TableInfo.Column("audio_book_id", "INTEGER", true, 0, null, 1));
                _columnsAudioBookBookmarkTable.put("chapter_title", new TableInfo.Column("chapter_title", "TEXT", false, 0, null, 1));
                _columnsAudioBookBookmarkTable.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, 1));
                _columnsAudioBookBookmarkTable.put("ebook_id", new TableInfo.Column("ebook_id", "INTEGER", true, 0, null, 1));
                // The expected table has no foreign keys and no indices.
                final HashSet _foreignKeysAudioBookBookmarkTable = new HashSet<>(0);
                final HashSet _indicesAudioBookBookmarkTable = new HashSet<>(0);
                final TableInfo _infoAudioBookBookmarkTable = new TableInfo("audio_book_bookmark_table", _columnsAudioBookBookmarkTable, _foreignKeysAudioBookBookmarkTable, _indicesAudioBookBookmarkTable);
                // Reads the live table's columns, keys and indices from the open database. When
                // they differ from the expected TableInfo, the failed result carries both
                // descriptions, so the open error shows what did not match.
                final TableInfo _existingAudioBookBookmarkTable = TableInfo.read(_db, "audio_book_bookmark_table");
                if (!_infoAudioBookBookmarkTable.equals(_existingAudioBookBookmarkTable)) {
                    return new RoomOpenHelper.ValidationResult(false, "audio_book_bookmark_table(com.veltaren.audiobook.model.AudioBookBookmark).\n"
                            + " Expected:\n" + _infoAudioBookBookmarkTable + "\n"
                            + " Found:\n" + _existingAudioBookBookmarkTable);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "0b287fc8420c61087dded38c2347044b", "046c422d9320bc6df6f84275db7d18c4");
        // The factory from the configuration builds the helper under the configured database name.
        // The RoomOpenHelper is its callback, and it drives create, upgrade and open.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow tables or views, so the tracker watches only the bookmark table, and
        // observed queries on it are re-run after writes to it.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "audio_book_bookmark_table");
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps the DAO to the converter classes its implementation asks for, so Room can check
        // that they were supplied when the database is built.
        _typeConvertersMap.put(AudioBookBookmarkDao.class, AudioBookBookmarkDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    /**
     * No auto-migration specs or auto-migrations exist, so a version change falls to the builder's
     * destructive fallback.
     */
    public Set getRequiredAutoMigrationSpecs() {
        final HashSet _autoMigrationSpecsSet = new HashSet<>();
        return _autoMigrationSpecsSet;
    }

    public List getAutoMigrations(
            final Map autoMigrationSpecsMap) {
        return new ArrayList<>();
    }

    @Override
    public AudioBookBookmarkDao bookmarkDao() {
        // Lock-free fast path once the DAO exists. The second null check under the lock stops two
        // threads from each creating a DAO.
        if (_bookmarkDao != null) {
            return _bookmarkDao;
        } else {
            synchronized(this) {
                if(_bookmarkDao == null) {
                    _bookmarkDao = new AudioBookBookmarkDao_Impl(this);
                }
                return _bookmarkDao;
            }
        }
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, because the delete, checkpoint and VACUUM can
        // block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `audio_book_bookmark_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // This runs even when the delete fails. The full checkpoint copies the write-ahead log
            // back into the main file. VACUUM runs only when no outer transaction is open, since
            // SQLite rejects VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }
}
