/*
 * Stores a user's books, audio book chapters, library collections and highlights in a local SQLite
 * database and offers insert, update, delete and query calls over the four tables. Most public
 * calls take their own reference to the shared database from the overridden getters and close it
 * when done, so calls can nest, as deleteBook does with deleteHighlightsForBook. Server JSON
 * enters through saveBookWithChapters, insertBooksFromJson and syncBooks, which parse each node
 * into BookRecord and AudioBooksTableOfContent values before writing rows. syncBooks compares the
 * remote list with local rows and inserts, updates or deletes to match. Book and highlight lookups
 * all pass their own where clause to queryBooksRaw or queryHighlights, and highlight rows carry a
 * status, where 1 hides a row from those lookups, and an isws flag, where 0 selects it for
 * getRecentUnsyncedHighlights.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.veltaren.data.AudioBooksTableOfContent;

import java.util.ArrayList;
import java.util.List;

/**
 * onCreate builds all four tables for a fresh database file, while onUpgrade only adds the
 * Highlights table for databases older than version 61.
 */
public class BookDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag used for every insert result and delete count message written by this helper.
     */
    private final static String TAG = "NewDbHelper";

    public BookDatabaseHelper(Context context) {
        // Opens veltaren.sqlite at schema version 61; SQLiteOpenHelper calls onCreate when the
        // file is new and onUpgrade when the stored version is lower than 61.
        super(context, "veltaren.sqlite", null, 61);
    }

    // Each call below closes the database when it is done. The reference taken here is the one it
    // closes, so a call running on another thread keeps its connection open.
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database = super.getWritableDatabase();
        database.acquireReference();
        return database;
    }

    /**
     * Takes an extra reference just like getWritableDatabase, so readers such as queryBooksRaw can
     * close what they opened without shutting a connection another caller still uses.
     */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase database = super.getReadableDatabase();
        database.acquireReference();
        return database;
    }

    /**
     * Returns the smallest lrd in Books by asking queryBooksRaw for one row in ascending order; an
     * empty table yields 0.
     */
    public int getEarliestLastReadValue() {
        List<BookRecord> books = queryBooksRaw(null, null, "lrd ASC", "1");
        if (books.size() > 0)
            return books.get(0).getLastReadDate();
        else
            return 0;
    }

    /**
     * Mirror of getEarliestLastReadValue with descending order, so it returns the largest lrd, or
     * 0 when Books holds no rows.
     */
    public int getLatestLastReadValue() {
        List<BookRecord> books = queryBooksRaw(null, null, "lrd DESC", "1");
        if (books.size() > 0)
            return books.get(0).getLastReadDate();
        else
            return 0;
    }

    /**
     * bi is the primary key, so at most one row matches and the ordering has no effect; the result
     * is that row or null.
     */
    public BookRecord getBookById(int id) {
        List<BookRecord> books = queryBooksRaw("bi = ?",
                new String[]{String.valueOf(id)}, "lrd DESC", null);
        if (books.size() > 0)
            return books.get(0);
        else
            return null;
    }

    /**
     * Passes filterValue 0, so mode 2 here returns every book with no lrd bound; queryBooksByMode
     * describes the other modes.
     */
    public List<BookRecord> getBooksByFilter(int filter, String query) {
        return queryBooksByMode(filter, query, 0);
    }

    /**
     * Replaces one book from a server node: the book row and its 'ab' chapters are rewritten in
     * one transaction, and the book's lrd is saved in the preferences under
     * AppConfig.LAST_READ_DATE_KEY. The node must hold an 'ab' array, since book.get of that key
     * is used without a null check.
     */
    public void saveBookWithChapters(JsonObject book, String userEmail, String userProfileId,
                                     SharedPreferences pref) {
        BookRecord item = BookRecord.parseFromServer(book, userEmail, userProfileId);
        // Deleting first removes the old Books row, its chapters and its highlights. A plain
        // insert would fail on the unique 'bi' while the old row exists. The deletes run inside
        // the transaction below, so a failed insert rolls them back as well.
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            database.beginTransaction();
            String[] bookIdArgs = new String[]{String.valueOf(item.getBookId())};
            database.delete("Books", "bi = ?", bookIdArgs);
            database.delete("AudioBooksTableOfContents", "bi = ?", bookIdArgs);
            database.delete("Highlights", "bi = ? ", bookIdArgs);

            long rowId = database.insert(
                    "Books", null,
                    item.toContentValues());
            // A -1 from insert is only logged and does not stop the chapters from being inserted
            // or the transaction from committing.
            if (rowId == -1)
                Log.i(TAG, "Book insertion failed. (item : " + item.toString() + ")");
            else
                Log.i(TAG, "Book inserted with id : " + rowId);

            // An empty 'ab' array skips the loop, so the book ends with no chapters because the
            // old ones were deleted above.
            JsonArray chapters = book.get("ab").getAsJsonArray();
            if (chapters.size() > 0) {
                for (int i = 0; i < chapters.size(); i++) {
                    JsonObject chapterNode = chapters.get(i).getAsJsonObject();
                    AudioBooksTableOfContent chapter =
                            AudioBooksTableOfContent.getFromJson(chapterNode, item.getBookId());
                    rowId = database.insert(
                            "AudioBooksTableOfContents", null,
                            chapter.getContentValuesForDb());
                    if (rowId == -1)
                        Log.i(TAG, "AudioBooksTableOfContent insertion failed. (item : "
                                + chapter.toString() + ")");
                    else
                        Log.i(TAG, "AudioBooksTableOfContent inserted with id : " + rowId);
                }
            }
            // apply() writes the preference apart from the database transaction, so a rollback of
            // the rows does not undo it.
            pref.edit().putString(AppConfig.LAST_READ_DATE_KEY,
                    String.valueOf(item.getLastReadDate())).apply();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Rethrows unchanged; the finally block still ends the transaction, which then rolls
            // back because it was never marked successful.
            throw e;
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran; close then releases the
            // reference taken by getWritableDatabase.
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Inserts (or replaces) books and their audio book chapters from the given json array.
     **/
    public void insertBooksFromJson(JsonArray list, String userEmail, String userProfileId) {
        SQLiteDatabase database = this.getWritableDatabase();
        SQLiteStatement statement = null;
        SQLiteStatement chapterStatement = null;
        try {
            database.beginTransaction();
            // INSERT OR REPLACE lets a book whose 'bi' already exists overwrite the old row. The
            // chapter insert is a plain INSERT, so a duplicate 'abtocbid' throws. The catch then
            // skips setTransactionSuccessful, every book in this call is rolled back, and the
            // error is passed on to the caller.
            String sql = insertBookSql();
            statement = database.compileStatement(sql);
            // One chapter statement serves every book that has chapters.
            String chapterSql = insertAudioBookChapterSql();
            chapterStatement = database.compileStatement(chapterSql);

            // Each node is parsed once and bound by position; indexes 1 to 21 follow the column
            // order in insertBookSql, so adding a column means changing both places.
            for (int i = 0; i < list.size(); i++) {
                JsonObject node = list.get(i).getAsJsonObject();
                BookRecord item = BookRecord.parseFromServer(node, userEmail, userProfileId);
                // Resets the values left from the previous book before all 21 are bound again.
                statement.clearBindings();
                statement.bindLong(1, item.getBookType());
                statement.bindLong(2, item.getBookId());
                // bindString throws IllegalArgumentException on null, so every string field parsed
                // from the server must be non-null or the whole batch is rolled back.
                statement.bindString(3, item.getBookTitle());
                statement.bindString(4, item.getAuthorName());
                statement.bindString(5, item.getFileUrlRaw());
                statement.bindString(6, item.getFileNameRaw());
                statement.bindString(7, item.getDownloadKey());
                statement.bindString(8, item.getLanguage());
                statement.bindLong(9, item.getTotalPage());
                statement.bindString(10, item.getImageUrl());
                statement.bindString(11, item.getImageSquareUrl());
                statement.bindLong(12, item.getTotalComments());
                statement.bindString(13, item.getSampleInfo());
                // Booleans are stored as 1 or 0 in the INTEGER columns ir and ig.
                statement.bindLong(14, item.isRead() ? 1 : 0);
                statement.bindLong(15, item.isVisible() ? 1 : 0);
                statement.bindLong(16, item.getCollectionId());
                statement.bindLong(17, item.getLastReadDate());
                statement.bindLong(18, item.getLastReadEnd());
                statement.bindString(19, item.getLastReadHash());
                statement.bindLong(20, item.getCommentCount());
                statement.bindLong(21, item.getSaleType());

                statement.execute();

                // getAsJsonArray returns null for a missing 'ab' member, so each node is expected
                // to carry the array, even when it is empty.
                JsonArray chapters = node.getAsJsonArray("ab");
                if (chapters.size() > 0) {
                    for (int j = 0; j < chapters.size(); j++) {
                        JsonObject chapterNode = chapters.get(j).getAsJsonObject();
                        AudioBooksTableOfContent chapter =
                                AudioBooksTableOfContent.getFromJson(chapterNode, item.getBookId());

                        chapterStatement.clearBindings();
                        // Chapter binds follow the column order of insertAudioBookChapterSql; the
                        // file size goes to the REAL column abtoccfs through bindDouble.
                        chapterStatement.bindLong(1, chapter.getAudioBooksTableOfContentsID());
                        chapterStatement.bindLong(2, chapter.getBookID());
                        chapterStatement.bindString(3, chapter.getChapterTitle());
                        chapterStatement.bindString(4, chapter.getChapterFileName());
                        chapterStatement.bindDouble(5, chapter.getChapterFileSize());
                        chapterStatement.bindLong(6, chapter.getSort());
                        chapterStatement.bindLong(7, chapter.getDuration());
                        chapterStatement.bindLong(8, chapter.getIsSample() ? 1 : 0);

                        chapterStatement.execute();
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            // Each close is guarded because compileStatement may have thrown before both
            // statements existed; both are closed before the transaction ends.
            if (statement != null)
                statement.close();
            if (chapterStatement != null)
                chapterStatement.close();
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * insert returns -1 instead of throwing when the bi already exists, and the result is not
     * read, so an existing row is left unchanged; syncBooks calls this only for ids it did not
     * find locally.
     */
    public void insertBook(BookRecord item) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            database.beginTransaction();
            database.insert(
                    "Books", null,
                    item.toContentValues());
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Overwrites the columns from toContentValues on the row whose bi matches; when no row matches
     * nothing is written and no row is added.
     */
    public void updateBook(BookRecord item) {
        SQLiteDatabase database = this.getWritableDatabase();
        String whereClause = "bi = ?";
        database.update("Books", item.toContentValues(),
                whereClause, new String[]{String.valueOf(item.getBookId())});
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * isRead goes straight into ir, the column that queryBooksByMode modes 0 and 1 select on.
     */
    public void setBookIsRead(int bookId, int isRead) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ir", isRead);
        String whereClause = "bi = ?";
        database.update("Books", values,
                whereClause, new String[]{String.valueOf(bookId)});
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Stores lastReadDate + 1 as the book's lrd, clears ir and returns the stored value. Example:
     * lastReadDate 1000 writes lrd 1001 and returns 1001, which puts the book first under the lrd
     * DESC order if 1000 was the highest value before.
     */
    public int bumpLastReadDate(int bookId, int lastReadDate) {
        int lastRead = lastReadDate + 1;
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lrd", lastRead);
        values.put("ir", 0);
        String whereClause = "bi = ?";
        database.update("Books", values,
                whereClause, new String[]{String.valueOf(bookId)});
        if (database.isOpen()) {
            database.close();
        }
        return lastRead;
    }

    /**
     * mlci links a book to MyLibraryCollections.mlcid; 0 is the value deleteMyLibraryCollection
     * writes for books left without a collection.
     */
    public void setBookCollectionId(int bookId, int collectionId) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("mlci", collectionId);
        String whereClause = "bi = ?";
        database.update("Books", values,
                whereClause, new String[]{String.valueOf(bookId)});
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Removes the book row, its chapters and its highlights as three separate statements with no
     * shared transaction, so each delete commits on its own.
     */
    public void deleteBook(int id) {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete(
                "Books",
                "bi = ?",
                new String[]{String.valueOf(id)});
        Log.i(TAG, result + " books deleted.");
        result = database.delete(
                "AudioBooksTableOfContents",
                "bi = ?",
                new String[]{String.valueOf(id)});
        Log.i(TAG, result + " AudioBooksTableOfContents deleted.");
        // deleteHighlightsForBook takes and releases its own reference, so database stays open for
        // the close below.
        deleteHighlightsForBook(id);
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Deletes every Books row only; chapters, highlights and collections stay, which is why
     * clearAllTables also calls the other clear methods.
     */
    public void clearBooks() {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete("Books", null, null);
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * A second row with the same mlcid makes insert return -1, which is logged, and the
     * transaction still commits with the table unchanged.
     */
    public void insertMyLibraryCollection(MyLibraryCollection item) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            database.beginTransaction();
            long rowId = database.insert(
                    "MyLibraryCollections", null, item.toContentValues());
            if (rowId == -1)
                Log.i(TAG, "MyLibraryCollection insertion failed. (item : " + item.toString() + ")");
            else
                Log.i(TAG, "MyLibraryCollection inserted with id : " + rowId);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Removes the collection, then moves its books to mlci 0. Example: deleting collection 7 sets
     * mlci from 7 to 0 on each of its books. Books with mlci 0 can't be listed through
     * queryBooksByMode, because mode 0 selects on ir instead.
     */
    public void deleteMyLibraryCollection(int id) {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete(
                "MyLibraryCollections",
                "mlcid = ?",
                new String[]{String.valueOf(id)});
        Log.i(TAG, result + " MyLibraryCollection deleted.");

        ContentValues values = new ContentValues();
        values.put("mlci", 0);
        String whereClause = "mlci = ?";
        result = database.update("Books", values, whereClause,
                new String[] {String.valueOf(id)});
        Log.i(TAG, result + " Book updated.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Only the collection rows go; books keep whatever mlci values they had.
     */
    public void clearMyLibraryCollections() {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete("MyLibraryCollections", null, null);
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * mlcid is the primary key, so at most one row matches; the result is that row or null.
     */
    public MyLibraryCollection getMyLibraryCollectionById(int id) {
        MyLibraryCollection item = null;
        SQLiteDatabase database = this.getReadableDatabase();
        String whereClause = "mlcid = ? ";
        Cursor cursor = database.query("MyLibraryCollections", MyLibraryCollection.COLUMNS,
                whereClause, new String[]{String.valueOf(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            item = MyLibraryCollection.fromCursor(cursor);
        }
        cursor.close();
        if (database.isOpen())
            database.close();
        return item;
    }

    /**
     * Returns every collection ordered by mlcid, or an empty list when the table is empty.
     */
    public List<MyLibraryCollection> getAllMyLibraryCollections() {
        List<MyLibraryCollection> list = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();

        Cursor cursor = database.query("MyLibraryCollections", MyLibraryCollection.COLUMNS,
                null, null,
                null, null, "mlcid ASC");
        if (cursor.moveToFirst()) {
            do {
                MyLibraryCollection item = MyLibraryCollection.fromCursor(cursor);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (database.isOpen())
            database.close();
        return list;
    }

    /**
     * All rows go in one transaction; a duplicate mlcid makes that insert return -1, which is
     * logged while the other rows still commit.
     */
    public void insertMyLibraryCollections(JsonArray list) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            database.beginTransaction();
            for (int i = 0; i < list.size(); i++) {
                JsonObject node = list.get(i).getAsJsonObject();
                MyLibraryCollection item = MyLibraryCollection.fromJson(node);

                long rowId = database.insert("MyLibraryCollections",
                        null, item.toContentValues());
                if (rowId == -1)
                    Log.i(TAG, "MyLibraryCollection insertion failed. (item : " + item.toString() + ")");
                else
                    Log.i(TAG, "MyLibraryCollection inserted with id : " + rowId);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Only the ct column changes. update returns the number of rows changed, so rowId here is a
     * count, 0 when no collection has this id.
     */
    public void renameMyLibraryCollection(int id, String name) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            database.beginTransaction();
            ContentValues dbc = new ContentValues();
            dbc.put("ct", name);
            long rowId = database.update(
                    "MyLibraryCollections", dbc,
                    "mlcid= ? ",
                    new String[]{String.valueOf(id)});

            if (rowId == -1)
                Log.i(TAG, "MyLibraryCollection update failed. (item : " + rowId + ")");
            else
                Log.i(TAG, "MyLibraryCollection update with id : " + rowId);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * A bookId of 0 drops the where clause and returns the chapters of every book, which syncBooks
     * uses to load all chapters once; rows are ordered by abtocs.
     */
    public List<AudioBooksTableOfContent> getAudioBookChapters(int bookId) {
        SQLiteDatabase database = this.getReadableDatabase();
        List<AudioBooksTableOfContent> chapters = new ArrayList<>();
        String where = bookId != 0 ? "bi = ?" : null;
        Cursor cursor =
                database.query(
                        "AudioBooksTableOfContents", AudioBooksTableOfContent.allColumns,
                        where, bookId != 0 ? new String[]{String.valueOf(bookId)} : null, null,
                        null, "abtocs ASC", null);
        if (cursor.moveToFirst()) {
            do {
                AudioBooksTableOfContent item =
                        AudioBooksTableOfContent.cursorToAudioBooksTableOfContent(cursor);
                chapters.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (database.isOpen())
            database.close();
        return chapters;
    }

    /**
     * The statement is a plain INSERT, so a duplicate abtocbid throws; the catch keeps the error
     * from the caller, and the missing setTransactionSuccessful rolls back every chapter of this
     * call.
     */
    public void insertAudioBookChapters(JsonArray list, int bookId) {
        SQLiteDatabase database = this.getWritableDatabase();
        SQLiteStatement chapterStatement = null;
        try {
            database.beginTransaction();
            String chapterSql = insertAudioBookChapterSql();
            chapterStatement = database.compileStatement(chapterSql);
            for (int j = 0; j < list.size(); j++) {
                JsonObject chapterNode = list.get(j).getAsJsonObject();
                AudioBooksTableOfContent chapter =
                        AudioBooksTableOfContent.getFromJson(chapterNode, bookId);

                chapterStatement.clearBindings();
                chapterStatement.bindLong(1, chapter.getAudioBooksTableOfContentsID());
                chapterStatement.bindLong(2, chapter.getBookID());
                chapterStatement.bindString(3, chapter.getChapterTitle());
                chapterStatement.bindString(4, chapter.getChapterFileName());
                chapterStatement.bindDouble(5, chapter.getChapterFileSize());
                chapterStatement.bindLong(6, chapter.getSort());
                chapterStatement.bindLong(7, chapter.getDuration());
                chapterStatement.bindLong(8, chapter.getIsSample() ? 1 : 0);

                chapterStatement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            if (chapterStatement != null)
                chapterStatement.close();
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Same insert loop as insertAudioBookChapters but for chapters that are already parsed, with
     * the same all-or-nothing rollback on a duplicate abtocbid.
     */
    public void insertAudioBookChapterList(List<AudioBooksTableOfContent> list, int bookId) {
        SQLiteDatabase database = this.getWritableDatabase();
        SQLiteStatement chapterStatement = null;
        try {
            database.beginTransaction();
            String chapterSql = insertAudioBookChapterSql();
            chapterStatement = database.compileStatement(chapterSql);
            for (int j = 0; j < list.size(); j++) {
                AudioBooksTableOfContent chapter = list.get(j);
                chapterStatement.clearBindings();
                chapterStatement.bindLong(1, chapter.getAudioBooksTableOfContentsID());
                chapterStatement.bindLong(2, chapter.getBookID());
                chapterStatement.bindString(3, chapter.getChapterTitle());
                chapterStatement.bindString(4, chapter.getChapterFileName());
                chapterStatement.bindDouble(5, chapter.getChapterFileSize());
                chapterStatement.bindLong(6, chapter.getSort());
                chapterStatement.bindLong(7, chapter.getDuration());
                chapterStatement.bindLong(8, chapter.getIsSample() ? 1 : 0);

                chapterStatement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            if (chapterStatement != null)
                chapterStatement.close();
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Empties the chapters table for all books at once.
     */
    public void clearAudioBookChapters() {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete("AudioBooksTableOfContents", null, null);
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * syncBooks calls this right before insertAudioBookChapterList, so the replacement chapters do
     * not collide with the old abtocbid values.
     */
    public void deleteAudioBookChapters(int bookId) {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete(
                "AudioBooksTableOfContents",
                "bi = ?",
                new String[]{String.valueOf(bookId)});
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Single insert in its own transaction; the early return for a non-numeric extra id happens
     * before beginTransaction is reached.
     */
    public void insertHighlight(HighlightEntry item) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            // Only highlights with a numeric extra id are stored
            if (!TextUtils.isDigitsOnly(item.getExtraId()))
                return;
            database.beginTransaction();
            long rowId = database.insert("Highlights", null, item.toContentValues());
            if (rowId == -1)
                Log.i(TAG, "Highlight insertion failed. (item : " + item.toString() + ")");
            else
                Log.i(TAG, "Highlight inserted with id : " + rowId);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            // Guards the early-return path, where no transaction was begun and endTransaction
            // would throw IllegalStateException.
            if (database.inTransaction())
                database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /**
     * Bulk highlight insert in one transaction; items with an empty hash file name are skipped.
     */
    public void insertHighlights(List<HighlightEntry> list) {
        SQLiteDatabase database = this.getWritableDatabase();
        SQLiteStatement statement = null;
        try {
            database.beginTransaction();
            String sql = insertHighlightSql();
            statement = database.compileStatement(sql);

            for (int i = 0; i < list.size(); i++) {
                HighlightEntry item = list.get(i);
                if (item.getHashFileName().equals(""))
                    continue;
                statement.clearBindings();
                // The id column gets the list position plus one, so ids restart at 1 on each call
                // and a skipped item leaves a gap. Example: a list of three whose second item has
                // an empty hfn stores ids 1 and 3.
                statement.bindLong(1, i + 1);
                statement.bindLong(2, item.getStart());
                statement.bindLong(3, item.getEnd());
                statement.bindLong(4, item.getStyle());
                statement.bindString(5, item.getText());
                statement.bindString(6, item.getNote());
                statement.bindLong(7, item.getDateAdded());
                statement.bindString(8, item.getExtraId());
                statement.bindString(9, item.getHashFileName());
                statement.bindLong(10, item.getBookIndex());
                // Every row from this call gets isws 1 and status 2, so none of them is returned
                // by getRecentUnsyncedHighlights, which selects isws 0.
                statement.bindLong(11, 1);
                statement.bindLong(12, 2);

                statement.execute();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String err = e.getMessage();
        } finally {
            if (statement != null)
                statement.close();
            database.endTransaction();
            if (database.isOpen()) {
                database.close();
            }
        }
    }

    /** Sets the sync state of the highlight at the given position. **/
    public void updateHighlightSyncState(int start, int end, String hashFileName, int bookId,
                                         int newSyncState) {
        // Matches on position, file and book rather than id, so every row that shares those four
        // values gets the new isws.
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isws", newSyncState);
        String whereClause = "start = ? and end = ? and hfn = ? and bi = ? ";

        database.update("Highlights", values , whereClause,
                new String[]{String.valueOf(start), String.valueOf(end), hashFileName,
                        String.valueOf(bookId)});
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Only rows already at status 1 are removed; a highlight with any other status at the same
     * position stays.
     */
    public void deleteHighlight(int start, int end, String hashFileName, int bookId) {
        SQLiteDatabase database = this.getWritableDatabase();
        String whereClause = "start = ? and end = ? and hfn = ? and bi = ? and status = ? ";
        int result = database.delete("Highlights",
                whereClause,
                new String[]{String.valueOf(start), String.valueOf(end), hashFileName,
                        String.valueOf(bookId), String.valueOf(1)
                });
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Sets the note and marks the row with status 3 and isws 0, which brings it back into the
     * getRecentUnsyncedHighlights result.
     */
    public void updateHighlightNote(int highlightId, String noteTxt, int bookId,
                                    String hashFileName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("note", noteTxt);
        values.put("isws", 0);
        values.put("status", 3);

        String whereClause = "id = ? and bi = ? and hfn = ?";

        database.update("Highlights", values,
            whereClause, new String[]{String.valueOf(highlightId), String.valueOf(bookId),
                hashFileName});
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Writing isws 0 with the new status queues the row for the next getRecentUnsyncedHighlights
     * read; a status of 1 hides it from the status != 1 lookups.
     */
    public void updateHighlightStatus(int highlightId, int status, int bookId,
                                      String hashFileName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("isws", 0);

        String whereClause = "id = ? and bi = ? and hfn = ?";

        database.update("Highlights", values,
                whereClause, new String[]{String.valueOf(highlightId), String.valueOf(bookId),
                        hashFileName});
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Deletes by id whatever the status is, unlike deleteHighlight, which needs status 1.
     */
    public void deleteHighlightById(int id, String hashFileName, int bookId) {
        SQLiteDatabase database = this.getWritableDatabase();
        String whereClause = "id = ? and hfn = ? and bi = ? ";
        int result = database.delete("Highlights",
                whereClause,
               new String[]{String.valueOf(id), hashFileName,
                       String.valueOf(bookId)
               });
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * At most 30 rows with isws 0, ordered by hfn then start through queryHighlights; the limit is
     * a string because SQLiteDatabase.query takes it that way.
     */
    public List<HighlightEntry> getRecentUnsyncedHighlights() {
        String selection = "isws = ? ";
        String[] params = new String[]{"0"};
        return queryHighlights(selection, params, "30");
    }

    /**
     * Sets status 1 and isws 0 on each highlight of the book and file whose id is not in
     * whereIdIn, hiding it from the status != 1 lookups.
     */
    public void markHighlightsDeletedExcept(String whereIdIn, int bookId,
                                            String hashFileName) {
        SQLiteDatabase database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("isws", 0);
        List<String> args = new ArrayList<>();
        StringBuilder placeholders = new StringBuilder();
        // whereIdIn is a comma list whose entries may be wrapped in single quotes; each entry is
        // trimmed, unwrapped and bound as its own parameter. Example: entries '12' and 15 give the
        // placeholders ?,? with args 12 and 15, and an empty entry from a trailing comma is
        // skipped.
        if (whereIdIn != null) {
            for (String part : whereIdIn.split(",")) {
                String id = part.trim();
                // The length check keeps a lone quote, which both starts and ends with a quote,
                // from reaching substring(1, 0).
                if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'"))
                    id = id.substring(1, id.length() - 1);
                if (id.isEmpty())
                    continue;
                if (placeholders.length() > 0)
                    placeholders.append(",");
                placeholders.append("?");
                args.add(id);
            }
        }
        // bookId and hashFileName are added after the id args because their placeholders come
        // after the IN list in whereClause.
        args.add(String.valueOf(bookId));
        args.add(hashFileName);
        // With null or no usable ids the list is empty, and SQLite treats NOT IN () as true, so
        // every highlight of that book and file is marked.
        String whereClause = "id NOT IN (" + placeholders + ") and bi = ? and hfn = ?";
        database.update("Highlights",
                values, whereClause,
                args.toArray(new String[0]));
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Returns every highlight of the book that is not at status 1, across all hash file names.
     */
    public List<HighlightEntry> getHighlightsForBook(int bookId) {
        String where = "status != ? and bi = ? ";
        return queryHighlights(where,
                new String[]{
                String.valueOf(1), String.valueOf(bookId)}, null);
    }

    public List<HighlightEntry> getHighlightsForBookAndFile(int bookId, String hashFileName) {
        String selection = "status != ? and bi = ? and hfn = ? ";
        String[] params = new String[]{String.valueOf(1),
                String.valueOf(bookId), hashFileName};
        return queryHighlights(selection, params, null);
    }

    /**
     * highlightId is bound as text against the INTEGER id column; SQLite applies the column's
     * numeric affinity to the text, so a value such as 42 still matches.
     */
    public List<HighlightEntry> queryHighlightsByKey(int bookId, String hashFileName,
                                                     String highlightId) {
        String selection = "status != ? and bi = ? and hfn = ? and id = ? ";
        String[] params = new String[]{String.valueOf(1),
                String.valueOf(bookId), hashFileName, highlightId};
        return queryHighlights(selection, params, null);
    }

    /**
     * Returns the first match of queryHighlightsByKey, or null when nothing matches.
     */
    public HighlightEntry getHighlightByKey(int bookId,
                                            String hashFileName, String highlightId) {
        List<HighlightEntry> list = queryHighlightsByKey(bookId, hashFileName, highlightId);
        if (list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    /**
     * Shared highlight reader: the caller's where, params and limit are applied, the order is
     * always hfn then start, and an empty result gives an empty list.
     */
    public List<HighlightEntry> queryHighlights(String where, String[] params,
                                                String limit) {
        SQLiteDatabase database = this.getReadableDatabase();
        List<HighlightEntry> list = new ArrayList<>();
        String orderBy = "hfn ASC, start ASC";

        Cursor cursor = database.query(
                "Highlights",
                HighlightEntry.COLUMNS,
                where, params, null, null, orderBy, limit);
        if (cursor.moveToFirst()) {
            do {
                HighlightEntry item = HighlightEntry.fromCursor(cursor);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (database.isOpen()) {
            database.close();
        }
        return list;
    }

    /**
     * Modes 0 and 1 filter by the 'ir' flag, 2 lists books read before filterValue,
     * -2 searches title and author, any other value is a collection id.
     **/
    public List<BookRecord> queryBooksByMode(int mode, String query,
                                              int filterValue) {
        String whereClause;
        String[] params;
        String limit = null;
        switch (mode) {
            case 0 :
                // Mode 0 lists books with ir 0, newest lrd first, capped at 24 rows.
                whereClause = "ir = ? ";
                params = new String[]{"0"};
                limit = "24";
                break;
            case 1 :
                // Mode 1 lists books with ir 1, with no cap.
                whereClause = "ir = ? ";
                params = new String[]{"1"};
                break;
            case 2 :
                // Mode 2 with a positive filterValue keeps books read strictly before it, so
                // filterValue 500 keeps lrd 499 and drops 500; 0 or below returns all books.
                if (filterValue > 0) {
                    whereClause = "lrd < ? ";
                    params = new String[]{String.valueOf(filterValue)};
                }
                else {
                    whereClause = null;
                    params = null;
                }
                break;
            case -2 :
                // query is wrapped in % so it matches anywhere in bt or an; any % or _ inside
                // query also acts as a wildcard, and SQLite's LIKE ignores ASCII case.
                whereClause = "bt like ? OR an like ?";
                query = "%" + query + "%";
                params = new String[]{query, query};
                break;
            default :
                // Any other mode, including negatives other than -2, is taken as an mlci value;
                // mode 5 lists the books in collection 5.
                whereClause = "mlci = ? ";
                params = new String[]{String.valueOf(mode)};
                break;
        }
        // Every mode shares the lrd DESC order.
        return queryBooksRaw(whereClause, params,
                "lrd DESC", limit);
    }

    /**
     * Shared Books reader; where, params, order and limit may each be null for no filter, default
     * order or no limit, and no match gives an empty list.
     */
    public List<BookRecord> queryBooksRaw(String where,
                                          String[] params, String order, String limit) {
        SQLiteDatabase database = this.getReadableDatabase();
        List<BookRecord> list = new ArrayList<>();

        Cursor cursor = database.query(
                "Books", BookRecord.columnNames, where,
                params, null, null, order, limit);
        if (cursor.moveToFirst()) {
            do {
                BookRecord item = BookRecord.fromCursor(cursor);
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (database.isOpen()) {
            database.close();
        }
        return list;
    }

    /**
     * Brings local Books and chapters in line with the server list. With no local books it inserts
     * everything in one transaction; otherwise each remote book is inserted, updated or left, and
     * local books missing from the list are deleted. Each helper runs on its own, so a failure
     * midway leaves the earlier steps saved.
     */
    public void syncBooks(JsonArray booksArray, Boolean updateAudios,
                          String userEmail, String userProfileId) {
         // Mode 2 with filterValue 0 has no where clause, so this loads every local book.
         List<BookRecord> myBooks = getBooksByFilter(2, "");
         if (myBooks.size() == 0) {
             insertBooksFromJson(booksArray, userEmail, userProfileId);
         }
         else {
             // bookId 0 loads the chapters of all books in one query; they are filtered per book
             // further down.
             List<AudioBooksTableOfContent> myAudioBooks = getAudioBookChapters(0);
             List<Integer> remoteBookIds = new ArrayList<>();
             // remoteBookIds collects every id in the server list so the final pass can tell which
             // local books are gone.
             for (int i = 0; i < booksArray.size(); i++) {
                 JsonObject bookNode = booksArray.get(i).getAsJsonObject();
                 BookRecord book = BookRecord.parseFromServer(bookNode, userEmail, userProfileId);
                 int bookId = book.getBookId();
                 remoteBookIds.add(bookId);
                 final BookRecord localBook = BookRecord.findByBookId(myBooks, bookId);
                 // Each node must carry 'ab', because size() is called on it without a null check.
                 JsonArray audioBooks = bookNode.getAsJsonArray("ab");
                 if (localBook == null) {
                     insertBook(book);
                     if (audioBooks.size() > 0) {
                         insertAudioBookChapters(audioBooks, bookId);
                     }
                 }
                 else {
                     // updateBook runs only when sameContent reports a difference, so unchanged
                     // books are not written.
                     if (!localBook.sameContent(book)) {
                         updateBook(book);
                     }
                     // Chapters of a known book are compared only when updateAudios is true and
                     // the remote list is non-empty; an empty remote list leaves local chapters as
                     // they are.
                     if (audioBooks.size() > 0 && updateAudios) {
                         List<AudioBooksTableOfContent> newChapters = AudioBooksTableOfContent.
                                 getFromJsonArray(audioBooks, bookId);
                         List<AudioBooksTableOfContent> myChapters = new ArrayList<>();
                         for (AudioBooksTableOfContent item : myAudioBooks) {
                             if (item.getBookID() == bookId)
                                 myChapters.add(item);
                         }

                         // On any difference the book's chapters are replaced as a whole rather
                         // than changed row by row.
                         if (!AudioBooksTableOfContent.isAudioBooksTableOfContentListEquals(
                                 newChapters, myChapters)) {
                             deleteAudioBookChapters(bookId);
                             insertAudioBookChapterList(newChapters, bookId);
                         }
                     }
                 }
             }
             // Delete local books which do not exist on the remote list
             for (BookRecord item : myBooks) {
                 // contains boxes the int and compares with equals, so it matches by value.
                 if (!remoteBookIds.contains(item.getBookId())) {
                     deleteBook(item.getBookId());
                 }
             }
         }
    }

    /**
     * Removes the highlights of every book.
     */
    public void clearHighlights() {
        SQLiteDatabase database = this.getWritableDatabase();
        int result = database.delete("Highlights", null, null);
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Also called from deleteBook while that method still holds its own reference.
     */
    public void deleteHighlightsForBook(int bookId) {
        SQLiteDatabase database = this.getWritableDatabase();
        String where = "bi = ? ";
        int result = database.delete("Highlights", where,
                new String[]{String.valueOf(bookId)});
        Log.i(TAG, result + " rows deleted.");
        if (database.isOpen()) {
            database.close();
        }
    }

    /**
     * Clears the four tables one after another, each in its own statement; the tables themselves
     * remain.
     */
    public void clearAllTables() {
        clearHighlights();
        clearMyLibraryCollections();
        clearAudioBookChapters();
        clearBooks();
    }

    /**
     * Runs once for a new database file and builds all four tables.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createBooksTableSql());
        sqLiteDatabase.execSQL(createAudioBooksTableSql());
        sqLiteDatabase.execSQL(createMyLibraryCollectionsTableSql());
        sqLiteDatabase.execSQL(createHighlightsTableSql());
        Log.i(TAG, "tables created.");
    }

    /**
     * Databases older than version 61 only gain the Highlights table here; other tables are left
     * as they are, and nothing runs for version 61 or above.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < 61) {
            sqLiteDatabase.execSQL(createHighlightsTableSql());
        }
    }

    /**
     * Each quote that closes a column name opens the next string piece. bi is both NOT NULL UNIQUE
     * and the primary key, which is why insertBook keeps the old row on a repeated id and INSERT
     * OR REPLACE overwrites it.
     */
    public final String createBooksTableSql() {
        return "CREATE TABLE 'Books' ('bti' INTEGER,'"
                + "bi' INTEGER NOT NULL UNIQUE,'"
                + "bt' TEXT,'"
                + "an' TEXT,'"
                + "fu' TEXT,'"
                + "fn' TEXT,'"
                + "dk' TEXT,'"
                + "ld' TEXT,'"
                + "tp' INTEGER,'"
                + "iu' TEXT,'"
                + "ius' TEXT,'"
                + "tc' INTEGER,'"
                + "ibs' TEXT,'"
                + "ir' INTEGER,'"
                + "ig' INTEGER,'"
                + "mlci' INTEGER,'"
                + "lrd' INTEGER,'"
                + "lre' INTEGER,'"
                + "lrhf' TEXT,'"
                + "thec' INTEGER,'"
                + "cheiot' INTEGER,"
                + "PRIMARY KEY('bi'));";
    }

    /**
     * 21 placeholders matching bind indexes 1 to 21 in insertBooksFromJson; OR REPLACE deletes the
     * row with the same bi first, so the stored book takes every value from the new node.
     */
    public final String insertBookSql() {
        return "INSERT OR REPLACE INTO Books"
                + " (bti,"
                + "bi,"
                + "bt,"
                + "an,"
                + "fu,"
                + "fn,"
                + "dk,"
                + "ld,"
                + "tp,"
                + "iu,"
                + "ius,"
                + "tc,"
                + "ibs,"
                + "ir,"
                + "ig,"
                + "mlci,"
                + "lrd,"
                + "lre,"
                + "lrhf,"
                + "thec,"
                + "cheiot"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * mlcid is the unique key used by the collection updates and deletes and by Books.mlci.
     */
    public final String createMyLibraryCollectionsTableSql() {
        return "CREATE TABLE 'MyLibraryCollections' ('"
                + "mlcid"
                + "' INTEGER NOT NULL UNIQUE,'"
                + "ct' TEXT,"
                + "PRIMARY KEY('mlcid'));";
    }

    /**
     * abtocbid is the unique chapter key, so a chapter id seen twice makes the plain INSERT throw;
     * bi links chapters to Books with no foreign key.
     */
    public final String createAudioBooksTableSql() {
        return "CREATE TABLE 'AudioBooksTableOfContents' ('abtocbid' INTEGER NOT NULL UNIQUE,"
                + "'bi' INTEGER NOT NULL,'abtocct' TEXT,'abtoccfn' TEXT,'abtoccfs' REAL,"
                + "'abtocs' INTEGER,'abtocd' INTEGER,'abtocis' INTEGER,"
                + "PRIMARY KEY('abtocbid'));";
    }

    /**
     * Plain INSERT with 8 placeholders in the order the chapter loops bind them.
     */
    public final String insertAudioBookChapterSql() {
        return "INSERT INTO AudioBooksTableOfContents"
                + " (abtocbid,"
                + "bi,"
                + "abtocct,"
                + "abtoccfn,"
                + "abtoccfs,"
                + "abtocs,"
                + "abtocd,"
                + "abtocis"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    }

    /**
     * No column is a key or unique, so inserting the same highlight twice stores two rows; lookups
     * match on id, bi and hfn together.
     */
    public final String createHighlightsTableSql() {
        return "CREATE TABLE 'Highlights' ("
                + "'id' INTEGER,"
                + "'start' INTEGER,"
                + "'end' INTEGER,"
                + "'style' INTEGER,"
                + "'text' TEXT,"
                + "'note' TEXT,"
                + "'da' INTEGER,"
                + "'ei' TEXT,"
                + "'hfn' TEXT,"
                + "'bi' INTEGER,"
                + "'isws' INTEGER,"
                + "'status' INTEGER);";
    }

    /**
     * 12 placeholders in the column order that insertHighlights binds.
     */
    public final String insertHighlightSql() {
        return "INSERT INTO Highlights"
                + " (id,"
                + "start,"
                + "end,"
                + "style,"
                + "text,"
                + "note,"
                + "da,"
                + "ei,"
                + "hfn,"
                + "bi,"
                + "isws,"
                + "status"
                + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    }
}
