/*
 * inBackground, then optionally onFinished, then build are chained on one BackgroundTask. Execute
 * runs the job on a shared cached thread pool and posts its result to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Runs a job off the main thread and hands its result to a callback on the main thread. */
public final class TaskFactory {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static class BackgroundTask<T> {
        private Callable<T> job;
        private Consumer<T> callback;

        public BackgroundTask<T> inBackground(Callable<T> job) {
            this.job = job;
            return this;
        }

        public BackgroundTask<T> onFinished(Consumer<T> callback) {
            this.callback = callback;
            return this;
        }

        public BackgroundTask<T> build() {
            return this;
        }

        public void execute() {
            // Bound to the main looper, so execute may be called from any thread.
            Handler main = new Handler(Looper.getMainLooper());
            EXECUTOR.execute(() -> {
                T result;
                try {
                    // A missing job also fails here, as a NullPointerException that the catch
                    // below handles.
                    result = job.call();
                } catch (Exception e) {
                    AppConfig.logError(null, "TaskFactory", e);
                    // On an exception, the error is logged and the callback never runs; a null
                    // result still reaches the callback.
                    return;
                }
                if (callback != null) main.post(() -> callback.accept(result));
            });
        }
    }
}
