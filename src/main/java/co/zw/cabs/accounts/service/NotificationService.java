/*
 * Contract for sending one NotificationRequest, implemented by the channel classes.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.dto.NotificationRequest;

public interface NotificationService {
    void sendNotification(NotificationRequest request);
}
