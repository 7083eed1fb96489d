package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import com.veltaren.MyApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** Helpers of the older screens that AppConfig does not have. */
public final class AppUtils {
    /** The email the sign-up form stored, encrypted with the device salt; "" when there is none. */
    public static String getSavedEmail(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString("Email", "");
        // The key is the hardware id followed by the key string, the same key that was used when
        // the value was stored.
        return saved.isEmpty() ? "" : AppConfig.decrypt(saved, AppConfig.getHardwareId(context) + AppConfig.getKeyString());
    }

    /** The installed version code. */
    public static int getAppCode() {
        Context context = MyApplication.getAppContext();
        try {
            // Reads the older int versionCode field.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** SHA-256 of the installed package file, in hex; "" when it can't be read. */
    public static String getAppHash() {
        // Reads the installed APK at getPackageCodePath.
        try (InputStream in = new FileInputStream(MyApplication.getAppContext().getPackageCodePath())) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) sha.update(buffer, 0, n);
            StringBuilder hex = new StringBuilder();
            // %02x on a byte prints a negative value as its unsigned form (-1 gives "ff"), so the
            // digest always becomes 64 hex characters.
            for (byte b : sha.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** 1 small, 2 normal, 3 large, 4 extra large screen. */
    public static int getScreenSizeClass(Context context) {
        // 0 means the size is undefined.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /** A book link that names the sharing account. */
    public static String buildShareUrl(String url, String accountId) {
        // An existing ref parameter is not replaced; a second one is appended.
        return AppConfig.addQueryParameter(url, "ref", accountId);
    }
}
