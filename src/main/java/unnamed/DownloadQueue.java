package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of chapter downloads, first in first out, kept in preferences so every screen and the
 * download service see the same entries; one lock serves all instances and threads.
 */
public class DownloadQueue {
    public static final String PREFERENCES = "com.veltaren.AudioBookDownloads";
    /**
     * Static, so separate instances made per context still exclude each other.
     */
    private static final Object LOCK = new Object();
    public final SharedPreferences preferences;

    public DownloadQueue(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public ArrayList<DownloadEntry> getAll() {
        synchronized (LOCK) {
            // A missing key reads as "[]", an empty list. Each call returns a fresh list, and
            // changing it saves nothing.
            return new Gson().fromJson(preferences.getString("queue", "[]"), new TypeToken<ArrayList<DownloadEntry>>() {
            }.getType());
        }
    }

    /**
     * Returns null when no entry has that download id.
     */
    public DownloadEntry findById(long downloadId) {
        for (DownloadEntry entry : getAll()) {
            if (entry.getDownloadId() == downloadId) {
                return entry;
            }
        }
        return null;
    }

    /** Adds the entry at the end, or replaces the entry of the same file. */
    public void updateEntry(DownloadEntry entry, int fileId) {
        synchronized (LOCK) {
            ArrayList<DownloadEntry> entries = getAll();
            // Defaults to the end. A matching entry is removed and the new one takes its slot, so
            // its place in the queue stays. Only the first match is replaced.
            int index = entries.size();
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getChapterId() == fileId) {
                    entries.remove(i);
                    index = i;
                    break;
                }
            }
            entries.add(index, entry);
            save(entries);
        }
    }

    public void remove(int id) {
        synchronized (LOCK) {
            ArrayList<DownloadEntry> entries = getAll();
            // Runs backwards so removing an entry does not skip the next one; every entry with the
            // id goes.
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i).id == id) {
                    entries.remove(i);
                }
            }
            save(entries);
        }
    }

    /** Drops every entry. */
    public synchronized void reset() {
        save(new ArrayList<>());
    }

    private void save(List<DownloadEntry> entries) {
        // apply writes to disk later, but the in-memory preferences change at once, so the next
        // getAll sees the entries.
        preferences.edit().putString("queue", new Gson().toJson(entries)).apply();
    }
}
