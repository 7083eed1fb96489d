package unnamed;

public abstract class CoroutineExceptionsKt {
    public static final void handleCoroutineException(kotlin.coroutines.CoroutineContext context, Throwable th) {
        try {
            // A handler found in the context takes the exception, and nothing else is reported.
            // With no handler, the original throwable goes to the reporter. If the handler itself
            // throws, both exceptions are reported together.
            ExceptionHandler handler = (ExceptionHandler) context.get(ExceptionHandler.KEY);
            if (handler != null) {
                handler.handleException(context, th);
                return;
            }
        } catch (Throwable handlerException) {
            UncaughtExceptionReporter.report(context, combineExceptions(th, handlerException));
            return;
        }
        UncaughtExceptionReporter.report(context, th);
    }

    public static final Throwable combineExceptions(Throwable th, Throwable handlerException) {
        // A throwable cannot suppress itself, so a handler that rethrows th is reported as th
        // unchanged.
        if (th == handlerException) {
            return th;
        }
        RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
        ThrowableExtensions.addSuppressed(runtimeException, th);
        return runtimeException;
    }
}
