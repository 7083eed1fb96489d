/*
 * Wraps its one argument, even an array, as the sole element of a fixed-size list.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ObjectLists {
    public static List asList(Object elements) {
        return Arrays.asList((Object[]) (new Object[]{elements}));
    }
}
