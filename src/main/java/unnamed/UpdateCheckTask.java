package unnamed;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.veltaren.MainService;
import com.veltaren.main.MainActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The background update check: sends the client id, package hash, version code, device key, the
 * encrypted token and the book-suggestion flag to the server's "uc" act. A reply with a MessageId
 * not seen before becomes a notification that opens its Url in the store, and its delivery is
 * reported back.
 */
public class UpdateCheckTask extends AsyncTask<String, Void, JsonObject> {
    /**
     * values must come in this order; values[0], the client id, is kept for the delivery report.
     */
    private static final String[] KEYS = {"cid", "ah", "ac", "dk", "tk", "sg"};
    private final MainService service;
    private String clientId;

    public UpdateCheckTask(MainService service) {
        this.service = service;
    }

    @Override
    protected JsonObject doInBackground(String... values) {
        clientId = values[0];
        Map<String, List<String>> params = new HashMap<>();
        params.put("act", Collections.singletonList("uc"));
        for (int i = 0; i < KEYS.length; i++) params.put(KEYS[i], Collections.singletonList(values[i]));
        try {
            // Blocks the background thread until the reply; any failure gives null, which
            // onPostExecute ignores.
            return Ion.with(service.getApplicationContext()).load(ApiUrls.getBaseUrl()).setBodyParameters(params).asJsonObject().get();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonObject reply) {
        // A reply without MessageId carries no message, and nothing is shown.
        if (reply == null || !reply.has("MessageId")) return;
        String messageId = reply.get("MessageId").getAsString();
        // An id seen before is neither shown nor reported again, so each message notifies once.
        if (service.checkAndRecordMessageId(messageId)) return;
        Intent intent = new Intent(service, MainActivity.class);
        // Url, Title and Text are required: get returns null for a missing one, and getAsString
        // then throws NullPointerException.
        intent.putExtra("url", reply.get("Url").getAsString());
        intent.putExtra("title", reply.get("Title").getAsString());
        service.showNotification(reply.get("Title").getAsString(), reply.get("Text").getAsString(), intent);
        // DeliveryId and Type are optional and are sent as empty strings; the time is milliseconds
        // since the epoch.
        service.reportDelivery(messageId, clientId, reply.has("DeliveryId") ? reply.get("DeliveryId").getAsString() : "",
                String.valueOf(System.currentTimeMillis()), reply.has("Type") ? reply.get("Type").getAsString() : "");
    }
}
