/*
 * Single-method contract that builds a CreatedObject from a CreationInput.
 */
package unnamed;

public interface ObjectFactory {
   CreatedObject create(CreationInput input);
}
