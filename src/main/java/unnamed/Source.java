/*
 * A pull-style byte input: read fills a Buffer, plus timeout and close.
 */
package unnamed;

import java.io.Closeable;

import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
    long read(Buffer buffer, long byteCount);

    Timeout timeout();

    @Override
    void close();
}
