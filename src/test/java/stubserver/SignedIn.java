package stubserver;

import android.content.Context;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import unnamed.AppConfig;
import unnamed.UserSession;

/** Starts the store stand-in on a free port and signs a user in as the sign-in page would. */
public final class SignedIn {
    public static final String EMAIL = "reader@example.com";

    public final StoreServer server;

    public SignedIn(Context context) throws Exception {
        server = StoreServer.start(0);
        AppConfig.setServiceUrl(context, server.baseUrl());
        String token = server.addUser(EMAIL, "Reader");
        UserSession.saveLogin(token, EMAIL, "Reader", server.accountId(EMAIL), context, true);
        UserSession.onLoggedIn(context);
    }

    /** Idles the main looper, where Ion delivers its callbacks, until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
