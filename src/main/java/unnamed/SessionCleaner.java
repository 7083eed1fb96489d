/*
 * Empties the app's external book, sample, audio and cover folders and the cached book folder,
 * then clears the library database.
 */
package unnamed;

import android.app.Activity;

import java.io.File;

/** After sign-out: the downloaded books, samples, audio chapters and covers, and the library tables. */
public final class SessionCleaner {
    public static void clear(Activity activity) {
        for (String folder : new String[]{"booksV5", "samplebooks", "AudioBooks", "covers"}) {
            delete(activity.getExternalFilesDir(folder));
        }
        delete(new File(activity.getCacheDir(), "booksV5"));
        new BookDatabaseHelper(activity).clearAllTables();
    }

    private static void delete(File file) {
        // A folder is null when getExternalFilesDir has no external storage to give.
        if (file == null) return;
        File[] children = file.listFiles();
        // Children are deleted depth first, so each folder is empty by the time it is deleted; the
        // top folders themselves stay, empty.
        if (children != null) for (File child : children) {
            delete(child);
            child.delete();
        }
    }
}
