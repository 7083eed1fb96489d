/*
 * Queues audiobook chapter downloads through the platform DownloadManager and starts the next
 * queued chapter when one finishes. startDownload enqueues a request that writes to a temporary
 * file, saves the returned download id and running status through DownloadQueue, and refreshes the
 * chapter's list row. onCreate registers downloadReceiver, which on completion waits for the
 * temporary file, renames it to the chapter id, broadcasts the result locally, drops the entry and
 * starts the first entry still queued. The static context, DownloadManager and adapter are shared
 * between instance code and the receiver, so chapterListAdapter must be assigned before a download
 * starts or completes.
 */
package com.veltaren.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veltaren.data.AudioBooksTableOfContent;
import com.veltaren.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.AudioBookChapterAdapter;
import unnamed.DownloadEntry;
import unnamed.DownloadQueue;
import unnamed.TaskFactory;

public class DownloadManagerService extends IntentService
{

    /**
     * Assigned from outside this class; startDownload and the completion handler both call
     * notifyItemChanged on it.
     */
    public static AudioBookChapterAdapter chapterListAdapter;
    /**
     * Holds only the id of the latest enqueue, overwritten by each startDownload call.
     */
    public long downloadId;
    public static Context appContext;
    public static DownloadManager downloadManager;
    public static RecyclerView recyclerView;
    public static RecyclerView.LayoutManager layoutManager;
    public static List<AudioBooksTableOfContent> tableOfContents;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Kept static so the receiver can build DownloadQueue objects and launch activities
        // without a reference to this instance.
        appContext = getApplicationContext();
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        // This registration is undone in onTaskRemoved.
        registerReceiver(downloadReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    public DownloadManagerService()
    {
        super("DownloadManagerService");
    }

    /**
     * Any exception, such as a malformed URL or an unassigned adapter, is printed and swallowed,
     * and the steps after the failing one are skipped.
     */
    public void startDownload(DownloadEntry item, Context context)
    {
        try
        {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.getUrl()));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDescription("Example Reader");
            request.setTitle(item.getTitle());
            request.setAllowedOverMetered(true);
            request.setVisibleInDownloadsUi(false);
            // Chapter 17, for example, downloads to temp-17 in the app's external AudioBooks
            // folder, and the receiver later renames it to 17.
            request.setDestinationUri(Uri.fromFile(new File(context.getExternalFilesDir("AudioBooks"), "temp-" + item.getChapterId())));
            downloadId = downloadManager.enqueue(request);
            // The completion broadcast carries only the download id, so it is stored on the entry
            // for findById to match it later.
            item.setDownloadId(downloadId);
            // The running status is saved before the list row is refreshed so the row redraws from
            // the updated item.
            item.setStatus(DownloadManager.STATUS_RUNNING);
            DownloadQueue entryQueue = new DownloadQueue(context);
            entryQueue.updateEntry(item, item.getChapterId());
            chapterListAdapter.notifyItemChanged(item.getPosition());

        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Clearing the persisted queue when the task is swiped away stops later completions from
        // resuming stale entries.
        DownloadQueue entryQueue = new DownloadQueue(this);
        entryQueue.reset();
        unregisterReceiver(downloadReceiver);
        this.stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onHandleIntent(Intent intent)
    {

    }

    /**
     * Handles two DownloadManager broadcasts: a notification click opens MainActivity, and a
     * completion renames the file and advances the queue.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction()))
                {
                    // Started from the application context, so it needs the new-task flag, which
                    // Android requires when launching an activity outside an activity.
                    Intent mainActivityIntent = new Intent(appContext, MainActivity.class);
                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(mainActivityIntent);
                }
                else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
                {
                    DownloadQueue entryQueue = new DownloadQueue(appContext);
                    // Falls back to -1 when the extra is absent; the value is narrowed to int for
                    // findById.
                    long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    DownloadEntry finishedEntry = entryQueue.findById((int) downloadID);
                    TaskFactory.BackgroundTask<Boolean> renameTask = new TaskFactory.BackgroundTask<>();
                    // Wait up to about three seconds for the temporary file to be written, then give it its final name
                    renameTask.inBackground(() ->
                    {
                        int counter = 0;
                        // A chapter id of -1 skips the rename wait, but the finish steps still
                        // run.
                        if (finishedEntry.getChapterId() != -1)
                        {
                            // Thirty passes of 100 ms give about three seconds; if the file stays
                            // empty the loop ends without renaming and the task still returns
                            // true.
                            while (counter < 30)
                            {
                                try
                                {
                                    Thread.sleep(100);
                                    File temp = new File(getExternalFilesDir("AudioBooks"), "temp-" + finishedEntry.getChapterId());
                                    // File.length returns 0 for a missing file as well as an empty
                                    // one, so only written data passes this check.
                                    if (temp.length() > 0)
                                    {
                                        File renamedFile = new File(getExternalFilesDir("AudioBooks"), finishedEntry.getChapterId() + "");
                                        temp.renameTo(renamedFile);
                                        break;
                                    }
                                    counter++;
                                }
                                catch (Exception x)
                                {
                                    x.printStackTrace();
                                    break;
                                }
                            }
                        }
                        return true;
                    });
                    // Runs after the background rename and sends the download id and chapter id to
                    // local listeners of this action.
                    renameTask.onFinished(o ->
                    {
                        Intent localIntent = new Intent("com.veltaren.AudioBookActivity.INTENT_FILTER_CHAPTER_DOWNLOAD_FINISHED");
                        localIntent.putExtra("com.veltaren.AudioBookActivity.DOWNLOADED_CHAPTER_DOWNLOAD_ID", downloadID);
                        localIntent.putExtra("com.veltaren.AudioBookActivity.DOWNLOADED_CHAPTER_ID", finishedEntry.getChapterId());
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(localIntent);
                        if (finishedEntry.getChapterId() != -1)
                        {
                            // The finished entry is removed before getAll, so it cannot be picked
                            // again as the next download.
                            entryQueue.remove(finishedEntry.getChapterId());
                        }
                        if (finishedEntry.getPosition() != -1)
                        {
                            DownloadManagerService.chapterListAdapter.notifyItemChanged(finishedEntry.getPosition());
                        }
                        ArrayList<DownloadEntry> downloadQueue = entryQueue.getAll();
                        // Starting only the first remaining entry keeps one download running at a
                        // time, and each completion triggers the next one; isDownloading becomes
                        // false once the queue is empty.
                        if (downloadQueue.size() > 0)
                        {
                            AudioBookChapterAdapter.isDownloading = true;
                            startDownload(downloadQueue.get(0), context);
                        } else
                            AudioBookChapterAdapter.isDownloading = false;
                    });
                    renameTask.build().execute();
                }
            }
            catch (Exception x)
            {
                x.printStackTrace();
            }
        }
    };
}
