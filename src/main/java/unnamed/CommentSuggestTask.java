package unnamed;

import com.veltaren.EpubViewerActivity;

import java.util.TimerTask;

/** Closes EpubViewerActivity's comment suggestion on the UI thread when its time is up. */
public class CommentSuggestTask extends TimerTask {
    private final EpubViewerActivity activity;

    public CommentSuggestTask(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A TimerTask runs on the Timer's thread, but the popup may only be touched on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The popup may be absent or already closed by then.
                if (activity.commentPopup != null && activity.commentPopup.isShowing())
                    activity.commentPopup.dismiss();
            }
        });
    }
}
