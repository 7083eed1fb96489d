package unnamed;

import com.veltaren.EpubViewerActivity;

import java.util.TimerTask;

/** Closes EpubViewerActivity's share suggestion on the UI thread when its time is up. */
public class ShareSuggestTask extends TimerTask {
    private final EpubViewerActivity activity;

    public ShareSuggestTask(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A TimerTask runs on the timer's thread; the popup may only be touched on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since the popup may already be closed.
                if (activity.sharePopup != null && activity.sharePopup.isShowing())
                    activity.sharePopup.dismiss();
            }
        });
    }
}
