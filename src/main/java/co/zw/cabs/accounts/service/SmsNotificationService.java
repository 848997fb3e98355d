/*
 * Sends a notification as an SMS. It builds an Sms value from the request and issues a GET whose
 * query carries the configured credentials, the recipient and the text.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.dto.NotificationRequest;
import co.zw.cabs.accounts.dto.Sms;
import co.zw.cabs.accounts.exception.NotificationException;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

@Service
@RequiredArgsConstructor
@Slf4j
public class SmsNotificationService extends AbstractNotificationService {

    private final WebClient.Builder webClientBuilder;

    @Value("${sms.base.url}")
    private String smsBaseUrl;

    @Value("${sms.username}")
    private String username;

    @Value("${sms.password}")
    private String password;

    @Override
    public void sendNotification(NotificationRequest request) {
        logNotification("Sending SMS to: " + request.getRecipient());
        Sms sms = buildSmsEntity(request);
        try {
            // A new WebClient is built per call, and block() waits for the body, so sending is
            // synchronous. Any failure, including a 4xx or 5xx response, is rethrown as
            // NotificationException.
            String response = webClientBuilder.build()
                    .get()
                    .uri(URI.create(buildSmsUrl(sms)))
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();
            log.info("SMS sent successfully: {}", response);
        } catch (Exception ex) {
            log.error("Failed to send SMS: {}", ex.getMessage());
            throw new NotificationException("Failed to send SMS notification" + ex);
        }
    }

    private Sms buildSmsEntity(NotificationRequest notificationRequest) {
        return Sms.builder()
                .phoneNumber(notificationRequest.getRecipient())
                .message(notificationRequest.getMessage())
                .status("PENDING")
                .build();
    }

    private String buildSmsUrl(Sms sms) {
        // smsBaseUrl is joined directly before the encoded username, so it must already end with
        // that parameter's name and '='.
        return smsBaseUrl + encodeQueryValue(username) + "&password=" + encodeQueryValue(password)
                + "&to=" + encodeQueryValue(sms.getPhoneNumber()) + "&text=" + encodeQueryValue(sms.getMessage());
    }

    private static String encodeQueryValue(String value) {
        // URLEncoder encodes a space as '+', which is swapped for %20, so "Hi there" becomes
        // "Hi%20there". A literal '+' was already encoded as %2B and is untouched. String.valueOf
        // turns null into the text "null".
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
