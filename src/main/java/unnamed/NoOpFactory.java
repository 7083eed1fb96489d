/*
 * A ServiceLocator that provides nothing: hasService answers false for every class, and getService
 * always throws IllegalStateException.
 */
package unnamed;

public final class NoOpFactory implements ServiceLocator {

    @Override
    public final ModelInstance getService(Class clazz) {
        throw new IllegalStateException("This should never be called.");
    }

    @Override
    public final boolean hasService(Class clazz) {
        return false;
    }
}
