package unnamed;

/**
 * Callbacks for range insertions and removals, each given two int values.
 */
public interface RangeListener {
    void onRangeInserted(int i, int i2);

    void onRangeRemoved(int i, int i2);
}
