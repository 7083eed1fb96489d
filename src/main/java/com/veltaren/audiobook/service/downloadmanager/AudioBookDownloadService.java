/*
 * Downloads queued audiobook chapters one at a time with OkHttp on a single worker thread. Each
 * chapter is written to a temp file in the app's external AudioBooks directory and resumed with a
 * Range request if a partial file exists. Volatile fields hold the active download's id, status
 * and byte counts, which bound clients read through getProgress and getStatus. A finish, failure
 * or cancel sends ACTION_DOWNLOAD_COMPLETE. The service's own DownloadReceiver routes that
 * broadcast to onDownloadComplete, which finalises the matching download (rename or discard) and
 * then starts the first pending queue entry. A listener is told when downloads start, stop or
 * succeed.
 */
package com.veltaren.audiobook.service.downloadmanager;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import unnamed.AppConfig;
import unnamed.DownloadEntry;
import unnamed.DownloadQueue;

public class AudioBookDownloadService extends Service implements DownloadReceiver.DownloadCallback {
    public DownloadReceiver receiver = null;
    public DownloadListener listener;
    public DownloadQueue repository;
    public DownloadEntry currentDownload;

    public final OkHttpClient httpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Static and seeded with the current time. Each started download takes the next value, so ids
     * do not repeat within the process.
     */
    public static final AtomicLong idGenerator = new AtomicLong(System.currentTimeMillis());

    /**
     * Shared state of the active download, written on the worker thread and read from other
     * threads, hence volatile. A downloadId of -1 with status FAILED means idle. totalBytes starts
     * at 1 so that the progress ratio never divides by zero before a length is known.
     */
    public volatile long downloadId = -1L;
    public volatile float progress = -1f;
    public volatile int status = DownloadManager.STATUS_FAILED;
    public volatile long bytesDownloaded = 0L;
    public volatile long totalBytes = 1L;

    /**
     * The call is kept so that cancelCurrentDownload can abort the blocking request from another
     * thread. The canceled flag is also polled by the read loop between chunks.
     */
    public volatile Call downloadCall = null;
    public volatile boolean canceled = false;

