package stubserver;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.function.BooleanSupplier;

import unnamed.ApiUrls;
import unnamed.AppConfig;
import unnamed.UserSession;

/**
 * Starts the store stand-in on a free port and signs a user in as the sign-in page would; as a
 * JUnit rule, around each test, signing out and stopping the server after it.
 */
public final class SignedIn extends ExternalResource {
    public static final String EMAIL = "reader@example.com";

    public StoreServer server;
    private Context context;

    public SignedIn() {
    }

    /**
     * For direct use: signs in at once, and the caller must stop the server.
     */
    public SignedIn(Context context) throws Exception {
        start(context);
    }

    @Override
    protected void before() throws Exception {
        start(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        server.stop();
        // the session is static and outlives this test's application
        UserSession.saveLogin("", "", "", "", context, false);
        // Called after saveLogin, as in start(), so the static session follows the login just
        // stored.
        UserSession.onLoggedIn(context);
    }

    private void start(Context context) throws Exception {
        this.context = context;
        // Port 0 lets the system pick a free port; baseUrl() reports the one chosen.
        server = StoreServer.start(0);
        // Set before signing in, so every address ApiUrls builds afterwards points at this server.
        AppConfig.setServiceUrl(context, server.baseUrl());
        String token = server.addUser(EMAIL, "Reader");
        UserSession.saveLogin(token, EMAIL, "Reader", server.accountId(EMAIL), context, true);
        UserSession.onLoggedIn(context);
    }

    /** Sends one API request as the app builds it (ApiUrls), the way another of the user's devices would. */
    public JsonElement call(Map params) throws Exception {
        // get() blocks until the reply arrives and throws if the request fails.
        return JsonParser.parseString(Ion.with(context).load(ApiUrls.getBaseUrl()).setBodyParameters(params).asString().get());
    }

    /** Adds books to the library as the store's add-to-library link does (a priced book as a sample). */
    public void add(int... ids) throws Exception {
        for (int id : ids) call(ApiUrls.createPurchaseParams(UserSession.email, UserSession.token, UserSession.profileId, AppConfig.apiKey, String.valueOf(id)));
    }

    /** Idles the main looper, where Ion delivers its callbacks, until the condition holds (30 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked before each round; the 10 ms sleep gives Ion's background
        // threads time to finish.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Robolectric runs the main looper only when told to, so without this the callbacks
            // would never arrive.
            ShadowLooper.idleMainLooper();
        }
    }
}
