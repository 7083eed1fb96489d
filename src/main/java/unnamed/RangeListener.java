/*
 * Callback for inserted or removed item ranges, given a start position and a count.
 */
package unnamed;

public interface RangeListener {
    void onRangeInserted(int positionStart, int itemCount);

    void onRangeRemoved(int positionStart, int itemCount);
}
