/*
 * Receives the completion broadcast and passes its download id on to a callback; the service
 * registers one with itself as the callback.
 */
package com.veltaren.audiobook.service.downloadmanager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
    public DownloadCallback listener;

    public DownloadReceiver() {
    }

    public interface DownloadCallback {
        void onDownloadComplete(long id);
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra yields -1. A receiver built with no callback ignores every
        // broadcast.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);

        if (listener != null) {
            listener.onDownloadComplete(id);
        }
    }

    public DownloadReceiver(DownloadCallback listener) {
        this.listener = listener;
    }

}
