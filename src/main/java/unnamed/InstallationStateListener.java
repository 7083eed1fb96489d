/*
 * Completes a ResultCompletionSource from installation-state entries. shouldRetry turns down every
 * exception without touching the callback. An entry whose l(), k() or i() returns true hands d()
 * to trySetResult and reports true.
 */
package unnamed;

public class InstallationStateListener implements InstallationStateCallback {
   public final ResultCompletionSource tokenCallback;

   public InstallationStateListener(ResultCompletionSource tokenCallback) {
      this.tokenCallback = tokenCallback;
   }

   @Override
   public boolean shouldRetry(Exception exception) {
      return false;
   }

   @Override
   public boolean handleState(com.google.firebase.installations.local.b entry) {
      if (!entry.l() && !entry.k() && !entry.i()) {
         return false;
      } else {
         this.tokenCallback.trySetResult(entry.d());
         return true;
      }
   }
}
