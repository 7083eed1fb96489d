/*
 * Carries one collection's id and title between three forms: database rows, server JSON, and
 * ContentValues for writes. All three use the same two keys listed in COLUMNS.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;

/** A shelf of My Library: table MyLibraryCollections, server object {mlcid, ct}. */
public class MyLibraryCollection {
    public static final String[] COLUMNS = {"mlcid", "ct"};

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public static MyLibraryCollection fromCursor(Cursor cursor) {
        MyLibraryCollection collection = new MyLibraryCollection();
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor was queried
        // without these columns.
        collection.setId(cursor.getInt(cursor.getColumnIndexOrThrow("mlcid")));
        collection.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("ct")));
        return collection;
    }

    public static MyLibraryCollection fromJson(JsonObject json) {
        MyLibraryCollection collection = new MyLibraryCollection();
        // A missing key makes get return null, so this line throws NullPointerException.
        collection.setId(json.get("mlcid").getAsInt());
        collection.setTitle(json.get("ct").getAsString());
        return collection;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Writes the same keys that fromCursor reads, so a saved row reads back unchanged.
        values.put("mlcid", id);
        values.put("ct", title);
        return values;
    }
}
