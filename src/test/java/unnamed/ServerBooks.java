/*
 * Builds book and audio-chapter JSON objects in the shape the server sends, with the fields
 * encrypted by AppConfig.encryptToBase64 for tests that parse them. Per-user fields use a key made
 * from USER, PROFILE and the app key string, and general fields use the app key string alone.
 * chapter() objects go into the ab array of book().
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Book objects shaped and encrypted as the server sends them (keys as BookRecord.parseFromServer reads them). */
final class ServerBooks {
    static final String USER = "reader@example.com";
    static final String PROFILE = "42";

    static String enc(String value, String key) {
        return AppConfig.encryptToBase64(value, key);
    }

    static JsonObject book(int id, String title, int type, boolean sample, JsonArray chapters) {
        String s = AppConfig.getKeyString();
        String u = USER + PROFILE + s;
        JsonObject o = new JsonObject();
        o.addProperty("bti", enc(String.valueOf(type), s));
        o.addProperty("ei", enc(String.valueOf(id), u));
        o.addProperty("en", enc(title, u));
        o.addProperty("an", enc("Author " + id, u));
        o.addProperty("du", enc("http://127.0.0.1/files/" + id, s));
        o.addProperty("fn", enc(id + (type == 2 ? ".pdf" : ".epub"), s));
        o.addProperty("dk", "dk" + id);
        o.addProperty("ln", enc("fa", u));
        o.addProperty("tp", enc("10", u));
        o.addProperty("ia", enc("http://127.0.0.1/covers/" + id + ".jpg", u));
        o.addProperty("ias", enc("http://127.0.0.1/covers/" + id + "s.jpg", s));
        o.addProperty("tc", enc("3", s));
        o.addProperty("sb", enc(String.valueOf(sample), id + USER + PROFILE + s));
        o.addProperty("ir", enc("false", u));
        o.addProperty("ig", enc("true", s));
        o.addProperty("mlci", enc("0", s));
        o.addProperty("lrd", enc(String.valueOf(id), s));
        // A null chapter list still yields an ab field, holding an empty array.
        o.add("ab", chapters == null ? new JsonArray() : chapters);
        return o;
    }

    static JsonObject chapter(int id, String title) {
        String s = AppConfig.getKeyString();
        JsonObject o = new JsonObject();
        o.addProperty("abtocid", enc(String.valueOf(id), s));
        o.addProperty("abtocct", enc(title, s));
        o.addProperty("abtoccfn", enc(id + ".mp3", s));
        o.addProperty("abtoccfs", enc("1.5", s));
        o.addProperty("abtocs", enc("1", s));
        o.addProperty("abtocd", enc("60000", s));
        o.addProperty("abtocis", enc("true", s));
        return o;
    }
}
