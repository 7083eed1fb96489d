package unnamed;

/**
 * The older AppConfig: the player flags that the older MediaPlayerService keeps and AppConfig has
 * no field for (its playing flag and chapter id are AppConfig.playing and AppConfig.currentTocId).
 */
public final class StringUtils {
    public static boolean playerPrepared;
    public static boolean serviceStopped;
    public static String nowPlayingTitle;
    public static int currentEbookId;
    /** Accent colour of the player notification, and whether it fills the notification. */
    public static int notificationColor;
    public static boolean notificationColorized;
}
