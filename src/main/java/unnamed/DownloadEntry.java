package unnamed;

/**
 * One queued chapter download. Its id is the chapter's table-of-contents id, which is also the
 * name of the chapter's file; status uses DownloadManager's STATUS_* values.
 */
public class DownloadEntry {
    public int id;
    public int bookId;
    public String url;
    /**
     * -1 until setDownloadId is called.
     */
    public long downloadId = -1L;
    public int status;
    public String title;
    /** The chapter's row in the list, or -1 when no list shows it. */
    public int position = -1;

    public DownloadEntry(int id, int bookId, String url, int status) {
        this.id = id;
        this.bookId = bookId;
        this.url = url;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }

    public int getChapterId() {
        return id;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
