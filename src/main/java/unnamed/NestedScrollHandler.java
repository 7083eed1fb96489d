/*
 * Callbacks a nested-scrolling parent receives from a scrolling descendant: a start query,
 * acceptance, a pre-scroll that reports consumption through the consumed array, the post-scroll
 * deltas, and a stop, each carrying the input type.
 */
package unnamed;

import android.view.View;

/**
 * 定义嵌套滚动事件的父子之间的协调交互
 *
 */
public interface NestedScrollHandler {
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    boolean onStartNestedScroll(View target, View descendant, int axes, int type);

    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);

    void onNestedScrollAccepted(View target, View descendant, int axes, int type);

    void onStopNestedScroll(View descendant, int type);
}
