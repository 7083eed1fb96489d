package unnamed;

/**
 * Failure that carries the throwable that ended the work. The argument passes through rm0.e after
 * the super call.
 */
public final class FinalFailure extends sq1 {
   public final Throwable exception;

   public FinalFailure(Throwable finalException) {
      super(null);
      rm0.e(finalException, "finalException");
      this.exception = finalException;
   }

   public final Throwable getException() {
      return this.exception;
   }
}
