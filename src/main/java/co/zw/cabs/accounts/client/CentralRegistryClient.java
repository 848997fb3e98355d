/*
 * Looks up a person by national ID in a registry over HTTP and maps the JSON reply to
 * PersonDetails. Each call first gets a bearer token from PingClient, then sends a blocking GET
 * carrying client identity headers taken from configuration.
 */
package co.zw.cabs.accounts.client;

import co.zw.cabs.accounts.dto.PersonDetails;
import co.zw.cabs.accounts.exception.ExternalServiceException;

import java.net.URI;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Component
@RequiredArgsConstructor
@Slf4j
public class CentralRegistryClient {

    /**
     * The national ID is appended directly to this value, so it must already end where the ID
     * belongs in the path.
     */
    @Value("${registry.apiUrl}")
    private String apiUrl;

    @Value("${registry.clientUserName}")
    private String clientUserName;

    @Value("${ping.clientId}")
    private String clientID;

    @Value("${registry.clientName}")
    private String clientName;

    private final PingClient pingClient;
    private final WebClient.Builder webClientBuilder;

    public PersonDetails fetchPersonDetails(String nationalId) {

        // The token is fetched outside the try block, so token failures reach the caller
        // unwrapped.
        String token = pingClient.fetchJwtToken();
        log.debug("Fetched token");

        try {
            // URL construction
            URI uri = URI.create(apiUrl + nationalId);

            // block waits on the calling thread for the reply, and an empty body yields null
            // rather than an exception.
            return webClientBuilder.build()
                    .get()
                    .uri(uri)
                    .headers(headers -> {
                        headers.set("accept", "application/json");
                        headers.set("clientUserName", clientUserName);
                        headers.set("clientID", clientID);
                        headers.set("clientName", clientName);
                        headers.set("Authorization", "Bearer " + token);
                    })
                    .retrieve()
                    .bodyToMono(PersonDetails.class)
                    .block();

        } catch (WebClientResponseException e) {
            log.error("Error fetching person details: {}", e.getResponseBodyAsString());
            // Only HTTP error statuses are converted. The reply body goes to the log, while the
            // thrown exception carries only the message.
            throw new ExternalServiceException("Error fetching person details: " + e.getMessage());
        }
    }
}
