package unnamed;

import android.os.Build;

/**
 * Mutable PendingIntent flag, 0 before API 31.
 */
public abstract class PendingIntentFlags {
    /** PendingIntent.FLAG_MUTABLE on API 31 and above, otherwise 0. */
    public static final int flagMutable =
            Build.VERSION.SDK_INT >= 31 ? 1<<25 : 0;
}
