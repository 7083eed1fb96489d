/*
 * Returns its argument unchanged, null included.
 */
package unnamed;

public abstract class IdentityUtils {
    public static Object identity(Object value) {
        return value;
    }
}
