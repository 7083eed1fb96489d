/*
 * Moves one book's data between three forms: database rows keyed by short column names, a server
 * JSON object whose values are mostly encrypted, and the BookData object handed to other code.
 * fromCursor and toContentValues read and write the same 21 keys. parseFromServer decrypts most
 * server values as it copies them. fileUrl, fileName, downloadKey and sampleInfo are kept exactly
 * as received. getFileUrl, getFileName and parseSampleFlag decrypt on each call, so a record keeps
 * the same raw strings whether it came from the server or from the database. toBookData joins
 * these paths and turns the record into the form other code uses.
 */
package unnamed;

import com.google.gson.JsonObject;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.veltaren.data.BookData;

import java.util.List;

/**
 * The fields are public and also have getters and setters; every method in this class reads and
 * writes the fields directly or through those accessors without any checks.
 */
public class BookRecord {
    public int bookType;
    public int bookId;
    public String bookTitle;
    public String authorName;
    public String fileUrl;
    public String fileName;
    public String downloadKey;
    public String language;
    public int totalPage;
    public String imageUrl;
    public String imageSquareUrl;
    public int totalComments;
    public String sampleInfo;
    public boolean isRead;
    public boolean isVisible;
    public int collectionId;
    public int lastReadDate;
    public int lastReadEnd;
    public String lastReadHash;
    public int commentCount;
    public int saleType;

    /**
     * Lists the same 21 keys, in the same order, that fromCursor reads and toContentValues writes,
     * so a change to a key has to be made in all three places.
     */
    public static final String[] columnNames = {
        "bti",
        "bi",
        "bt",
        "an",
        "fu",
        "fn",
        "dk",
        "ld",
        "tp",
        "iu",
        "ius",
        "tc",
        "ibs",
        "ir",
        "ig",
        "mlci",
        "lrd",
        "lre",
        "lrhf",
        "thec",
        "cheiot"
    };

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, so the cursor must carry all 21
     * columns from columnNames; the cursor has to be already positioned on a row.
     */
    public static BookRecord fromCursor(Cursor cursor) {
        BookRecord rec = new BookRecord();
        rec.setBookType(cursor.getInt(cursor.getColumnIndex("bti")));
        rec.setBookId(cursor.getInt(cursor.getColumnIndex("bi")));
        rec.setBookTitle(cursor.getString(cursor.getColumnIndex("bt")));
        rec.setAuthorName(cursor.getString(cursor.getColumnIndex("an")));
        rec.setFileUrl(cursor.getString(cursor.getColumnIndex("fu")));
        rec.setFileName(cursor.getString(cursor.getColumnIndex("fn")));
        rec.setDownloadKey(cursor.getString(cursor.getColumnIndex("dk")));
        rec.setLanguage(cursor.getString(cursor.getColumnIndex("ld")));
        rec.setTotalPage(cursor.getInt(cursor.getColumnIndex("tp")));
        rec.setImageUrl(cursor.getString(cursor.getColumnIndex("iu")));
        rec.setImageSquareUrl(cursor.getString(cursor.getColumnIndex("ius")));
        rec.setTotalComments(cursor.getInt(cursor.getColumnIndex("tc")));
        rec.setSampleInfo(cursor.getString(cursor.getColumnIndex("ibs")));
        // toContentValues stores the two booleans, which come back here as integers; any value
        // above 0 counts as true, so 1 reads as true and 0 as false.
        rec.setRead(cursor.getInt(cursor.getColumnIndex("ir")) > 0);
        rec.setVisible(cursor.getInt(cursor.getColumnIndex("ig")) > 0);
        rec.setCollectionId(cursor.getInt(cursor.getColumnIndex("mlci")));
        rec.setLastReadDate(cursor.getInt(cursor.getColumnIndex("lrd")));
        rec.setLastReadEnd(cursor.getInt(cursor.getColumnIndex("lre")));
        rec.setLastReadHash(cursor.getString(cursor.getColumnIndex("lrhf")));
        rec.setCommentCount(cursor.getInt(cursor.getColumnIndex("thec")));
        rec.setSaleType(cursor.getInt(cursor.getColumnIndex("cheiot")));
        return rec;
    }

