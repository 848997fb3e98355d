/*
 * Unchecked ApiException for failures of external services, answered with HTTP 503.
 */
package co.zw.cabs.accounts.exception;

public class ExternalServiceException extends ApiException {
    public ExternalServiceException(String message) {
        super(message);
    }
}
