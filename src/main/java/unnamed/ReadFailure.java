package unnamed;

/**
 * Failure that carries the throwable raised while reading. The argument passes through rm0.e
 * after the super call.
 */
public final class ReadFailure extends sq1 {
   public final Throwable exception;

   public ReadFailure(Throwable readException) {
      super(null);
      rm0.e(readException, "readException");
      this.exception = readException;
   }

   public final Throwable getException() {
      return this.exception;
   }
}
