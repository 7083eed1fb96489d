package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Failure that carries the throwable that ended the work. The argument is null-checked after
 * the super call.
 */
public final class FinalFailure extends sq1 {
   public final Throwable exception;

   public FinalFailure(Throwable finalException) {
      super(null);
      Intrinsics.checkNotNullParameter(finalException, "finalException");
      this.exception = finalException;
   }

   public final Throwable getException() {
      return this.exception;
   }
}
