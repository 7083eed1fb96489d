/*
 * Rethrows an AbortFlowException unless the given collector is, by identity, its owner; in that
 * case it returns quietly.
 */
package unnamed;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class AbortFlowUtils {
   public static final void rethrowIfOwnerMismatch(AbortFlowException exception, FlowCollector collector) {
      if (exception.owner != collector) {
         throw exception;
      }
   }
}
