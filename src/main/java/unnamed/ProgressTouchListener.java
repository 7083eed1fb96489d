/*
 * Turns a touch on the read-percent bar into a page jump: the touch's x offset becomes a percent,
 * the percent becomes an index into the activity's page list, sample books are held below their
 * limit, and a PageLoadTask goes there.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.veltaren.EpubViewerActivity;

/** A touch on the read-percent bar of EpubViewerActivity jumps to that share of the book. */
public class ProgressTouchListener implements View.OnTouchListener {
    private final EpubViewerActivity activity;

    public ProgressTouchListener(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.updateAllowed) {
            // Cleared here, so further touches do nothing until updateAllowed is true again.
            activity.updateAllowed = false;
            // A touch at x 150 on a 600-pixel bar gives 25.
            activity.readPercent = activity.lastReadPercent = (int) (event.getX() / v.getWidth() * 100);
            // 25 percent of 80 pages gives page 20.
            activity.targetPage = activity.currentPage = activity.readPercent * activity.pages.size() / 100;
            if (activity.isSample && activity.targetPage > activity.sampleLimit) {
                activity.targetPage = activity.currentPage = activity.sampleLimit - 1;
                activity.updateReadPercent();
            }
            new PageLoadTask(activity).execute("goto");
        }
        return false;
    }
}
