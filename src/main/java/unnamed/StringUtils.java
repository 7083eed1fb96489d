package unnamed;

import android.content.Context;
import android.content.Intent;

import com.veltaren.MainService;

/**
 * The older AppConfig: the player flags that the older MediaPlayerService keeps and AppConfig has
 * no field for (its playing flag and chapter id are AppConfig.playing and AppConfig.currentTocId),
 * and the notification job's work.
 */
public final class StringUtils {
    /**
     * Static fields are shared by every caller and live as long as the process; a new process
     * starts them at default values.
     */
    public static boolean playerPrepared;
    public static boolean serviceStopped;
    public static String nowPlayingTitle;
    public static int currentEbookId;
    /** Accent colour of the player notification, and whether it fills the notification. */
    public static int notificationColor;
    public static boolean notificationColorized;

    /** The notification job's periodic work: MainService's update check and book suggestion. */
    public static void handleNotificationJob(Context context) {
        // The service runs the check and the suggestion; this only starts it.
        context.startService(new Intent(context, MainService.class));
    }
}
