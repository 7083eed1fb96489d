package unnamed;

import android.os.AsyncTask;

import com.koushikdutta.ion.Ion;
import com.veltaren.SignupActivity;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the sign-up form (first name, last name, email, password, device salt) to the server's
 * "signup" act and hands the reply ({"Result", "Name", "AccountId"}) to the activity; null when the
 * request fails.
 */
public class SignupTask extends AsyncTask<String, Void, JSONObject> {
    private final SignupActivity activity;

    public SignupTask(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    protected JSONObject doInBackground(String... fields) {
        Map<String, List<String>> params = new HashMap<>();
        params.put("act", Collections.singletonList("signup"));
        params.put("fn", Collections.singletonList(fields[0]));
        params.put("ln", Collections.singletonList(fields[1]));
        params.put("user", Collections.singletonList(AppConfig.encryptToBase64(fields[2], AppConfig.getKeyString())));
        // The password is keyed with the email followed by the key string, so its value depends on
        // both.
        params.put("p1", Collections.singletonList(AppConfig.encryptToBase64(fields[3], fields[2] + AppConfig.getKeyString())));
        params.put("ds", Collections.singletonList(fields[4]));
        params.put("v", Collections.singletonList(AppConfig.apiKey));
        try {
            // Blocks the background thread until the reply; a network error or a reply that is not
            // a JSON object gives null.
            return new JSONObject(Ion.with(activity).load(ApiUrls.getBaseUrl()).setBodyParameters(params).asString().get());
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on the main thread, with null as well.
        activity.handleSignupResponse(result);
    }
}
