/*
 * Callback that stores a value into a target object and may fail with IOException.
 */
package unnamed;

import java.io.IOException;

public interface FieldWriter {
    void write(Object target, Object value) throws IOException;
}