    /**
     * Returns the first element whose bookId equals id, or null when none does or the list is
     * empty; both branches give the same result. Streams need API level 24 (Android N), so older
     * devices use the plain loop. The raw List is cast, so every element must be a BookRecord.
     */
    public static BookRecord findByBookId(final List list, final int id) {
        BookRecord result = null;
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            for (BookRecord book: (List<BookRecord>) list) {
                if (book.getBookId() == id) {
                    result = book;
                    break;
                }
            }
        } else {
            result = ((List<BookRecord>) list)
                .stream()
                .filter((item) -> id == item.getBookId())
                .findFirst().orElse(null);
        }
        return result;
    }

    /**
     * Gson's JsonObject.get returns null for an absent key, so each key read here must be present
     * or getAsString throws. Integer.parseInt throws NumberFormatException on non-numeric text.
     * Boolean.parseBoolean gives false for anything but "true", ignoring case. Several server keys
     * differ from the column keys: bookId comes from "ei", title from "en", fileUrl from "du",
     * language from "ln", imageUrl from "ia", imageSquareUrl from "ias" and sampleInfo from "sb".
     * Any exception reaches the caller unchanged.
     */
    public static BookRecord parseFromServer(JsonObject data, String email, String profileId) {
        BookRecord rec = new BookRecord();
        try {
            // Each field from the server is decrypted with one of two keys: the key suffix alone,
            // or the email plus profile id plus suffix. Which key goes with which field must match
            // the server side, so a field can't be moved to the other key here alone.
            rec.setBookType(Integer.parseInt(AppConfig.decrypt(data.get("bti").getAsString(), AppConfig.getKeyString())));
            rec.setBookId(Integer.parseInt(AppConfig.decrypt(data.get("ei").getAsString(), email + profileId + AppConfig.getKeyString())));
            rec.setBookTitle(AppConfig.decrypt(data.get("en").getAsString(), email + profileId + AppConfig.getKeyString()));
            rec.setAuthorName(AppConfig.decrypt(data.get("an").getAsString(), email + profileId + AppConfig.getKeyString()));
            // These three values are not decrypted here. getFileUrl and getFileName decrypt
            // fileUrl and fileName later with the key suffix alone.
            rec.setFileUrl(data.get("du").getAsString());
            rec.setFileName(data.get("fn").getAsString());
            rec.setDownloadKey(data.get("dk").getAsString());
            rec.setLanguage(AppConfig.decrypt(data.get("ln").getAsString(), email + profileId + AppConfig.getKeyString()));
            rec.setTotalPage(Integer.parseInt(AppConfig.decrypt(data.get("tp").getAsString(), email + profileId + AppConfig.getKeyString())));
            rec.setImageUrl(AppConfig.decrypt(data.get("ia").getAsString(), email + profileId + AppConfig.getKeyString()));
            rec.setImageSquareUrl(AppConfig.decrypt(data.get("ias").getAsString(), AppConfig.getKeyString()));
            rec.setTotalComments(Integer.parseInt(AppConfig.decrypt(data.get("tc").getAsString(), AppConfig.getKeyString())));
            // Stored still encrypted; parseSampleFlag decrypts it later with a key that also
            // starts with the book id.
            rec.setSampleInfo(data.get("sb").getAsString());
            rec.setRead(Boolean.parseBoolean(AppConfig.decrypt(data.get("ir").getAsString(), email + profileId + AppConfig.getKeyString())));
            rec.setVisible(Boolean.parseBoolean(AppConfig.decrypt(data.get("ig").getAsString(), AppConfig.getKeyString())));
            rec.setCollectionId(Integer.parseInt(AppConfig.decrypt(data.get("mlci").getAsString(), AppConfig.getKeyString())));
            rec.setLastReadDate(Integer.parseInt(AppConfig.decrypt(data.get("lrd").getAsString(), AppConfig.getKeyString())));
            // The last-read end, hash, comment count and sale type are not read from the server
            // and start at 0 or the empty string.
            rec.setLastReadEnd(0);
            rec.setLastReadHash("");
            rec.setCommentCount(0);
            rec.setSaleType(0);
        } catch (Exception err) {
            throw err;
        }
        return rec;
    }

    /**
     * Throws NullPointerException if any string field on this record is null. Author name is not
     * compared.
     */
    public boolean sameContent(BookRecord rec) {
        // Beyond what the comment above says, every other field is compared, including
        // lastReadEnd, lastReadHash, commentCount and saleType. Because parseFromServer sets those
        // four to 0 or "", a freshly parsed record only matches a stored one whose four values
        // still hold those defaults. A null rec also throws NullPointerException.
        return bookId == rec.bookId
            && bookTitle.equals(rec.bookTitle)
            && bookType == rec.bookType
            && saleType == rec.saleType
            && downloadKey.equals(rec.downloadKey)
            && fileName.equals(rec.fileName)
            && fileUrl.equals(rec.fileUrl)
            && imageUrl.equals(rec.imageUrl)
            && imageSquareUrl.equals(rec.imageSquareUrl)
            && sampleInfo.equals(rec.sampleInfo)
            && isVisible == rec.isVisible
            && isRead == rec.isRead
            && language.equals(rec.language)
            && lastReadDate == rec.lastReadDate
            && lastReadEnd == rec.lastReadEnd
            && lastReadHash.equals(rec.lastReadHash)
            && collectionId == rec.collectionId
            && totalComments == rec.totalComments
            && commentCount == rec.commentCount
            && totalPage == rec.totalPage;
    }

    /**
     * getFileUrl, getFileName and the sample flag give decrypted values here. Status, read point and price are
     * fixed. Type 3 also loads the chapter list from the database.
     */
    public BookData toBookData(Context ctx) {
        BookData result = new BookData();
        // All three of these getters return the stored values unchanged.
        result.EbookId = getBookId();
        result.BookTitle = getBookTitle();
        result.AuthorName = getAuthorName();
        result.Status = "";
        result.FileUrl = getFileUrl();
        result.FileName = getFileName();
        result.Dk = getDownloadKey();
        result.Language = getLanguage();
        result.LastReadPoint = "";
        result.TotalPage = getTotalPage();
        result.ImageUrl = getImageUrl();
        result.ImageAddressSquare = getImageSquareUrl();
        result.TotalComments = getTotalComments();
        // The decrypt key is built from UserSession's email and profile id at call time. The flag
        // comes out true only if those match the values the text was encrypted with and the
        // decrypted text reads "true".
        result.IsBookSample = String.valueOf(parseSampleFlag(UserSession.email, UserSession.profileId));
        result.IsRead = String.valueOf(isRead());
        result.Price = "0";
        // IsVisible is always true here, whatever this record's isVisible field holds.
        result.IsVisible = true;
        // Only type 3 gets chapters. A new BookDatabaseHelper is created on each call to read them
        // by bookId.
        if (getBookType() == 3) {
            result.audioBooksTableOfContents = new BookDatabaseHelper(ctx).getAudioBookChapters(bookId);
        }
        return result;
    }

    /**
     * Each value goes under the key fromCursor reads back. The booleans are put as Boolean values,
     * which fromCursor then reads as integers.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("bti", bookType);
        values.put("bi", bookId);
        values.put("bt", bookTitle);
        values.put("an", authorName);
        values.put("fu", fileUrl);
        values.put("fn", fileName);
        values.put("dk", downloadKey);
        values.put("ld", language);
        values.put("tp", totalPage);
        values.put("iu", imageUrl);
        values.put("ius", imageSquareUrl);
        values.put("tc", totalComments);
        values.put("ibs", sampleInfo);
        // Stored through the Boolean overload of put; fromCursor turns any integer above 0 back
        // into true.
        values.put("ir", isRead);
        values.put("ig", isVisible);
        values.put("mlci", collectionId);
        values.put("lrd", lastReadDate);
        values.put("lre", lastReadEnd);
        values.put("lrhf", lastReadHash);
        values.put("thec", commentCount);
        values.put("cheiot", saleType);
        return values;
    }

    /**
     * The key is the book id as text followed by email, profile id and the key suffix. For book id
     * 42 it starts with "42". A different email or profile id gives a different key, and then any
     * decrypted text other than "true" yields false. The result is a boxed Boolean; toBookData
     * passes it to String.valueOf.
     */
    public Boolean parseSampleFlag(String email, String profileId) {
        return Boolean.parseBoolean(AppConfig.decrypt(sampleInfo, String.valueOf(bookId) + email + profileId + AppConfig.getKeyString()));
    }

    public int getBookId() {
        return bookId;
    }

    public int getBookType() {
        return bookType;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getBookTitle() {
        return bookTitle;
    }

    public String getDownloadKey() {
        return downloadKey;
    }

    /**
     * Returns fileName as stored, still in the form received from the server; toContentValues and
     * sameContent use the field directly in this form.
     */
    public String getFileNameRaw() {
        return fileName;
    }

    /**
     * Decrypts on every call with the key suffix alone. Unlike the per-user fields in
     * parseFromServer, no email or profile id is part of this key.
     */
    public String getFileName() {
        return AppConfig.decrypt(fileName, AppConfig.getKeyString());
    }

    /**
     * Returns fileUrl as stored, still in the form received from the server.
     */
    public String getFileUrlRaw() {
        return fileUrl;
    }

    /**
     * Decrypts on every call with the same key-suffix-only key as getFileName.
     */
    public String getFileUrl() {
        return AppConfig.decrypt(fileUrl, AppConfig.getKeyString());
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageSquareUrl() {
        return imageSquareUrl;
    }

    public String getLanguage() {
        return language;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalComments() {
        return totalComments;
    }

    /**
     * Returns the still-encrypted text. parseSampleFlag is what turns it into a boolean.
     */
    public String getSampleInfo() {
        return sampleInfo;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getLastReadDate() {
        return lastReadDate;
    }

    public int getLastReadEnd() {
        return lastReadEnd;
    }

    public String getLastReadHash() {
        return lastReadHash;
    }

    public int getSaleType() {
        return saleType;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public void setSaleType(int saleType) {
        this.saleType = saleType;
    }

    public void setDownloadKey(String downloadKey) {
        this.downloadKey = downloadKey;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageSquareUrl(String imageSquareUrl) {
        this.imageSquareUrl = imageSquareUrl;
    }

    public void setSampleInfo(String sampleInfo) {
        this.sampleInfo = sampleInfo;
    }

    /**
     * Writes the isVisible field. toContentValues stores it under "ig", and fromCursor reads it
     * back from there.
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Writes the isRead field. toContentValues stores it under "ir", and fromCursor reads it back
     * from there.
     */
    public void setRead(boolean read) {
        isRead = read;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastReadDate(int lastReadDate) {
        this.lastReadDate = lastReadDate;
    }

    public void setLastReadEnd(int lastReadEnd) {
        this.lastReadEnd = lastReadEnd;
    }

    /**
     * fromCursor fills this from "lrhf". parseFromServer sets it to "", and sameContent calls
     * equals on it, so it must not be left null.
     */
    public void setLastReadHash(String lastReadHash) {
        this.lastReadHash = lastReadHash;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    public void setTotalComments(int totalComments) {
        this.totalComments = totalComments;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
