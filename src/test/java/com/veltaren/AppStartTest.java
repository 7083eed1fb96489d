/*
 * Starts the app under Robolectric and checks what the manifest wires up. The application object
 * must be MyApplication and serve as the app context. The local file provider must store a book
 * under the files directory, or, for a name that climbs out of it, as a blob in its row. The
 * search suggestion provider must return a saved recent query.
 */
package com.veltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The application object and the two providers, as Android creates them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Provider root; a single file is addressed by appending its name as a path segment.
     */
    private static final Uri LOCAL_FILES = Uri.parse("content://com.veltaren.android.localfile/");

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void applicationIsMyApplication() {
        assertTrue(context instanceof MyApplication);
        assertEquals(context, MyApplication.getAppContext());
    }

    @Test
    public void bookStoredInFilesDirAndReadBack() throws Exception {
        byte[] book = {1, 2, 3, 4};
        Cursor cursor = saveAndQuery("stored.epub", book);
        assertTrue(cursor.moveToFirst());
        // the bytes went to the file, so the row keeps no blob
        assertNull(cursor.getBlob(0));
        // Only one row, so the double insert in saveAndQuery did not add a second.
        assertFalse(cursor.moveToNext());
        cursor.close();
        assertArrayEquals(book, Files.readAllBytes(new File(context.getFilesDir(), "stored.epub").toPath()));
    }

    @Test
    public void nameOutsideFilesDirIsKeptAsBlob() {
        byte[] book = {9, 8, 7};
        // The name's ".." would resolve to the parent of the files directory.
        Cursor cursor = saveAndQuery("../escaped.epub", book);
        assertTrue(cursor.moveToFirst());
        assertArrayEquals(book, cursor.getBlob(0));
        cursor.close();
        // The parent of the files directory must not gain the file.
        assertFalse(new File(context.getFilesDir().getParentFile(), "escaped.epub").exists());
    }

    /**
     * Inserts the same values twice, then queries by name; the caller closes the returned cursor.
     */
    private Cursor saveAndQuery(String name, byte[] book) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("filename", name);
        values.put("book", book);
        resolver.insert(LOCAL_FILES, values);
        // a second save of the same name rewrites its row instead of adding one
        resolver.insert(LOCAL_FILES, values);
        return resolver.query(LOCAL_FILES.buildUpon().appendPath(name).build(), null, null, null, null);
    }

    @Test
    public void recentQueryComesBackAsSuggestion() throws Exception {
        String authority = "com.veltaren.data.SearchSuggestionProvider";
        // Mode 1 is SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES, which has to match the
        // provider's own setup.
        new SearchRecentSuggestions(context, authority, 1)
                .saveRecentQuery("moby dick", null);
        Uri uri = Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor cursor = null;
        // the query is saved on a background thread
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            // The selection argument is the typed text, so the partial "moby" has to find the
            // saved "moby dick".
            cursor = context.getContentResolver().query(uri, null, null, new String[]{"moby"}, null);
            if (cursor.moveToFirst()) break;
            // An empty cursor is closed, and the query is retried every 20 ms for up to five
            // seconds.
            cursor.close();
            Thread.sleep(20);
        }
        // The saved query comes back in the first suggestion text column.
        assertEquals("moby dick", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        cursor.close();
    }
}
