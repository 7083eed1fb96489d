/*
 * Downloads one cover image on a background thread. The first argument is the source URL and the
 * second the file name inside the directory given at construction. On success the URL goes back to
 * the UI thread and on to the listener; any failure returns null, and the listener hears nothing.
 */
package unnamed;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a cover image (url, file name) into the given folder, then tells the listener.
 */
public class CoverDownloadTask extends AsyncTask<String, Void, String> {
    public final String directory;
    public Listener listener;

    public CoverDownloadTask(String directory) {
        this.directory = directory;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // Both streams close on the way out, also when a read or write fails.
        try (InputStream in = new URL(params[0]).openStream();
             OutputStream out = new FileOutputStream(new File(directory, params[1]))) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB pieces until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return params[0];
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String url) {
        // The listener is read only here, so one set after execute but before completion still
        // gets the call.
        if (url != null && listener != null) {
            listener.reloadCover(url);
        }
    }

    public interface Listener {
        void reloadCover(String url);
    }
}
