/*
 * ApiException subclass turned into HTTP 400 by GlobalExceptionHandler.
 */
package co.zw.cabs.accounts.exception;

public class ValidationException extends ApiException {
    public ValidationException(String message) {
        super(message);
    }
}
