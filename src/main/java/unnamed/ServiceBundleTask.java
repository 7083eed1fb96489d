/*
 * Runnable that captures an owner, a bundle, two callbacks and a timestamp when it is built. When
 * run, on whichever thread executes it, it forwards all five unchanged to
 * BundleDispatcher.dispatch.
 */
package unnamed;

import android.os.Bundle;

/**
 * 运行时将 Bundle、两个回调和时间戳交给 {@link BundleDispatcher} <p> 实现 {@link Runnable}
 *
 */
public final class ServiceBundleTask implements Runnable {
    public final BundleCallback errorCallback;
    public final Bundle extras;
    public final BundleDispatcher owner;
    public final BundleCallback resultCallback;
    public final long timestamp;
    
    public ServiceBundleTask(BundleDispatcher owner, Bundle extras, BundleCallback resultCallback, BundleCallback errorCallback, long timestamp) {
        this.extras = extras;
        this.resultCallback = resultCallback;
        this.errorCallback = errorCallback;
        // The timestamp is fixed when the task is created, not when run() executes, so any
        // queueing delay is not reflected in it.
        this.timestamp = timestamp;
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        BundleDispatcher.dispatch(this.owner, this.extras, this.resultCallback, this.errorCallback, this.timestamp);
    }
}
