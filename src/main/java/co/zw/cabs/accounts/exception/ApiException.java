/*
 * Base unchecked exception for the accounts service, carrying only a message.
 */
package co.zw.cabs.accounts.exception;

public class ApiException extends RuntimeException {
    public ApiException(String message) {
        super(message);
    }
}
