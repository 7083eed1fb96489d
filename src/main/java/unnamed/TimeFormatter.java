package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.Locale;

/** Playing times as text, and the stored cover of an audiobook. */
public class TimeFormatter {
    /** Milliseconds as "mm:ss", or "h:mm:ss" from one hour on. */
    public String format(int ms) {
        // Whole seconds, truncated: 3,723,999 ms gives "1:02:03"; 83,500 ms gives "01:23".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        // Minutes stay below 60 here because hours is 0.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** covers/<ebookId>.jpg, or null while it is not downloaded. */
    public static Bitmap getCoverBitmap(Context context, int ebookId) {
        File cover = new File(context.getExternalFilesDir("covers"), ebookId + ".jpg");
        // Null while the file is missing; decodeFile also returns null for a file it cannot
        // decode.
        return cover.exists() ? BitmapFactory.decodeFile(cover.getPath()) : null;
    }
}
