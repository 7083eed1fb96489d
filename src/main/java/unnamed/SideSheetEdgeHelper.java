/*
 * Gives the sheet geometry for a side sheet placed against the parent's right edge, using values
 * read from a SideSheetBehavior. Offsets are left-edge x positions. The expanded offset and the
 * max offset are the same value, and the collapsed offset lies below it. Margin work goes through
 * rightMargin only. getProgress, isPastHalfway and getSettleOffset all depend on
 * getCollapsedOffset, which in turn uses getMaxOffset.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetEdgeHelper extends SheetEdgeHelper {

    public final SideSheetBehavior behavior;

    public SideSheetEdgeHelper(SideSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public int getExpandedOffset() {
        return this.behavior.n0();
    }

    @Override
    public int getSettleOffset() {
        return getCollapsedOffset();
    }

    @Override
    public int getMaxOffset() {
        return this.behavior.n0();
    }

    @Override
    public int getCollapsedOffset() {
        // Clamped at 0. For example, if n0 gives 1000, d0 gives 300 and k0 gives 20, the result is
        // 680.
        return Math.max(0, getMaxOffset() - this.behavior.d0() - this.behavior.k0());
    }

    @Override
    public float getProgress(int viewLeft) {
        float maxOffset = getMaxOffset();
        // Gives 0 when viewLeft equals the max offset and 1 at the collapsed offset. With max 1000
        // and collapsed 680, a viewLeft of 840 gives 160 / 320 = 0.5. If both offsets are equal,
        // the float division yields NaN or infinity.
        return (maxOffset - viewLeft) / (maxOffset - getCollapsedOffset());
    }

    @Override
    public int getInnerMargin(ViewGroup.MarginLayoutParams sheetMarginLayoutParams) {
        return sheetMarginLayoutParams.rightMargin;
    }

    @Override
    public int getParentEdge(CoordinatorLayout parent) {
        return parent.getRight();
    }

    @Override
    public int getViewOffset(View child) {
        // Subtracts k0 from the child's left edge, the same k0 that getCollapsedOffset subtracts.
        return child.getLeft() - this.behavior.k0();
    }

    @Override
    public int getMarginOffset(ViewGroup.MarginLayoutParams sheetMarginLayoutParams) {
        return sheetMarginLayoutParams.rightMargin;
    }

    @Override
    public int getInnerOffsetStart() {
        return 0;
    }

    @Override
    public void setMarginOffset(ViewGroup.MarginLayoutParams sheetMarginLayoutParams, int offset) {
        sheetMarginLayoutParams.rightMargin = offset;
    }

    @Override
    public void applyOffsetChange(ViewGroup.MarginLayoutParams sheetMarginLayoutParams, int currentOffset, int newOffset) {
        // The margin only changes while currentOffset is at or below n0. With n0 1000 and
        // currentOffset 900, rightMargin becomes 100; above n0 it stays as it was.
        int n0 = this.behavior.n0();
        if (currentOffset <= n0) {
            sheetMarginLayoutParams.rightMargin = n0 - currentOffset;
        }
    }

    @Override
    public boolean shouldSettleAfterFling(float xVel, float yVel) {
        // The fling must count as horizontal according to SwipeUtils, and its x speed must also
        // exceed o0.
        return SwipeUtils.isHorizontalSwipe(xVel, yVel) && Math.abs(xVel) > this.behavior.o0();
    }

    @Override
    public boolean isFlingOutward(float velocity) {
        // A negative velocity moves toward smaller x, that is, to the left.
        return velocity < 0.0f;
    }

    @Override
    public boolean isPastHalfway(View child) {
        // Integer midpoint of the max and collapsed offsets. With 1000 and 680 it is 840, so a
        // left edge of 841 or more returns true.
        return child.getLeft() > (getMaxOffset() + getCollapsedOffset()) / 2;
    }

    @Override
    public boolean isReleaseFarEnough(View child, float velocity) {
        // Projects the right edge forward by velocity times i0, then compares the absolute value
        // with j0.
        return Math.abs(child.getRight() + velocity * this.behavior.i0()) > this.behavior.j0();
    }
}
