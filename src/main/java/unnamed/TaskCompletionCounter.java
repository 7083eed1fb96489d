/*
 * Waits for a fixed number of task outcomes and then settles one CompletableTask. Each callback
 * updates its counter under lock and calls checkCompletion, which acts once the three counts add
 * up to totalTasks. Failure takes precedence over cancellation, and cancellation over success.
 */
package unnamed;

import java.util.concurrent.ExecutionException;

public final class TaskCompletionCounter implements TaskOutcomeListener {
   public final Object lock = new Object();
   public final int totalTasks;
   public final CompletableTask taskCompletionSource;
   public int successCount;
   public int failureCount;
   public Exception exception;
   public int cancelCount;
   public boolean hasCancelled;

   public TaskCompletionCounter(int totalTasks, CompletableTask taskCompletionSource) {
      this.totalTasks = totalTasks;
      this.taskCompletionSource = taskCompletionSource;
   }

   /**
    * Only ever called while lock is held. With totalTasks 3 and the outcomes success, cancel,
    * failure, the sum reaches 3 on the third call and the task fails with "1 out of 3 underlying
    * tasks failed". Further outcomes push the sum past totalTasks and complete nothing again, and
    * a totalTasks of 0 is never reached.
    */
   private final void checkCompletion() {
      if (this.successCount + this.failureCount + this.cancelCount == this.totalTasks) {
         if (this.exception != null) {
            this.taskCompletionSource.setException(new ExecutionException(this.failureCount + " out of " + this.totalTasks + " underlying tasks failed", this.exception));
         } else if (this.hasCancelled) {
            this.taskCompletionSource.setCanceled();
         } else {
            this.taskCompletionSource.setResult(null);
         }

      }
   }

   @Override
   public final void onCancel() {
      synchronized(this.lock) {
         ++this.cancelCount;
         this.hasCancelled = true;
         this.checkCompletion();
      }
   }

   @Override
   public final void onSuccess(Object result) {
      synchronized(this.lock) {
         ++this.successCount;
         this.checkCompletion();
      }
   }

   @Override
   public final void onFailure(Exception exception) {
      synchronized(this.lock) {
         ++this.failureCount;
         // Each failure overwrites exception, so the reported cause is the most recent failure.
         this.exception = exception;
         this.checkCompletion();
      }
   }
}
