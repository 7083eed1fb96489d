/*
 * Serves cached books through a content provider backed by a SQLite table and the app's private
 * files directory. insert passes a filename and its bytes to the CacheHelper singleton. The helper
 * writes the bytes to a file under getFilesDir and records the filename in the cache table,
 * storing the bytes in the blob column only when that file write fails. query returns the blob
 * column for the URI's last path segment, openFile opens the URI's path read-only, and getType
 * reports every URI as a PDF. CacheHelper opens a single writable database when the singleton is
 * first created and keeps it open afterwards.
 */
package com.veltaren;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, and 0 rows are reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "application/pdf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // Both values come from the ContentValues keys "filename" and "book"; the URI passed in is
        // returned as it is, not as a row URI.
        CacheHelper.getInstance(getContext()).saveBook(cv.getAsString("filename"), cv.getAsByteArray("book"));
        return uri;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            // The URI path is used directly as a filesystem path and opened read-only whatever
            // mode is requested; a missing file is logged and gives null.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, selection arguments and sort order are ignored; the only filter
        // is the last path segment, taken as the filename.
        return CacheHelper.getInstance(getContext()).queryBook(uri.getLastPathSegment());
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        // Nothing is updated, and 0 rows are reported.
        return 0;
    }

    public static class CacheHelper extends SQLiteOpenHelper {
        /**
         * Process-wide helper, created lazily by getInstance and shared by every provider call.
         */
        public static CacheHelper instance;
        public Context context;
        public SQLiteDatabase database;

        public CacheHelper(Context context) {
            // This is the database name and schema version 1; a higher version number makes
            // SQLiteOpenHelper call onUpgrade.
            super(context, "servicebookCache", null, 1);
            this.context = context;
        }

        /**
         * Synchronized so that concurrent first calls create and open only one helper. It stores
         * the application context, so the helper never keeps an activity alive.
         */
        public static synchronized CacheHelper getInstance(Context context) {
            if (instance == null) {
                instance = new CacheHelper(context.getApplicationContext());
                instance.openDatabase();
            }
            return instance;
        }

        public void openDatabase() {
            // The first getWritableDatabase call creates the file and runs onCreate, so the cache
            // table exists before any query.
            this.database = getWritableDatabase();
        }

        @Override
        public synchronized void close() {
            if (this.database != null) {
                this.database.close();
            }
            super.close();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table cache (filename text, book blob)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("drop table if exists cache");
        }

        public boolean isCached(String filename) {
            // Returns true only when exactly one row has this filename, so zero or duplicate rows
            // both count as not cached. A disk I/O error while reading also counts as not cached.
            Cursor cursor = this.database.rawQuery("select count(*) from cache where filename=?", new String[]{filename});
            try {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return false;
                }
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
                return false;
            }
            int count = cursor.getInt(0);
            cursor.close();
            return count == 1;
        }

        public void saveBook(String filename, byte[] book) {
            try {
                File filesDir = this.context.getFilesDir();
                File bookFile = new File(filesDir, filename);
                // Canonical paths resolve ".." and links, so a name such as "../x" that lands
                // outside the files directory throws. The appended separator keeps a sibling such
                // as "files2" from passing the prefix test.
                if (!bookFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Book file is outside the files directory");
                }
                FileOutputStream fos = new FileOutputStream(bookFile);
                fos.write(book);
                fos.close();
                // Once the file is on disk the blob column is left empty
                book = null;
            } catch (IOException e) {
            }
            ContentValues cv = new ContentValues();
            cv.put("filename", filename);
            cv.put("book", book);
            try {
                // An existing single row is updated and otherwise a row is inserted; any database
                // error is logged and swallowed.
                if (isCached(filename)) {
                    this.database.update("cache", cv, "filename=?", new String[]{filename});
                } else {
                    this.database.insert("cache", null, cv);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        public Cursor queryBook(String filename) {
            // The cursor covers the book column of every row with this filename, and the caller
            // must close it.
            return this.database.query("cache", new String[]{"book"}, "filename=?", new String[]{filename}, null, null, null);
        }
    }
}
