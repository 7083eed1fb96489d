/*
 * Feeds a view's touches to a GestureDetector, which reports horizontal flings to a Callback.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal swipes on a view: a swipe to the left goes forward, to the right goes back.
 */
public class SwipeTouchListener implements View.OnTouchListener {
    public final GestureDetector detector;

    public SwipeTouchListener(View view, final Callback callback) {
        detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the rest of the gesture coming; without it, no
                // fling is detected.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Drops flings that have no start event or more vertical than horizontal travel;
                // equal travel counts as horizontal.
                if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY())) {
                    return false;
                }
                // A move in x from 300 to 180 is leftward, so it counts as forward; any length or
                // speed qualifies.
                if (e2.getX() < e1.getX()) {
                    callback.onSwipeForward();
                } else {
                    callback.onSwipeBackward();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public interface Callback {
        void onSwipeBackward();

        void onSwipeForward();
    }
}
