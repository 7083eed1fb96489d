/*
 * Runs the bookmark table's SQL on one RoomDatabase. The constructor prepares an insert adapter, a
 * delete-by-id adapter and a shared delete-by-book statement. insert, delete and deleteByBookId
 * each run inside their own transaction, which commits only if the statement returns without
 * throwing. getBookmarks instead returns LiveData whose query reruns, while observed, whenever
 * Room's invalidation tracker reports a change to the table.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.veltaren.audiobook.model.AudioBookBookmark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Written by hand in Room's generated style. Columns: id, audio_book_id (the chapter's
 * table-of-contents id), chapter_title, position (ms), ebook_id.
 */
public final class AudioBookBookmarkDao_Impl implements AudioBookBookmarkDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<AudioBookBookmark> __insertionAdapterOfAudioBookBookmark;
    private final EntityDeletionOrUpdateAdapter<AudioBookBookmark> __deletionAdapterOfAudioBookBookmark;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByBookId;

    public AudioBookBookmarkDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAudioBookBookmark = new EntityInsertionAdapter<AudioBookBookmark>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes a bookmark whose id is already in the table overwrite that row
                // instead of failing.
                return "INSERT OR REPLACE INTO `audio_book_bookmark_table` (`id`,`audio_book_id`,`chapter_title`,`position`,`ebook_id`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioBookBookmark value) {
                // Parameters bind in the column order of the query above; chapter_title is the
                // only one bound as possibly null.
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getAudioBooksTableOfContentsID());
                if (value.getChapterTitle() == null) {
                    // bindString does not accept null, so a missing title is stored as SQL NULL.
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getChapterTitle());
                }
                stmt.bindLong(4, value.getPosition());
                stmt.bindLong(5, value.getEbookId());
            }
        };
        this.__deletionAdapterOfAudioBookBookmark = new EntityDeletionOrUpdateAdapter<AudioBookBookmark>(__db) {
            @Override
            public String createQuery() {
                // Only the id is bound, so the other fields of the passed bookmark play no part in
                // which row is deleted.
                return "DELETE FROM `audio_book_bookmark_table` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AudioBookBookmark value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__preparedStmtOfDeleteByBookId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM audio_book_bookmark_table WHERE ebook_id = ?";
            }
        };
    }

    @Override
    public void insert(final AudioBookBookmark bookmark) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfAudioBookBookmark.insert(bookmark);
            // Without this call, endTransaction in finally rolls the insert back; an exception
            // from insert skips this line and does exactly that.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final AudioBookBookmark bookmark) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __deletionAdapterOfAudioBookBookmark.handle(bookmark);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByBookId(final int ebookId) {
        __db.assertNotSuspendingTransaction();
        // The shared statement is compiled once and reused; release in finally hands it back even
        // when the delete throws, after the transaction has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBookId.acquire();
        _stmt.bindLong(1, ebookId);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByBookId.release(_stmt);
        }
    }

    @Override
    public LiveData<List<AudioBookBookmark>> getBookmarks(final int ebookId) {
        // The 1 is the number of bind arguments. Rows come ordered by audio_book_id, then by
        // position: for example, (7, 90000), (3, 5000), (7, 1000) return as (3, 5000), (7, 1000),
        // (7, 90000).
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM audio_book_bookmark_table WHERE ebook_id = ? ORDER BY audio_book_id, position", 1);
        _statement.bindLong(1, ebookId);
        // Room reruns call whenever the named table is invalidated; false means the query is not
        // wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"audio_book_bookmark_table"}, false, new Callable<List<AudioBookBookmark>>() {
            @Override
            public List<AudioBookBookmark> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indices are looked up by name, so the column order that SELECT * returns
                    // doesn't matter; a missing column throws.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_book_id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_title");
                    final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
                    final int _cursorIndexOfEbookId = CursorUtil.getColumnIndexOrThrow(_cursor, "ebook_id");
                    final List<AudioBookBookmark> _result = new ArrayList<AudioBookBookmark>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Arguments go in the order id, ebook_id, audio_book_id, chapter_title,
                        // position, which differs from the table's column order.
                        _result.add(new AudioBookBookmark(_cursor.getInt(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfEbookId),
                                _cursor.getInt(_cursorIndexOfChapter), _cursor.isNull(_cursorIndexOfTitle) ? null : _cursor.getString(_cursorIndexOfTitle),
                                _cursor.getInt(_cursorIndexOfPosition)));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The one pooled query serves every rerun of call, so it is handed back only once
                // this callable is collected.
                _statement.release();
            }
        });
    }

    public static List<Class<?>> getRequiredConverters() {
        // The entity needs no type converters.
        return Collections.emptyList();
    }
}
