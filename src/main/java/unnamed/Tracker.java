package unnamed;

import android.app.Activity;
import android.util.Log;

/** Screen views for the app's statistics; this build keeps them in the log only. */
public final class Tracker {
    public static void trackScreen(Activity activity) {
        // Only the simple class name is logged, so screens are told apart by class.
        Log.i("Tracker", "screen " + activity.getClass().getSimpleName());
    }
}
