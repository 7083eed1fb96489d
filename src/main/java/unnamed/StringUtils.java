package unnamed;

import android.content.Context;
import android.content.Intent;

import com.veltaren.MainService;

/** Older helpers of the background jobs. */
public final class StringUtils {
    /** The notification job's periodic work: MainService's update check and book suggestion. */
    public static void handleNotificationJob(Context context) {
        context.startService(new Intent(context, MainService.class));
    }
}
