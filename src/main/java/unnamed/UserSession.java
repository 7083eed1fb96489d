package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The signed-in user, kept in the default preferences. */
public final class UserSession {
    /**
     * Empty strings, not null, until load or saveLogin runs.
     */
    public static String token = "";
    public static String email = "";
    public static String profileId = "";
    public static String displayName = "";
    public static String username = "";
    public static String password = "";
    public static boolean isLoggedIn;

    /**
     * Reads the keys that saveLogin writes with save; a missing key gives an empty string, which
     * counts as signed out.
     */
    public static void load(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        token = prefs.getString("TokenID", "");
        email = prefs.getString("Email", "");
        displayName = prefs.getString("Name", "");
        profileId = prefs.getString("AccountId", "");
        // the web sign-in keeps no password: logout identifies the user by email and token
        username = email;
        password = token;
        // A stored token is the only sign-in test.
        isLoggedIn = !token.isEmpty();
    }

    /** Keeps the fields; with save, also writes them to the preferences for the next start. */
    public static void saveLogin(String token, String email, String name, String accountId, Context context, boolean save) {
        // apply writes in the background; the static fields below are set at once either way.
        if (save) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("TokenID", token)
                    .putString("Email", email)
                    .putString("Name", name)
                    .putString("AccountId", accountId)
                    .apply();
        }
        // isLoggedIn is left alone here; onLoggedIn updates it.
        UserSession.token = token;
        UserSession.email = email;
        UserSession.displayName = name;
        UserSession.profileId = accountId;
        username = email;
        password = token;
    }

    public static void onLoggedIn(Context context) {
        // The null check covers a null token passed to saveLogin.
        isLoggedIn = token != null && !token.isEmpty();
    }
}
