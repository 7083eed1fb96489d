/*
 * Answers a DataStore CorruptionException by throwing that same exception back, so no recovery
 * value is ever produced.
 */
package unnamed;

import androidx.datastore.core.CorruptionException;

public final class RethrowingCorruptionHandler implements ss {
    @Override
    public Object a(CorruptionException corruptionException, yr continuation) {
        throw RethrowingCorruptionHandler.<RuntimeException>throwableCopy(corruptionException);
    }

    // Rethrows without declaring the checked exception.
    private static final <T extends Throwable> RuntimeException throwableCopy(Throwable throwable) throws T {
        // The cast to T is erased, so the original object is thrown unchanged.
        throw (T) throwable;
    }
}
