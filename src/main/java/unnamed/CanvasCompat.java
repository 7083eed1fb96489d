/*
 * Saves an alpha layer on a Canvas, choosing the saveLayerAlpha overload by API level, and
 * declares a callback type that takes a Canvas.
 */
package unnamed;

import android.graphics.Canvas;
import android.os.Build;

public abstract class CanvasCompat {

    public static int saveLayerAlphaCompat(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Above Lollipop the overload without flags is used; on Lollipop and below the call passes
        // ALL_SAVE_FLAG.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                ? canvas.saveLayerAlpha(left, top, right, bottom, alpha)
                : canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
    }

    public interface DrawCallback {
        void draw(Canvas canvas);
    }

}
