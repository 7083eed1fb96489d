/*
 * Posts store notifications on one channel. Both show methods build through builder, which ensures
 * the channel exists and attaches the tap PendingIntent, then post through notify under the
 * caller's tag. The image variant posts only from its background task's finish callback, with the
 * downloaded bitmap as large icon and expanded picture.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.veltaren.R;
import com.veltaren.main.MainActivity;

import java.io.InputStream;
import java.net.URL;

/** Start-up of the app's notification channel, and the store's notifications (plain or with an image). */
public class AppInitializer {
    /**
     * The channel and every builder use this id; on Android O and later a notification is posted
     * only to a channel that exists with this id.
     */
    public static final String CHANNEL_ID = "veltaren";

    public final Context context;

    public AppInitializer(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /** A tap opens the given intent. */
    public void showNotification(String title, String body, Intent intent, String tag) {
        notify(tag, builder(title, body, intent));
    }

    /** Fetches the image off the main thread; a tap opens the store page url with its title. */
    public void showImageNotification(String title, String body, String imageUrl, String url, String extra, String tag, String pageTitle) {
        Intent intent = new Intent(context, MainActivity.class);
        // Extras are added only when non-empty, so MainActivity then finds no url or title extra
        // at all.
        if (!url.equals("")) intent.putExtra("url", url);
        if (!pageTitle.equals("")) intent.putExtra("title", pageTitle);
        new TaskFactory.BackgroundTask<Bitmap>().inBackground(() -> {
            try (InputStream in = new URL(imageUrl).openStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }).onFinished(image -> notify(tag, builder(title, body, intent).setLargeIcon(image)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image)))).build().execute();
    }

    private NotificationCompat.Builder builder(String title, String body, Intent intent) {
        // Re-creating a channel with an existing id adds no second one, so this only makes sure
        // the channel exists before the builder names it.
        init(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A clock-based request code gives each notification its own PendingIntent; a shared one
        // would have its extras replaced by the latest intent under FLAG_UPDATE_CURRENT.
        PendingIntent tap = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(tap);
    }

    private void notify(String tag, NotificationCompat.Builder builder) {
        // A new id per call keeps notifications with the same tag from replacing each other; the
        // remainder keeps the value between 0 and Integer.MAX_VALUE - 1, so the int cast stays
        // non-negative.
        NotificationManagerCompat.from(context).notify(tag, (int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
