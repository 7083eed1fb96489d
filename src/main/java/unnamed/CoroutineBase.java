/*
 * Declares an abstract AbstractCoroutineContext subtype that adds no members.
 */
package unnamed;

public abstract class CoroutineBase extends AbstractCoroutineContext {
}
