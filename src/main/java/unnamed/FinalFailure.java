package unnamed;

/**
 * Failure that carries the throwable that ended the work. The argument passes through rm0.e before
 * the super call.
 */
public final class FinalFailure extends sq1 {
   public final Throwable exception;

   public FinalFailure(Throwable finalException) {
      rm0.e(finalException, "finalException");
      super(null);
      this.exception = finalException;
   }

   public final Throwable getException() {
      return this.exception;
   }
}
