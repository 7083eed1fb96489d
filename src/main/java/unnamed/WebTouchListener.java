/*
 * Watches every touch on the page without consuming it. Down records the start point, move marks
 * the touch once it leaves the slop in either direction, and up without such movement dismisses
 * whichever of the four popups is open. Separately, any touch while isLoading is set restores the
 * saved position and shows the tools button, once.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.veltaren.EpubViewerActivity;

/**
 * Touches on EpubViewerActivity's page: a tap without movement closes any open popup; the first
 * touch on the cover opens the book at its saved place.
 */
public class WebTouchListener implements View.OnTouchListener {
    private final EpubViewerActivity activity;

    public WebTouchListener(EpubViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        EpubViewerActivity a = activity;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                a.touchMovedPastSlop = false;
                a.startX = event.getX();
                a.startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // With a slop of 16, a move of 10 across and 20 down exceeds it vertically, so the
                // touch no longer counts as a tap.
                if (Math.abs(event.getX() - a.startX) > a.touchSlopPx
                        || Math.abs(event.getY() - a.startY) > a.touchSlopPx)
                    a.touchMovedPastSlop = true;
                break;
            case MotionEvent.ACTION_UP:
                if (!a.touchMovedPastSlop) {
                    if (a.settingsPopup != null && a.settingsPopup.isShowing())
                        a.settingsPopup.dismiss();
                    if (a.searchPopup != null && a.searchPopup.isShowing())
                        a.searchPopup.dismiss();
                    if (a.toolsPopup != null && a.toolsPopup.isShowing())
                        a.toolsPopup.dismiss();
                    if (a.topToolsPopup != null && a.topToolsPopup.isShowing())
                        a.topToolsPopup.dismiss();
                }
                break;
        }
        // Runs for any action, not only up, and clearing the flag makes it run only once.
        if (a.isLoading) {
            a.isLoading = false;
            a.restorePosition();
            a.showBookToolsButton();
        }
        // False leaves the event to the WebView, so scrolling and clicks still work.
        return false;
    }
}
