/*
 * Sends the stored push token and the session token to the server, and returns silently when the
 * token, the login or the network is missing.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import com.koushikdutta.ion.Ion;

/** Keeps the server's copy of this device's push token current for the signed-in user. */
public class NotificationUpdater {
    private final Context context;

    public NotificationUpdater(Context context) {
        this.context = context;
    }

    public void update() {
        String pushToken = PreferenceManager.getDefaultSharedPreferences(context).getString(AppConfig.fcmTokenKey, "");
        // Loads the session first, so isLoggedIn and token reflect the saved state.
        UserSession.load(context);
        if (pushToken.isEmpty() || !UserSession.isLoggedIn || !AppConfig.isNetworkAvailable(context)) return;
        // The request runs asynchronously and its reply is never read.
        Ion.with(context).load(ApiUrls.getBaseUrl())
                .setBodyParameters(ApiUrls.createSfrtParams(pushToken, UserSession.token, AppConfig.apiKey))
                .asJsonObject();
    }
}
