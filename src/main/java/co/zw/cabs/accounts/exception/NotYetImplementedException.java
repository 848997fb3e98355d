/*
 * Unchecked exception for unimplemented features, answered with HTTP 501 by
 * GlobalExceptionHandler.
 */
package co.zw.cabs.accounts.exception;

public class NotYetImplementedException extends UnsupportedOperationException {
    public NotYetImplementedException(String message) {
        super(message);
    }

    /**
     * With no argument, a default message is used.
     */
    public NotYetImplementedException() {
        super("This feature is not yet implemented.");
    }
}
