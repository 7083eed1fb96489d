/*
 * One shared instance whose text form is "kotlin.Unit".
 */
package unnamed;

/**
 * Standard unit type.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    @Override
    public String toString() {
        return "kotlin.Unit";
    }
}
