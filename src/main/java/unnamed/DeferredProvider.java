package unnamed;

/**
 * A {@link ValueSupplier} whose value may not be available yet; callbacks added through
 * {@link #subscribe} run once the value has been provided.
 */
public class DeferredProvider implements ValueSupplier, DeferredSource {

    public static final DeferredSource.DeferredCallback NO_OP_LISTENER = result -> {};
    public static final ValueSupplier EMPTY_VALUE = () -> null;

    public volatile ValueSupplier value;

    public DeferredSource.DeferredCallback listener;

    public DeferredProvider(DeferredSource.DeferredCallback listener, ValueSupplier value) {
        this.listener = listener;
        this.value = value;
    }

    public static DeferredProvider createEmpty() {
        return new DeferredProvider(NO_OP_LISTENER, EMPTY_VALUE);
    }

    public static DeferredProvider ofValue(ValueSupplier value) {
        return new DeferredProvider(null, value);
    }

    /**
     * Adds a callback that will be invoked when the input of this {@link DeferredProvider} is available.
     *
     * @param callback the callback
     */
    @Override
    public void subscribe(DeferredSource.DeferredCallback callback) {
        // Fast path without locking: value is volatile, so once it is no longer EMPTY_VALUE the
        // callback runs at once on the caller's thread.
        if (value != EMPTY_VALUE) {
            callback.onAvailable(value);
            return;
        }
        ValueSupplier realValue = null;
        synchronized (this) {
            // Checked again under the lock, because provide2 may have set the value between the
            // first check and this point.
            if (value != EMPTY_VALUE) {
                realValue = value;
            } else {
                final DeferredCallback previous = listener;
                // Chains callbacks: earlier subscribers run first, then this one, each with the
                // same provided value.
                listener = v -> {
                    previous.onAvailable(v);
                    callback.onAvailable(v);
                };
            }
        }
        // Run outside the lock, so the callback never runs while this monitor is held.
        if (realValue != null) {
            callback.onAvailable(realValue);
        }
    }

    /**
     * Provides the real input of this {@link DeferredProvider}.
     *
     * @param value the input
     */
    public void provide2(ValueSupplier value) {
        if (this.value != EMPTY_VALUE) {
            throw new IllegalStateException("provide() can be called only once.");
        }
        DeferredCallback callback;
        synchronized (this) {
            // Taken and cleared under the same lock as subscribe, so a subscriber either lands in
            // this chain or sees the new value.
            callback = listener;
            listener = null;
            this.value = value;
        }
        callback.onAvailable(value);
    }

    @Override
    public Object get() {
        return value.get();
    }
}
