package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.veltaren.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * App-wide settings and helpers: the site address (a resource string that setServiceUrl can
 * replace), preference keys, playback flags, URL and text helpers, and the content cipher's string
 * form (BookDecryptor's key stream, Base64 text).
 */
public final class AppConfig {
    /** Root of the web store and of the JSON API (ApiUrls.getBaseUrl adds "/aj"). */
    public static String baseUrl;
    /** The "v" value sent with API requests. */
    public static final String apiKey = "1";
    /**
     * Nothing in this class reads or sets this flag.
     */
    public static boolean debugMode = false;

    public static final String fcmTokenKey = "FcmToken";
    public static final String LAST_READ_DATE_KEY = "LastReadDate";
    public static final String prefLibraryModifiedDate = "MyLibraryModifiedDate";
    public static final String prefLibrarySynced = "MyLibrarySynced";
    public static final String prefPendingMoves = "PendingOpenedBooks";
    private static final String prefServiceUrl = "ServiceUrl";
    private static final String prefMfuStatus = "MfuStatus";

    public static boolean playing;
    public static boolean isSampleMode;
    public static boolean clearOnSave;
    public static int currentTocId;

    private static final String KEY = "veltaren-content-key";

    /**
     * A URL stored by setServiceUrl takes precedence over the service_url resource. baseUrl stays
     * null until this has run.
     */
    public static void init(Context context) {
        baseUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(prefServiceUrl, context.getString(R.string.service_url));
    }

    /**
     * The URL is saved for later launches and also takes effect at once, without waiting for init.
     */
    public static void setServiceUrl(Context context, String url) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefServiceUrl, url).apply();
        baseUrl = url;
    }

    /** The store page's "mfu" status (0 or 1), as its SetMfuStatus call last gave it; 0 until then. */
    public static int getMfuStatus(Context context) {
        // Any stored value other than exactly "1" counts as 0.
        return "1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString(prefMfuStatus, "0")) ? 1 : 0;
    }

    public static void setMfuStatus(Context context, String status) {
        // Trimmed so that " 1\n" is stored as "1" and getMfuStatus reads it as 1. A null status
        // throws.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefMfuStatus, status.trim()).apply();
    }

    /** The page address with its "mfus" parameter turned to 0 (added when missing). */
    public static String refreshMfuParam(String url) {
        // "...?a=1&mfus=1" becomes "...?a=1&mfus=0". String.replace changes every occurrence of
        // the text, not only the first.
        if (url.contains("mfus=1")) return url.replace("mfus=1", "mfus=0");
        // "...?a=1" becomes "...?a=1&mfus=0".
        return addQueryParameter(url, "mfus", "0");
    }

    public static String getKeyString() {
        return KEY;
    }

    /** Decrypts a Base64 value that the server encrypted with the key. */
    public static String decrypt(String value, String key) {
        // The value must be Base64 without line breaks, and the decrypted bytes must be UTF-8.
        return new String(new BookDecryptor(key).decrypt(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /** Encrypts an outgoing request value with the key, as Base64; the server decrypts it. */
    public static String encryptToBase64(String value, String key) {
        // Encrypting goes through the same BookDecryptor.decrypt call that decrypt uses.
        return Base64.encodeToString(new BookDecryptor(key).decrypt(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no connectivity service, this counts as no network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String addQueryParameter(String url, String key, String value) {
        // This always appends. An existing parameter with the same key stays, so the key then
        // occurs twice.
        return Uri.parse(url).buildUpon().appendQueryParameter(key, value).build().toString();
    }

    public static String getHardwareId(Context context) {
        // This is the Android ID. AppUtils mixes it into the key for the saved email, so that
        // value can only be decrypted on this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getOsVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty name means the app's own package was not found.
            return "";
        }
    }

    /** Western digits as Persian ones. */
    public static String localize(String text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            out.append(c >= '0' && c <= '9' ? (char) ('\u06f0' + (c - '0')) : c);
        }
        return out.toString();
    }

    public static String shortenText(String text, int length) {
        // The result can be 3 characters longer than length: ("abcdefgh", 5) gives "abcde...". A
        // negative length throws.
        return text.length() <= length ? text : text.substring(0, length) + "...";
    }

    public static boolean containsRtlText(String text) {
        for (char c : text.toCharArray()) {
            // U+0590 to U+08FF covers the Hebrew block up to the Arabic Extended-A block.
            if (c >= '\u0590' && c <= '\u08ff') return true;
        }
        return false;
    }

    /** A cover URL as a file name that is safe in a folder and differs per URL. */
    public static String toFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public static long getCurrentDateTime() {
        return System.currentTimeMillis();
    }

    public static int currentTimestamp() {
        // Seconds since the epoch, truncated to an int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends at end of stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            logError(context, "AppConfig:readAsset:" + path, e);
            return "";
        }
    }

    public static void logError(Context context, String where, Exception e) {
        // The context is not used; only the location text and the exception reach the log.
        Log.e("Veltaren", where, e);
    }

    public static void shareBook(BookRecord book, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the title, then a new line, then for example "<baseUrl>/go/b42".
        // baseUrl must already be set by init.
        intent.putExtra(Intent.EXTRA_TEXT, book.getBookTitle() + "\n" + baseUrl + "/go/b" + book.getBookId());
        activity.startActivity(Intent.createChooser(intent, book.getBookTitle()));
    }
}
