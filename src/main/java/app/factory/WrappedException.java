package app.factory;

/**
 * Wraps an exception into a runtime exception.
 */
public final class WrappedException extends RuntimeException {
    /**
     * Passes both message and cause to the superclass so the original stack trace stays attached.
     */
    public WrappedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
