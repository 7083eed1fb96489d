package unnamed;

import android.content.Context;

/** Whether the device is online now. */
public class ConnectivityChecker {
    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return AppConfig.isNetworkAvailable(context);
    }
}
