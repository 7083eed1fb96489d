/*
 * Class-keyed lookup: hasService reports whether a service exists, and getService returns it as a
 * ModelInstance.
 */
package unnamed;

public interface ServiceLocator {
    boolean hasService(Class clazz);
    
    ModelInstance getService(Class clazz);
}
