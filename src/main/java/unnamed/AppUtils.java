package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/** Helpers of the older screens; the same things as AppConfig's under older names. */
public final class AppUtils {
    public static String getDeviceSalt(Context context) {
        return AppConfig.getHardwareId(context);
    }

    public static String getKeySuffix() {
        return AppConfig.getKeyString();
    }

    public static String encrypt(String value, String key) {
        return AppConfig.decryptUrl(value, key);
    }

    /** The email the sign-up form stored, encrypted with the device salt; "" when there is none. */
    public static String getSavedEmail(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("Email", "");
        return saved.isEmpty() ? "" : AppConfig.decrypt(saved, getDeviceSalt(context) + getKeySuffix());
    }
}
