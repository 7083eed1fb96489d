package unnamed;

public class CoroutineErrorHandler extends CoroutineJobBase {
    public CoroutineErrorHandler(kotlin.coroutines.CoroutineContext context, boolean z) {
        super(context, true, z);
    }

    /**
     * Always returns true once the exception has been passed on through the context.
     */
    @Override
    public boolean handleJobException(Throwable th) {
        CoroutineExceptionsKt.handleCoroutineException(getContext(), th);
        return true;
    }
}
