/*
 * Base for notification channels, giving subclasses one shared helper that writes a message to the
 * info log.
 */
package co.zw.cabs.accounts.service;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public abstract class AbstractNotificationService implements NotificationService {
    protected void logNotification(String message) {
        log.info("Notification Log: {}", message);
    }
}
