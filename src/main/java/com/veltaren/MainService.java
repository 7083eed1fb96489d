/*
 * Runs as a started, sticky service: when the network is available, it builds a user token from
 * stored preferences and, when over 60 hours have passed, launches an update check that may carry
 * a book-suggestion flag. Its helpers render a bitmap through an offscreen layout, skip repeated
 * message ids using a preference history, post a notification and start a delivery report.
 * preferences is assigned only in onStartCommand after the network check, so methods that read it
 * need an earlier start with the network up.
 */
package com.veltaren;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.veltaren.main.MainActivity;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.UpdateCheckTask;
import unnamed.SendMessageTask;

public class MainService extends Service {
    public MainService() {
    }

    private Boolean isNetworkAvailable() {
        return AppConfig.isNetworkAvailable(getApplicationContext());
    }

    /**
     * Wraps the bitmap in an ImageView inside an offscreen horizontal layout, then measures, lays
     * out and draws that layout so the image comes back at the capped height.
     */
    public Bitmap renderImageToBitmap(Bitmap imageBitmap) {

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView img = new ImageView(this);

        // image height is 256dp, capped at 400px
        int imageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 256, getResources().getDisplayMetrics());
        // For example, at density 3.0, 256dp is 768px and is cut to 400, while at density 1.0 it
        // stays 256.
        if (imageHeight > 400) imageHeight = 400;
        img.setLayoutParams(new
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, imageHeight));
        img.setImageBitmap(imageBitmap);
        ll.addView(img);


        // UNSPECIFIED specs let the layout take its natural size, because it has no parent to
        // constrain it.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        ll.measure(widthSpec, heightSpec);
        ll.layout(0, 0, ll.getMeasuredWidth(), ll.getMeasuredHeight());


        Bitmap renderedBitmap = Bitmap.createBitmap(ll.getMeasuredWidth(),
                ll.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(renderedBitmap);
        c.translate(-ll.getScrollX(), -ll.getScrollY());
        ll.draw(c);
        ll.setDrawingCacheEnabled(true);
        Bitmap cacheBmp = ll.getDrawingCache();
        // The copy is taken before destroyDrawingCache releases the cache, so the returned bitmap
        // stays usable.
        Bitmap viewBmp = cacheBmp.copy(Bitmap.Config.ARGB_8888, true);
        ll.destroyDrawingCache();
        return viewBmp;

    }


    /**
     * The first call, with no stored time, only records the current time and returns false. Any
     * exception also yields false.
     */
    Boolean shouldSuggestBook() {

        Date currentDate;

        try {
            // true at most once every 120 hours
            long lastTime = preferences.getLong("lastSuggestBook", 0);
            if (lastTime == 0) {
                currentDate = new Date(System.currentTimeMillis());
                preferences.edit().putLong("lastSuggestBook", currentDate.getTime()).apply();

            } else {
                currentDate = new Date(System.currentTimeMillis());
                long diff = currentDate.getTime() - lastTime;
                // Integer division truncates: 119.9 hours gives 119 and false, while 120 hours
                // gives true and resets the stored time.
                long diffHours = TimeUnit.MILLISECONDS.toSeconds(diff) / (60 * 60);
                if (diffHours < 120) {
                    return false;
                } else {
                    preferences.edit().putLong("lastSuggestBook", currentDate.getTime()).apply();
                    return true;
                }

            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * lastTime is given by the caller, while the new time is written to "lastAppUpdatecheck". A
     * zero value records the current time and returns false.
     */
    Boolean shouldCheckAppUpdate(long lastTime) {

        Date currentDate;

        try {
            // true only after more than 60 hours since the last check
            if (lastTime == 0) {
                currentDate = new Date(System.currentTimeMillis());
                preferences.edit().putLong("lastAppUpdatecheck", currentDate.getTime()).apply();

            } else {
                currentDate = new Date(System.currentTimeMillis());
                long diff = currentDate.getTime() - lastTime;
                long diffHours = TimeUnit.MILLISECONDS.toSeconds(diff) / (60 * 60);
                // For example, 60h59m truncates to 60 and returns false, while 61 hours returns
                // true.
                if (diffHours <= 60) {
                    return false;
                } else {
                    preferences.edit().putLong("lastAppUpdatecheck", currentDate.getTime()).apply();
                    return true;
                }

            }
        } catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Returns true when the id was seen before, otherwise appends it to a space-separated history
     * and returns false. Only a whole id of the history matches.
     */
    public Boolean checkAndRecordMessageId(String messageId) {
        if (messageId == null) return false;
        String idHistory = preferences.getString("MessageIDHistory", "");
        // The history grows as "", " a", " a b". With history " 12 345", id "34" looks for " 34 "
        // in " 12 345 ", finds nothing and is recorded. A null id returns false and is not
        // recorded.
        if ((idHistory + " ").contains(" " + messageId + " ")) return true;
        preferences.edit().putString("MessageIDHistory", idHistory + " " + messageId).apply();
        return false;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so no binder is returned.
        return null;
    }

    public void showNotification(String title, String text, Intent intent) {

        try {

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // The parent stack lets Back from the target screen lead through MainActivity's
            // parents.
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(intent);

            // FLAG_UPDATE_CURRENT with request code 0 makes a later call replace the extras of the
            // pending intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_stat)
                            .setAutoCancel(true)
                            .setContentIntent(resultPendingIntent)
                            .setContentTitle(title)
                            .setContentText(text);
            Notification notification = mBuilder.build();
            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1000 means each new notification replaces the one shown before.
            // Failures are printed, not rethrown.
            mNotificationManager.notify(1000, notification);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void reportDelivery(String messageId, String phoneId, String deliveryId, String deliveryTime, String type) {

        new SendMessageTask(this, this).execute(type, messageId, phoneId, deliveryId, deliveryTime);

    }

    /**
     * Public and left unset until onStartCommand passes the network check.
     */
    public SharedPreferences preferences;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // With no network nothing is done, but START_STICKY still asks the system to restart the
        // service later.
        if (!isNetworkAvailable()) {
            return START_STICKY;
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String hardwareId = AppConfig.getHardwareId(getApplicationContext());
        String userToken = "";
        // The token key is derived from the encrypted email, so without a stored email userToken stays
        // empty.
        if (!preferences.getString("Email","").equals("")) {
            try {
                // The encrypted email becomes part of the key for the TokenID, so the two steps
                // must run in this order. Any failure leaves userToken empty.
                String emailKey = AppConfig.encryptToBase64(preferences.getString("Email",""), hardwareId + AppConfig.getKeyString());
                userToken = AppConfig.encryptToBase64(preferences.getString("TokenID",""), emailKey + hardwareId + AppConfig.getKeyString());
            } catch (Exception ignored) {
            }
        }

        // On the first run this only records the time, so an update check first happens on a later
        // start.
        if (shouldCheckAppUpdate(preferences.getLong("lastAppUpdatecheck", 0))) {
            String clientId = AppConfig.getHardwareId(getApplicationContext());
            String appHash = AppUtils.getAppHash();
            String appCode = "" + AppUtils.getAppCode();
            // shouldSuggestBook is consulted only when an update check runs, so its 120-hour clock
            // advances only then.
            String suggestFlag = shouldSuggestBook() ? "sgstbook" : ""; // suggest book

            new UpdateCheckTask(this).execute(clientId, appHash, appCode, hardwareId, userToken, suggestFlag);
        }


        return START_STICKY;
    }


}
