package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.veltaren.MyApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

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

    /** The installed version code. */
    public static int getAppCode() {
        Context context = MyApplication.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** SHA-256 of the installed package file, in hex; "" when it can't be read. */
    public static String getAppHash() {
        try (InputStream in = new FileInputStream(MyApplication.getAppContext().getPackageCodePath())) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) sha.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The book key from the "dk" extra (the same as AppConfig.decrypt). */
    public static String decryptKey(String value, String key) {
        return AppConfig.decrypt(value, key);
    }

    /** The "v" parameter of store addresses. */
    public static String getAppVersion(Context context) {
        return AppConfig.apiKey;
    }

    /** 1 small, 2 normal, 3 large, 4 extra large screen. */
    public static int getScreenSizeClass(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** A book link that names the sharing account. */
    public static String buildShareUrl(String url, String accountId) {
        return AppConfig.addQueryParameter(url, "ref", accountId);
    }
}
