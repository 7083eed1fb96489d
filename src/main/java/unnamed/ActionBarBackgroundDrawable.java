package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.ActionBarContainer;

/**
 * 按 {@link ActionBarContainer} 的状态绘制其背景
 *
 */
public class ActionBarBackgroundDrawable extends Drawable {
    /**
     * Kept as a public field so the state flags and drawables of this container are read at draw
     * time, not captured once.
     */
    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        this.container = container;
    }

    @Override
    public void draw(Canvas canvas) {
        ActionBarContainer container = this.container;
        // When s is set only r is drawn. Otherwise p is drawn first and q second, so q is painted
        // over p, and q is drawn only while t is set. A null drawable is skipped.
        if (container.s) {
            if (container.r != null) {
                container.r.draw(canvas);
            }
        } else {
            if (container.p != null) {
                container.p.draw(canvas);
            }

            if (container.q != null && container.t) {
                container.q.draw(canvas);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Which drawables get painted changes with the container state, so no fixed opacity is
        // reported.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void getOutline(Outline outline) {
        ActionBarContainer container = this.container;
        if (container.s) {
            if (container.r != null) {
                DrawableOutlineHelper.getOutline2(container.r, outline);
            }
        } else if (container.p != null) {
            DrawableOutlineHelper.getOutline2(container.p, outline);
        }

    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    
    public abstract static class DrawableOutlineHelper {
        // 将可绘制对象的轮廓写入 outline
        public static void getOutline2(Drawable drawable, Outline outline) {
            drawable.getOutline(outline);
        }
    }
}
