/*
 * Tests how the app handles push messages, the notification job and the periodic update check, all
 * against the signed-in session that the SignedIn rule provides. Each test drives one service
 * directly, by calling its callbacks the way the system would. It then polls with SignedIn.await
 * for work done on other threads. Results are read from the default preferences, from the shadow
 * NotificationManager, or from what session.server has recorded.
 */
package com.veltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.veltaren.main.MainActivity;
import com.veltaren.services.MyFirebaseMessagingService;
import com.veltaren.services.NotificationJobService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import stubserver.SignedIn;
import unnamed.AppConfig;

/** Push messages, the notification job and the background update check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * The Robolectric application, shared by every test. Preferences written through it stay
     * visible until Robolectric resets them between tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every notification that is posted. Its size()
     * is how each test counts what the code under test has shown.
     */
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * JUnit wraps each test in this rule. Its server field is the backend that the app under test
     * is pointed at.
     */
    @Rule
    public final SignedIn session = new SignedIn();

    @Before
    public void deviceId() {
        // Gives any code that reads ANDROID_ID the same known value in every test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @Test
    public void pushMessageNotifiesAndOpensStoreWithUrl() throws Exception {
        // setupService creates the service and runs onCreate before the test calls its callbacks
        // directly.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onNewToken("push-token-1");
        // The default of "" keeps a missing key from matching, so this check passes only if
        // onNewToken stored the token under AppConfig.fcmTokenKey.
        assertEquals("push-token-1", PreferenceManager.getDefaultSharedPreferences(context).getString(AppConfig.fcmTokenKey, ""));
        // The message has both a data map with a url entry and a notification payload; the next
        // block shows that only the payload leads to a notification.
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("url", session.server.baseUrl() + "/store?book=104"),
                new RemoteMessage.Notification("New book", "Winter Harbour is out", null, null)));
        // Posting may finish on another thread, so the test polls until exactly one notification
        // exists.
        SignedIn.await(() -> shadowOf(notifications).size() == 1);
        // contentIntent is a PendingIntent; its saved Intent is what a tap on the notification
        // would start.
        Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(session.server.baseUrl() + "/store?book=104", opens.getStringExtra("url"));
        // a data-only message shows nothing
        service.onMessageReceived(new RemoteMessage(Collections.singletonMap("url", "x"), null));
        // The count is still 1 after the data-only message.
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void notificationJobInAProcessThatNoScreenStartedSendsPushTokenAndStartsUpdateCheck() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppConfig.fcmTokenKey, "push-token-2").apply();
        // the system starts the job in a new process: only the application is created first
        AppConfig.baseUrl = null;
        // Running attachBaseContext on a fresh MyApplication plays the part of process start.
        // Because baseUrl was cleared just before, the token below can reach the server only if
        // this startup sets the service URL again.
        new MyApplication().attachBaseContext(((android.app.Application) context).getBaseContext());
        NotificationJobService job = Robolectric.setupService(NotificationJobService.class);
        // the work is done when it returns, so the job is finished
        assertFalse(job.onStartJob(null));
        // The server records the push token it receives for SignedIn.EMAIL. The test waits until
        // that value is the token stored above.
        SignedIn.await(() -> "push-token-2".equals(session.server.pushToken(SignedIn.EMAIL)));
        // Besides sending the token, the job must have asked to start MainService. This is the
        // next started service the shadow application recorded.
        assertEquals(MainService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void updateCheckSuggestsBookOnceAndReportsDelivery() throws Exception {
        // 200 hours ago, which is 720,000,000 ms. That is well outside the 60-hour window, so both
        // checks below are due.
        long old = System.currentTimeMillis() - 200L * 3600 * 1000;
        // Both time stamps are set back, so the update check and the book suggestion both run on
        // the first start.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("lastAppUpdatecheck", old).putLong("lastSuggestBook", old).apply();
        MainService service = Robolectric.setupService(MainService.class);
        service.onStartCommand(new Intent(context, MainService.class), 0, 1);
        // The server records a delivery report once the suggestion has been shown, so exactly one
        // report means a single suggestion went out.
        SignedIn.await(() -> session.server.delivered().size() == 1);
        assertEquals(1, shadowOf(notifications).size());
        // "android.text" is the Notification.EXTRA_TEXT key. The suggestion must carry some body
        // text.
        assertTrue(shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text").length() > 0);
        // a check within 60 hours sends nothing
        service.onStartCommand(new Intent(context, MainService.class), 0, 2);
        // Nothing can be awaited when the expectation is that nothing happens, so the test gives
        // the second start a fixed 300 ms.
        Thread.sleep(300);
        assertEquals(1, session.server.delivered().size());
    }

    @Test
    public void aShorterMessageIdIsNotTakenForALongerOneSeenBefore() {
        MainService service = Robolectric.setupService(MainService.class);
        // The test sets the field directly so that the method reads and writes the default
        // preferences.
        service.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The method returns false for an id it has not seen yet and records it. "123" is new
        // here.
        assertFalse(service.checkAndRecordMessageId("123"));
        // "12" is a prefix of the stored "123" but must still count as new. This shows that the
        // check compares whole ids, not substrings.
        assertFalse(service.checkAndRecordMessageId("12"));
        // "123" was recorded by the first call, so it is now reported as seen.
        assertTrue(service.checkAndRecordMessageId("123"));
    }
}
