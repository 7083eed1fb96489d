package unnamed;

/**
 * Value associated with a name.
 */
public interface NamedValue {
    /**
     * The name part of this pair.
     */
    String getName();

    /**
     * The value part of this pair.
     */
    String getValue();
}
