/*
 * Notification sender that writes the email recipient to the shared log, after which every call
 * throws NotYetImplementedException and never returns normally.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.dto.NotificationRequest;
import co.zw.cabs.accounts.exception.NotYetImplementedException;

public class EmailNotificationService extends AbstractNotificationService {
    @Override
    public void sendNotification(NotificationRequest request) {
        logNotification("Sending Email to: " + request.getRecipient());
        throw new NotYetImplementedException();
    }
}
