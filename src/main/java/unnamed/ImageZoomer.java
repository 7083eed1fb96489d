/*
 * Installs a scale detector and a touch listener on one image view, and both edit a single shared
 * matrix: pinches rescale around the focus point, and moves pan only while the image is zoomed in.
 */
package unnamed;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** Pinch zoom (1x to 5x, around the fingers) and drag for an image view. */
public class ImageZoomer {
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float lastX, lastY;

    public ImageZoomer(final ImageView view) {
        view.setScaleType(ImageView.ScaleType.MATRIX);
        final ScaleGestureDetector detector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Clamps the target scale to 1..5 and turns it into an increment: at scale 4, a
                // gesture factor of 1.5 aims at 6, which clamps to 5, so factor is 1.25.
                float factor = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                view.setImageMatrix(matrix);
                return true;
            }
        });
        view.setOnTouchListener((v, event) -> {
            detector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !detector.isInProgress() && scale > 1f) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                view.setImageMatrix(matrix);
            }
            // Updated on every event, including the down, so the first move pans by the distance
            // from the touch-down point.
            lastX = event.getX();
            lastY = event.getY();
            return true;
        });
    }
}
