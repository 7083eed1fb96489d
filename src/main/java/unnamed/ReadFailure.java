package unnamed;

/**
 * Failure that carries the throwable raised while reading. The argument passes through rm0.e
 * before the super call.
 */
public final class ReadFailure extends sq1 {
   public final Throwable exception;

   public ReadFailure(Throwable readException) {
      rm0.e(readException, "readException");
      super(null);
      this.exception = readException;
   }

   public final Throwable getException() {
      return this.exception;
   }
}
