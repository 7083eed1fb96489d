package com.veltaren.audiobook.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Download progress of a chapter (player controls and chapter rows): either a spinning
 * indeterminate bar or a fraction between 0 and 1.
 */
public class DownloadProgressView extends ProgressBar {

    public DownloadProgressView(Context context, AttributeSet attrs) {
        // The horizontal style is forced so the bar can show a determinate fraction as well as
        // spinning.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public void startIndeterminate() {
        setIndeterminate(true);
    }

    public void stopIndeterminate() {
        setIndeterminate(false);
    }

    public void stopProgress() {
        setIndeterminate(false);
        setProgress(0);
    }

    public void setProgress(float fraction) {
        setIndeterminate(false);
        // The fraction is scaled to the bar's max, e.g. 0.25 with max 100 gives 25.
        setProgress(Math.round(fraction * getMax()));
    }
}
