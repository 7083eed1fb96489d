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
        EpubViewerActivity a = activity;
        if (a.updateAllowed) {
            a.updateAllowed = false;
            a.readPercent = a.lastReadPercent = (int) (event.getX() / v.getWidth() * 100);
            a.targetPage = a.currentPage = a.readPercent * a.pages.size() / 100;
            if (a.isSample && a.targetPage > a.sampleLimit) {
                a.targetPage = a.currentPage = a.sampleLimit - 1;
                a.updateReadPercent();
            }
            new PageLoadTask(a).execute("goto");
        }
        return false;
    }
}
