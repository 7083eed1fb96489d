/*
 * Draws an ActionBarContainer's backgrounds as a single drawable. It reads the container's split
 * and stacked flags and its background drawables afresh on every draw or outline call, so it
 * follows state changes without being told. draw and getOutline choose the same layer: the split
 * background when split, otherwise the main one. Only draw adds the stacked layer. Alpha and
 * colour filters are accepted but have no effect.
 */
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
    public final ActionBarContainer container;

    public ActionBarBackgroundDrawable(ActionBarContainer container) {
        this.container = container;
    }

    @Override
    public void draw(Canvas canvas) {
        ActionBarContainer container = this.container;
        // When split, only the split background is drawn. Otherwise the background is drawn first
        // and the stacked one over it, only while stacked. A null drawable is skipped.
        if (container.mIsSplit) {
            if (container.mSplitBackground != null) {
                container.mSplitBackground.draw(canvas);
            }
        } else {
            if (container.mBackground != null) {
                container.mBackground.draw(canvas);
            }

            if (container.mStackedBackground != null && container.mIsStacked) {
                container.mStackedBackground.draw(canvas);
            }
        }
    }

    @Override
    public int getOpacity() {
        // Which layers are drawn, and whether they are opaque, depends on container state, so no
        // fixed opacity can be promised.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void getOutline(Outline outline) {
        ActionBarContainer container = this.container;
        // The outline follows the same split-or-main choice as draw, but the stacked layer never
        // contributes. If the chosen drawable is null, the outline is left as passed in.
        if (container.mIsSplit) {
            if (container.mSplitBackground != null) {
                DrawableOutlineHelper.getOutline(container.mSplitBackground, outline);
            }
        } else if (container.mBackground != null) {
            DrawableOutlineHelper.getOutline(container.mBackground, outline);
        }

    }

    /**
     * Intentionally empty: alpha is not forwarded to the container's drawables, so they keep their
     * own alpha.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * Also a no-op, so a colour filter set on this drawable does not tint any layer.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
    }
    
    public abstract static class DrawableOutlineHelper {
        // 将可绘制对象的轮廓写入 outline
        public static void getOutline(Drawable drawable, Outline outline) {
            drawable.getOutline(outline);
        }
    }
}
