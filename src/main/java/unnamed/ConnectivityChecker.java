package unnamed;

import android.content.Context;

/**
 * Whether the device is online (the legacy code calls it NetworkChecker).
 */
public class ConnectivityChecker {
    public final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return AppConfig.isNetworkAvailable(context);
    }
}
