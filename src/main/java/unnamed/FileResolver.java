/*
 * Adds to ResolverBase a single method that turns a File into a ResolvedFile.
 */
package unnamed;

import java.io.File;

public interface FileResolver extends ResolverBase {
    public ResolvedFile resolve(File file);
}
