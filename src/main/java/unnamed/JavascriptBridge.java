/*
 * Exposes methods that page scripts call while the activity shows a book. Each method reads or
 * writes the activity's fields directly and moves UI work onto the main thread, because these
 * calls arrive on a WebView background thread.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.veltaren.EpubViewerActivity;
import com.veltaren.ImageViewerActivity;

import java.io.File;

/** What EpubViewerActivity's pages call as "Android": read position, large image, text share. */
public class JavascriptBridge {
    private final EpubViewerActivity activity;
    private final Context context;

    public JavascriptBridge(EpubViewerActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @JavascriptInterface
    public void SetLastReadPoint(int lastLocation, int showCover) {
        // Saves the paragraph index in the activity's preferences, under a key made from "scbv-"
        // and the book's "ei" extra.
        activity.prefs.edit().putInt("scbv-" + activity.intent.getStringExtra("ei"), lastLocation).apply();
        // Only 1 shows the cover; currentVisible in the page script passes this value through.
        if (showCover == 1)
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showCoverPage();
                }
            });
    }

    @JavascriptInterface
    public void ShowLargeImage(String imagePath) {
        String largeImagePath = activity.cachePath + "/" + imagePath;
        // Paths are relative to the book's cache folder; a missing file does nothing.
        if (new File(largeImagePath).exists()) {
            Intent i = new Intent(context, ImageViewerActivity.class);
            i.putExtra("image-url", largeImagePath);
            activity.startActivity(i);
        }
    }

    @JavascriptInterface
    public void ShowTextShare(String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showTopToolsPopup();
            }
        });
        activity.selectedText = text;
    }

    @JavascriptInterface
    public void ShowMaxCharSelectionLimit() {
        // Shows a fixed short message.
        Toast.makeText(context, "حداکثر تعداد کلمه انتخاب شده است.", Toast.LENGTH_SHORT).show();
    }
}
