/*
 * Tests the bookmarks database through BookmarkViewModel, created by the same factory the screens
 * use. The database singleton is cleared first, and an observer copies each emitted list for book
 * 103 into seen. Writes finish asynchronously, so every check waits on seen rather than reading it
 * straight away. The test covers ordering, replacing by id, deleting a single bookmark and
 * deleting by book, and confirms that another book's bookmark survives all of it.
 */
package com.veltaren.audiobook;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import com.veltaren.audiobook.model.AudioBookBookmark;
import com.veltaren.audiobook.repository.AudioBookBookmarkRoomDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.SignedIn;
import unnamed.BookmarkViewModel;

/** The bookmarks database (Room, audio_book_database) through the view model the screens use. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkDatabaseTest {

    @Test
    public void bookmarksAreKeptPerBookReplacedByIdAndDeleted() throws Exception {
        // Clearing the singleton makes the database open against this test's application.
        AudioBookBookmarkRoomDatabase.instance = null;
        Application app = RuntimeEnvironment.getApplication();
        BookmarkViewModel bookmarks = ViewModelProvider.AndroidViewModelFactory.getInstance(app).create(BookmarkViewModel.class);
        List<AudioBookBookmark> seen = new ArrayList<>();
        LiveData<List<AudioBookBookmark>> book = bookmarks.getBookmarks(103);
        book.observeForever(list -> {
            seen.clear();
            seen.addAll(list);
        });

        bookmarks.insert(new AudioBookBookmark(1, 103, 1032, "The Storm", 9000));
        bookmarks.insert(new AudioBookBookmark(2, 103, 1031, "The Quay", 4000));
        bookmarks.insert(new AudioBookBookmark(3, 104, 1041, "Other", 1000));
        // The bookmark for book 104 is excluded, so book 103 lists two.
        SignedIn.await(() -> seen.size() == 2);
        // ordered by chapter, then position
        assertEquals("The Quay", seen.get(0).getChapterTitle());
        assertEquals(1031, seen.get(0).getAudioBooksTableOfContentsID());

        // Inserting with an existing id (2) replaces that row, so the count stays at two and the
        // position becomes 5000.
        bookmarks.insert(new AudioBookBookmark(2, 103, 1031, "The Quay", 5000));
        SignedIn.await(() -> seen.size() == 2 && seen.get(0).getPosition() == 5000);
        // seen.get(1) is the 1032 bookmark, which sorts after chapter 1031.
        bookmarks.deleteBookmark(seen.get(1));
        SignedIn.await(() -> seen.size() == 1);
        bookmarks.deleteByBookId(103);
        SignedIn.await(seen::isEmpty);

        List<AudioBookBookmark> other = new ArrayList<>();
        bookmarks.getBookmarks(104).observeForever(other::addAll);
        // deleteByBookId(103) must leave book 104's bookmark in place.
        SignedIn.await(() -> other.size() == 1);
    }
}