    public AudioBookDownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        repository = new DownloadQueue(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.veltaren.audiobook.service.downloadmanager.ACTION_DOWNLOAD_COMPLETE");
        receiver = new DownloadReceiver(this);
        // The service listens for its own completion broadcast, so that after a finish, failure or
        // cancel the next queued entry starts from onDownloadComplete.
        registerReceiver(receiver, filter, RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Errors from cancelling are swallowed so that the receiver is still unregistered and the
        // worker is still interrupted by shutdownNow.
        try {
            cancelCurrentDownload();
        } catch (Exception e) {
        }

        unregisterReceiver();
        executor.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed. No intent data is
        // read here.
        return START_STICKY;
    }

    @Override
    public void onDownloadComplete(long id) {
        // Only the broadcast for the active download is finalised. A cancel broadcast arrives
        // after resetDownloadState has set downloadId to -1. For example, cancelling id 1001
        // broadcasts 1001 while downloadId is -1, so only the next entry is started.
        if (downloadId == id) {
            handleDownloadCompletion(id);
        }

        // Starts the first pending entry. startDownload does nothing if a download is still
        // active.
        ArrayList<DownloadEntry> pendingDownloads = repository.getAll();
        if (pendingDownloads.size() > 0) {
            startDownload(pendingDownloads.get(0));
        }
    }

    public void cancelCurrentDownload() {
        // Acts while a download is active, or while the canceled flag from an earlier cancel is
        // still set; only startDownload clears that flag.
        if (isDownloading() || canceled) {
            canceled = true;
            // Cancelling the call makes a blocked execute or read on the worker throw, and the
            // flag stops the read loop at its next chunk. The worker's catch then finds that
            // downloadId has changed and leaves the shared state alone.
            Call call = downloadCall;
            if (call != null) {
                call.cancel();
            }

            if (currentDownload != null) {
                repository.remove(currentDownload.id);
            }

            // The ids are captured before resetDownloadState sets them to -1, so the broadcast and
            // the listener still carry them.
            long id = downloadId;
            int entryId = getCurrentDownloadId();
            resetDownloadState();

            if (this.listener != null) {
                listener.onDownloadStopped(entryId);
            }

            Intent doneIntent = new Intent("com.veltaren.audiobook.service.downloadmanager.ACTION_DOWNLOAD_COMPLETE");
            doneIntent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            sendBroadcast(doneIntent);
        }
    }

    /**
     * Cancels the active download when its entry id matches; otherwise it drops the queued entry.
     * Nothing happens when no download is active and no cancel is pending.
     */
    public void cancelDownload(int id) {
        if (isDownloading() || canceled) {
            if (getCurrentDownloadId() == id) {
                cancelCurrentDownload();
            } else {
                repository.remove(id);
            }
        }
    }

    /**
     * Returns the service to idle. With downloadId at -1, isDownloading, getStatus and getProgress
     * all report no download.
     */
    public final void resetDownloadState() {
        downloadId = -1L;
        progress = -1f;
        bytesDownloaded = 0L;
        totalBytes = 1L;
        status = DownloadManager.STATUS_FAILED;
        downloadCall = null;
        currentDownload = null;
    }

    public void startDownload(DownloadEntry entry) {
        currentDownload = entry;

        if (!isDownloading()) {
            if (entry != null) {
                try {
                    Uri uri = Uri.parse(entry.getUrl());
                    if (uri != null) {
                        // The entry stores this id so that the worker can later tell whether its
                        // download is still the active one.
                        downloadId = idGenerator.incrementAndGet();

                        entry.setDownloadId(downloadId);
                        entry.setStatus(DownloadManager.STATUS_PENDING);
                        repository.updateEntry(entry, entry.getChapterId());

                        status = DownloadManager.STATUS_PENDING;
                        bytesDownloaded = 0L;
                        totalBytes = 1L;
                        canceled = false;

                        if (listener != null) {
                            listener.onDownloadStarted(entry, downloadId, true);
                        }

                        // The temp file is named after the chapter, e.g. chapter 12 gives temp-12.
                        // A file left there by an earlier attempt is resumed by downloadFile.
                        final File file = new File(getExternalFilesDir("AudioBooks"), "temp-" + entry.getChapterId());
                        // The single-thread executor runs downloads one after another on one
                        // background thread.
                        executor.execute(() -> downloadFile(uri.toString(), file, entry));
                    }
                } catch (Exception e) {
                    // A bad URL or a failing queue update marks the entry failed. The listener is
                    // told before the state is cleared, so it still receives the entry id.
                    AppConfig.logError(this, "AudioBookDownloadService:okhttp_start", e);

                    status = DownloadManager.STATUS_FAILED;
                    entry.setStatus(DownloadManager.STATUS_FAILED);
                    repository.updateEntry(entry, entry.getChapterId());

                    if (listener != null) {
                        listener.onDownloadStopped(getCurrentDownloadId());
                    }
                    resetDownloadState();
                }
            }
        }
    }

    public final void handleDownloadCompletion(long id) {
        // Any status other than success, whether a failure or one cleared by a cancel, drops the
        // entry from the queue and reports it stopped.
        if (status != DownloadManager.STATUS_SUCCESSFUL) {
            DownloadEntry download = repository.findById(id);
            if (download != null) {
                repository.remove(download.id);

                if (listener != null) {
                    listener.onDownloadStopped(download.id);
                }
            }

            resetDownloadState();
            return;
        }

        DownloadEntry download = repository.findById(id);
        if (download == null) {
            resetDownloadState();
            return;
        }

        File tempFile = new File(getExternalFilesDir("AudioBooks"), String.format(Locale.US, "temp-%d", download.getChapterId()));
        // The temp file must hold at least totalBytes. For example, with totalBytes at 5,000, a
        // 4,200-byte file is deleted, its entry removed, and the download reported stopped.
        if (totalBytes <= 0 || !tempFile.exists() || tempFile.length() < totalBytes) {
            if (tempFile.exists()) {
                tempFile.delete();
            }

            status = DownloadManager.STATUS_FAILED;
            repository.remove(download.id);

            if (listener != null) {
                listener.onDownloadStopped(download.id);
            }

            resetDownloadState();
            return;
        }

        // Renames to the bare chapter number, so temp-12 becomes 12. A failed rename is treated as
        // a failed download.
        File finalFile = new File(getExternalFilesDir("AudioBooks"), String.format(Locale.US, "%d", download.getChapterId()));
        if (!tempFile.renameTo(finalFile)) {
            status = DownloadManager.STATUS_FAILED;
            repository.remove(download.id);

            if (listener != null) {
                listener.onDownloadStopped(download.id);
            }

            resetDownloadState();
            return;
        }

        repository.remove(download.getChapterId());

        if (listener != null) {
            listener.onDownloadSucceeded(download);
        }

        resetDownloadState();
    }

    public int getCurrentDownloadId() {
        return currentDownload == null ? -1 : currentDownload.id;
    }

    /**
     * Example: 2,500 of 5,000 bytes gives 0.5. When the length is unknown, totalBytes stays at 1,
     * so the value can exceed 1.
     */
    public float getProgress() {
        if (downloadId < 0) {
            return -1f;
        }

        if (totalBytes <= 0) {
            return 0f;
        }

        progress = (float) bytesDownloaded / (float) totalBytes;
        return progress;
    }

    public int getStatus() {
        if (downloadId < 0) {
            return DownloadManager.STATUS_FAILED;
        }
        return status;
    }

    /**
     * A download is active when an id has been assigned and the status is pending or running.
     */
    public boolean isDownloading() {
        return downloadId >= 0 && (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING);
    }

    public final void downloadFile(String url, File outFile, DownloadEntry entry) {
        // Resumes from the size of a leftover temp file by asking for the remaining bytes with a
        // Range header.
        long resumeFrom = outFile.exists() ? outFile.length() : 0L;

        Request.Builder requestBuilder = new Request.Builder().url(url);
        if (resumeFrom > 0) {
            requestBuilder.header("Range", "bytes=" + resumeFrom + "-");
        }

        Request request = requestBuilder.build();

        entry.setStatus(DownloadManager.STATUS_RUNNING);
        repository.updateEntry(entry, entry.getChapterId());

        status = DownloadManager.STATUS_RUNNING;

        // Stored before executing so that a cancel from another thread can reach the in-flight
        // call.
        Call call = downloadCall = httpClient.newCall(request);

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }

            long contentLength = response.body() == null ? -1 : response.body().contentLength();

            // 206 Partial Content means the server honoured the Range header, and the body holds
            // only the rest of the file.
            boolean isPartial = response.code() == 206;

            // The server ignored the range request, so start over
            if (resumeFrom > 0 && !isPartial) {
                if (outFile.exists()) {
                    outFile.delete();
                }

                resumeFrom = 0;
            }

            // Total size is the bytes already on disk plus this response's length, e.g. 1,000
            // resumed plus 4,000 sent gives 5,000. An unknown length (-1) keeps totalBytes at
            // least 1.
            if (contentLength > 0) {
                totalBytes = resumeFrom + contentLength;
            } else {
                totalBytes = Math.max(totalBytes, 1);
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new IOException("Empty body");
            }

            // Appends when resuming; otherwise it creates or truncates the file.
            try (BufferedSink sink = Okio.buffer(resumeFrom > 0 ? Okio.appendingSink(outFile) : Okio.sink(outFile))) {
                byte[] buffer = new byte[64 * 1024];
                int readBytes;

                try (InputStream inputStream = responseBody.byteStream()) {
                    while ((readBytes = inputStream.read(buffer)) != -1) {
                        // Checked on every 64 KiB chunk, so a cancel stops the copy even if the
                        // call itself has not failed yet.
                        if (canceled) {
                            throw new IOException("Canceled");
                        }

                        sink.write(buffer, 0, readBytes);
                        // bytesDownloaded counts the whole file, including resumed bytes, so it
                        // lines up with totalBytes.
                        resumeFrom += readBytes;
                        bytesDownloaded = resumeFrom;

                        if (totalBytes > 0) {
                            progress = (float) bytesDownloaded / (float) totalBytes;
                        }
                    }
                }

                sink.flush();
            }

            // Success is recorded before the broadcast, so handleDownloadCompletion, reached
            // through the receiver, sees STATUS_SUCCESSFUL.
            status = DownloadManager.STATUS_SUCCESSFUL;
            entry.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            repository.updateEntry(entry, entry.getChapterId());

            Intent intent = new Intent("com.veltaren.audiobook.service.downloadmanager.ACTION_DOWNLOAD_COMPLETE");
            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
            sendBroadcast(intent);
        } catch (Exception e) {
            // A cancelled worker whose download the next entry has replaced leaves the shared
            // state to that download.
            if (downloadId != entry.getDownloadId()) {
                return;
            }
            status = DownloadManager.STATUS_FAILED;

            // On cancel, the entry's status is not written; cancelCurrentDownload removes the
            // entry itself.
            if (!canceled) {
                entry.setStatus(DownloadManager.STATUS_FAILED);
                repository.updateEntry(entry, entry.getChapterId());
            }

            Intent intent = new Intent("com.veltaren.audiobook.service.downloadmanager.ACTION_DOWNLOAD_COMPLETE");
            intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId);
            sendBroadcast(intent);
        }
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;

        // A listener attached mid-download is told about the current entry at once, with active
        // reflecting isDownloading.
        if (currentDownload != null && listener != null) {
            listener.onDownloadStarted(currentDownload, downloadId, isDownloading());
        }
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            try {
                // Errors here, such as unregistering a receiver that is no longer registered, are
                // ignored, and the field is cleared either way.
                receiver.unregister(this);
            } catch (Exception e) {
            }
        }
        receiver = null;
    }

    /**
     * onDownloadStopped receives the queue entry id, while onDownloadStarted receives the download
     * id.
     */
    public interface DownloadListener {
        void onDownloadStarted(DownloadEntry entry, long id, boolean active);

        void onDownloadStopped(int id);

        void onDownloadSucceeded(DownloadEntry entry);
    }

    /**
     * Returned from onBind so that clients in the same process can call the service directly.
     */
    public class DownloadBinder extends Binder {
        public AudioBookDownloadService getService() {
            return AudioBookDownloadService.this;
        }
    }
}
