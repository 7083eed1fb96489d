package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Failure that carries the throwable raised while reading. The argument is null-checked
 * after the super call.
 */
public final class ReadFailure extends sq1 {
   public final Throwable exception;

   public ReadFailure(Throwable readException) {
      super(null);
      Intrinsics.checkNotNullParameter(readException, "readException");
      this.exception = readException;
   }

   public final Throwable getException() {
      return this.exception;
   }
}
