/*
 * Delivers a coroutine's uncaught exception to the CoroutineExceptionHandler found in its context.
 * It falls back to UncaughtExceptionReporter when the context has none or when the handler itself
 * throws. In the throwing case, combineExceptions merges both throwables so neither is lost.
 */
package unnamed;

import kotlin.ExceptionsKt;
import kotlinx.coroutines.CoroutineExceptionHandler;

public abstract class CoroutineExceptionsKt {
    public static final void handleCoroutineException(kotlin.coroutines.CoroutineContext context, Throwable exception) {
        try {
            CoroutineExceptionHandler handler = (CoroutineExceptionHandler) context.get(CoroutineExceptionHandler.Key);
            if (handler != null) {
                handler.handleException(context, exception);
                return;
            }
        } catch (Throwable handlerException) {
            // The handler lookup or the handler threw. The report carries a wrapper caused by
            // handlerException, with the original exception suppressed inside it.
            UncaughtExceptionReporter.report(context, combineExceptions(exception, handlerException));
            return;
        }
        // Reached only when the context holds no handler.
        UncaughtExceptionReporter.report(context, exception);
    }

    public static final Throwable combineExceptions(Throwable originalException, Throwable handlerException) {
        // A throwable cannot suppress itself, so a handler that rethrows originalException is
        // reported as originalException unchanged.
        if (originalException == handlerException) {
            return originalException;
        }
        RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
        ExceptionsKt.addSuppressed(runtimeException, originalException);
        return runtimeException;
    }
}
