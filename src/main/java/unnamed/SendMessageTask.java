/*
 * Posts a delivery report to the API base URL on a background thread: the act is fixed to smd, and
 * each of the five KEYS takes the argument at its position. The reply is awaited and dropped, and
 * failures of the request are swallowed, so callers learn nothing of the outcome.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.koushikdutta.ion.Ion;
import com.veltaren.MainService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reports to the server ("smd" act) that a message was delivered: type, message id, phone id, delivery id, time. */
public class SendMessageTask extends AsyncTask<String, Void, Void> {
    private static final String[] KEYS = {"type", "messageid", "phoneId", "DeliveryId", "deliveryTime"};
    private final Context context;

    public SendMessageTask(Context context, MainService service) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... values) {
        Map<String, List<String>> params = new HashMap<>();
        params.put("act", Collections.singletonList("smd"));
        // Needs at least five arguments in KEYS order; fewer throw here, before the try.
        for (int i = 0; i < KEYS.length; i++) params.put(KEYS[i], Collections.singletonList(values[i]));
        try {
            Ion.with(context.getApplicationContext()).load(ApiUrls.getBaseUrl()).setBodyParameters(params).asJsonObject().get();
        } catch (Exception ignored) {
        }
        return null;
    }
}
