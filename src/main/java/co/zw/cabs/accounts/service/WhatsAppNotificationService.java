/*
 * Notification sender that writes the WhatsApp recipient to the shared log, after which every call
 * throws NotYetImplementedException and never returns normally.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.dto.NotificationRequest;
import co.zw.cabs.accounts.exception.NotYetImplementedException;

public class WhatsAppNotificationService extends AbstractNotificationService {
    @Override
    public void sendNotification(NotificationRequest request) {
        logNotification("Sending WhatsApp message to: " + request.getRecipient());
        throw new NotYetImplementedException();
    }
}
