/*
 * Holds one text highlight of a book and converts it between database rows (Cursor and
 * ContentValues under the names in COLUMNS), JSON records exchanged with a server, and a
 * pipe-separated query string. upload works in the background: it reads recent unsynced rows
 * through BookDatabaseHelper, posts them as a JSON array, then applies the statuses in the reply
 * to the same database by deleting rows or marking them synced. download fetches one book's
 * highlights synchronously and, when the reply is non-empty, replaces that book's local rows. The
 * style int indexes the parallel STYLE_NAMES and STYLE_COLORS arrays.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.koushikdutta.ion.Ion;
import com.google.gson.JsonObject;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class HighlightEntry {

    /**
     * Column names shared by fromCursor and toContentValues; da, ei, hfn, bi and isws hold
     * dateAdded, extraId, hashFileName, bookIndex and syncState.
     */
    public static final String[] COLUMNS = { "id", "start", "end", "style", "text", "note", "da", "ei", "hfn", "bi", "isws","status" };

    /**
     * Both arrays are indexed by style, so their positions must stay aligned; styleIndex searches
     * STYLE_NAMES to map a name back to its index.
     */
    public static String[] STYLE_NAMES = { "", "highlight-blue", "highlight-green", "highlight-yellow", "highlight-red" } ; // Maps the styles to css style names
    public static String[] STYLE_COLORS = { "", "#b5d6fb", "#c9eb82", "#fbeb7e", "#f3b3c9" } ; // Maps styles to visual color representation

    /** Row ID */
    public int id;

    /** Start position */
    public int start;

    /** End position */
    public int end;

    /** Style of the highlight */
    public int style;

    /** Highlighted text */
    public String text;

    /** Note */
    public String note;

    /** Date added */
    public long dateAdded;

    /** Extra ID */
    public String extraId;

    /** Hashed file name */
    public String hashFileName;

    /** Book index */
    public int bookIndex;

    /** 1 once the server has the entry (all entries read from JSON), 0 while it waits for upload */
    public int syncState;

    /** Status of the highlight */
    public int status;

    /**
     * Reads each column by name, so the cursor's column order does not matter; the cursor must
     * already be positioned on a row, and only that row is read.
     */
    public static HighlightEntry fromCursor(Cursor cursor) {
        HighlightEntry highlight = new HighlightEntry();

        highlight.setId(cursor.getInt(cursor.getColumnIndex("id")));
        highlight.setStart(cursor.getInt(cursor.getColumnIndex("start")));
        highlight.setEnd(cursor.getInt(cursor.getColumnIndex("end")));
        highlight.setStyle(cursor.getInt(cursor.getColumnIndex("style")));
        highlight.setText(cursor.getString(cursor.getColumnIndex("text")));
        highlight.setNote(cursor.getString(cursor.getColumnIndex("note")));
        highlight.setDateAdded(cursor.getLong(cursor.getColumnIndex("da")));
        highlight.setExtraId(cursor.getString(cursor.getColumnIndex("ei")));
        highlight.setHashFileName(cursor.getString(cursor.getColumnIndex("hfn")));
        highlight.setBookIndex(cursor.getInt(cursor.getColumnIndex("bi")));
        highlight.setSyncState(cursor.getInt(cursor.getColumnIndex("isws")));
        highlight.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

        return highlight;
    }

    /**
     * Builds an entry from one server record. Any exception, such as a missing key making json.get
     * return null, is caught, and the entry is returned with the fields set so far and the rest at
     * their defaults.
     */
    public static HighlightEntry fromJson(JsonObject json) {
        HighlightEntry highlight = new HighlightEntry();
        try {
            // Id 0 marks a record not yet stored locally; syncState is forced to 1 for all JSON
            // entries.
            highlight.setId(0);
            highlight.setStart(json.get("start").getAsInt());
            highlight.setEnd(json.get("end").getAsInt());
            highlight.setStyle(json.get("style").getAsInt());
            highlight.setText(json.get("text").getAsString());
            highlight.setNote(json.get("note").getAsString());
            // Read as long, so a millisecond timestamp beyond int range survives here.
            highlight.setDateAdded(json.get("da").getAsLong());
            highlight.setExtraId(json.get("ei").getAsString());
            highlight.setHashFileName(json.get("hfn").getAsString());
            highlight.setBookIndex(json.get("bi").getAsInt());
            highlight.setSyncState(1);
            highlight.setStatus(json.get("status").getAsInt());
        } catch (Exception e) {
            e.getMessage();
        }

        return highlight;
    }

    /**
     * Converts elements in order; an element that is not a JSON object makes getAsJsonObject
     * throw, which is not caught here. An empty array yields an empty list.
     */
    public static List fromBatch(JsonArray jsonArray) {
        List highlights = new ArrayList();

        for(int i=0;i<jsonArray.size();i++) {
            highlights.add(HighlightEntry.fromJson(jsonArray.get(i).getAsJsonObject()));
        }

        return highlights;
    }

    public static void upload(final Context context) {
        // Without a network connection nothing is read or sent, and local rows are left unchanged.
        if (!AppConfig.isNetworkAvailable(context)) { return; }

        // This try covers only scheduling the task; exceptions thrown later inside the runnable or
        // the callback are not caught by it.
        try {
            AsyncTask.execute(() -> {
                final BookDatabaseHelper database = new BookDatabaseHelper(context);
                List<HighlightEntry> unsyncedHighlights = database.getRecentUnsyncedHighlights();
                // Sorts by ascending status before upload, so status 1 records come before status
                // 2 and 3 records.
                Collections.sort(unsyncedHighlights, (a,b)-> Integer.compare(a.getStatus(),b.getStatus()));
                JsonArray jsonRecords = new JsonArray();

                for(int i=0;i<unsyncedHighlights.size();i++){
                    jsonRecords.add(unsyncedHighlights.get(i).toJsonRecord());
                }

                String uploadUrl = ApiUrls.buildSahcwsUrl(UserSession.token,AppConfig.apiKey);

                // The request runs asynchronously; the callback captures the database helper
                // created above and uses it for the updates after the reply arrives.
                Ion.with(context)
                          .load(uploadUrl)
                          .setJsonArrayBody(jsonRecords)
                          .asJsonArray()
                          .setCallback((error, result) -> {
                                // On a failed request or an empty reply, no local row is deleted
                                // or marked synced.
                                if (error != null || result == null){ return; }

                                List highlights = HighlightEntry.fromBatch(result);

                                // Rows are matched by start, end, hashFileName and bookIndex
                                // rather than id, since fromJson sets id to 0. Status 1 deletes
                                // the local row, status 2 or 3 sets its sync state to 1, and any
                                // other status is ignored.
                                for(HighlightEntry hEntry : (List<HighlightEntry>)highlights){
                                    if(hEntry.getStatus() == 1) {
                                        database.deleteHighlight(hEntry.getStart(),hEntry.getEnd(),hEntry.getHashFileName(),hEntry.getBookIndex());
                                    }else if(hEntry.getStatus() == 2 || hEntry.getStatus() == 3){
                                        database.updateHighlightSyncState(hEntry.getStart(), hEntry.getEnd(), hEntry.getHashFileName(), hEntry.getBookIndex(), 1);
                                    }
                                }
                          });
            });
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Blocks the calling thread on get() until the reply arrives. A null or empty reply leaves
     * local highlights untouched. Only ExecutionException and InterruptedException are caught;
     * other exceptions reach the caller.
     */
    public static void download(final Context context, final int bookIndex) {
        try {
                    JsonArray jsonArray = Ion.with(context)
                            .load(ApiUrls.getBaseUrl())
                            .addQueries(ApiUrls.createGahotbParams(bookIndex, UserSession.token, AppConfig.apiKey))
                            .asJsonArray().get();

                    if(jsonArray!=null) {
                        if(jsonArray.size() > 0) {
                            List highlights = HighlightEntry.fromBatch(jsonArray);
                            final BookDatabaseHelper database = new BookDatabaseHelper(context);
                            // Deleting before inserting keeps the book from holding both old and
                            // new copies of a highlight; every inserted entry carries id 0 and
                            // syncState 1 from fromJson.
                            database.deleteHighlightsForBook(bookIndex);
                            database.insertHighlights(highlights);
                        }
                    }

        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field, id included, under the names in COLUMNS, so fromCursor can read the row
     * back.
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id", id);
        contentValues.put("start", start);
        contentValues.put("end", end);
        contentValues.put("style", style);
        contentValues.put("text", text);
        contentValues.put("note", note);
        contentValues.put("da", dateAdded);
        contentValues.put("ei", extraId);
        contentValues.put("hfn", hashFileName);
        contentValues.put("bi", bookIndex);
        contentValues.put("isws", syncState);
        contentValues.put("status", status);

        return contentValues;
    }


    /**
     * Leaves out id and syncState, which are local only; fromJson fills them itself.
     */
    public JsonObject toJsonRecord() {
        JsonObject jsonRecord = new JsonObject();

        try {
            jsonRecord.addProperty("start", start);
            jsonRecord.addProperty("end", end);
            jsonRecord.addProperty("style", style);
            jsonRecord.addProperty("text",text);
            jsonRecord.addProperty("note",note);
            jsonRecord.addProperty("da",dateAdded);
            jsonRecord.addProperty("ei",extraId);
            jsonRecord.addProperty("hfn",hashFileName);
            jsonRecord.addProperty("bi",bookIndex);
            jsonRecord.addProperty("status", status);
        } catch (Exception e) { }

        return jsonRecord;
    }

    /**
     * Each highlight becomes a pipe-prefixed segment of dollar-separated fields, ending in an
     * empty field and the literal word text rather than the highlight's own text. For example,
     * start 10, end 20, id 5 and style 2 give type:textContent|10$20$5$highlight-green$$text. An
     * empty list returns an empty string without the type prefix.
     */
    public static String buildQuery(List<HighlightEntry> highlights) {
        if (highlights.size() == 0) {
            return "";
        }
        StringBuilder query = new StringBuilder("type:textContent");

        for (HighlightEntry highlight : highlights) {
            query.append("|" + highlight.getStart() + "$" + highlight.getEnd() + "$" + highlight.getId() + "$" + highlight.getStyleName() + "$$" + "text");
        }

        return query.toString();
    }

    /**
     * Inverse of getStyleName: highlight-yellow gives 3, and a name not in STYLE_NAMES gives -1.
     */
    public static int styleIndex(String styleName) {
        return Arrays.asList(STYLE_NAMES).indexOf(styleName);
    }

    public void setExtraId(String extraId) {
        this.extraId = extraId;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setHashFileName(String hashFileName) {
        this.hashFileName = hashFileName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSyncState(int syncState) {
        this.syncState = syncState;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBookIndex(int bookIndex) {
        this.bookIndex = bookIndex;
    }

    /**
     * Style indexes STYLE_COLORS directly, so 3 gives #fbeb7e, and a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getStyleColor() {
        return STYLE_COLORS[style];
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public String getExtraId() {
        return extraId;
    }

    public int getEnd() {
        return end;
    }

    public String getHashFileName() {
        return hashFileName;
    }

    public int getId() {
        return id;
    }


    public String getNote() {
        return note;
    }

    public int getStart() {
        return start;
    }

    public int getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * Follows the same indexing rule as getStyleColor, applied to STYLE_NAMES.
     */
    public String getStyleName() {
        return STYLE_NAMES[style];
    }

    public int getBookIndex() {
        return bookIndex;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
