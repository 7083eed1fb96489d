/*
 * Holds one shared marker object, compared by identity, which getSentinel returns.
 */
package unnamed;

public abstract class SentinelHolder {
    public static final Object sentinel = new Object();

    public static final Object getSentinel() {
        return sentinel;
    }
}
