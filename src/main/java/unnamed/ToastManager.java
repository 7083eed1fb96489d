package unnamed;

import android.content.Context;
import android.widget.Toast;

/** Shows the app's toasts, from text or a string resource, short unless a length is given. */
public class ToastManager {
    private final Context context;

    public ToastManager(Context context) {
        this.context = context;
    }

    /**
     * The length is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showToast(String text, int length) {
        Toast.makeText(context, text, length).show();
    }

    /**
     * textRes must be a string resource id; an unknown id throws Resources.NotFoundException.
     */
    public void showToast(int textRes) {
        showToast(context.getString(textRes));
    }

    public void showToast(int textRes, int length) {
        showToast(context.getString(textRes), length);
    }
}
