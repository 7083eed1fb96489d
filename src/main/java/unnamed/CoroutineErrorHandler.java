/*
 * A coroutine whose job failures go to handleCoroutineException. It returns true so the failure
 * counts as handled.
 */
package unnamed;

import kotlinx.coroutines.AbstractCoroutine;

public class CoroutineErrorHandler extends AbstractCoroutine {
    public CoroutineErrorHandler(kotlin.coroutines.CoroutineContext context, boolean active) {
        super(context, true, active);
    }

    @Override
    public boolean handleJobException(Throwable exception) {
        CoroutineExceptionsKt.handleCoroutineException(getContext(), exception);
        return true;
    }
}
