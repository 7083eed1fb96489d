/*
 * Adds nothing to AdapterBase, and being final it cannot be extended further.
 */
package unnamed;

public final class EmptyAdapter extends AdapterBase {}
