package unnamed;

import android.os.Build;

/**
 * Same value as PendingIntentFlags, computed with the named SDK constant.
 */
public abstract class PendingIntentFlagsCompat {
    /** PendingIntent.FLAG_MUTABLE on API 31 and above, otherwise 0. */
    public static final int flagMutableCompat =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 33554432 : 0;
}
