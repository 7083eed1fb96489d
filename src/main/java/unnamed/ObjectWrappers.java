/*
 * Wraps a ValueSource in a new WrappedValueImpl on each call.
 */
package unnamed;

public abstract class ObjectWrappers {
   public static final WrappedValue wrap(ValueSource source) {
      return new WrappedValueImpl(source);
   }
}
