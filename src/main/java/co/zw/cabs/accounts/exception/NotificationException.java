/*
 * ApiException subclass; with no dedicated handler it becomes HTTP 500.
 */
package co.zw.cabs.accounts.exception;

public class NotificationException extends ApiException {
    public NotificationException(String message) {
        super(message);
    }
}
