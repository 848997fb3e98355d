package co.zw.cabs.accounts.client;

import co.zw.cabs.accounts.exception.ExternalServiceException;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Component
@RequiredArgsConstructor
@Slf4j
public class PingClient {

    @Value("${ping.tokenUrl}")
    private String tokenUrl;

    @Value("${ping.clientId}")
    private String clientId;

    @Value("${ping.clientSecret}")
    private String clientSecret;

    private final WebClient.Builder webClientBuilder;

    /**
     * Asks the Ping identity service for a client-credentials token and returns its access_token.
     */
    public String fetchJwtToken() {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type", "client_credentials");
        formData.add("client_id", clientId);
        formData.add("client_secret", clientSecret);
        try {
            return webClientBuilder.build()
                    .post()
                    .uri(tokenUrl)
                    .header("accept", "application/json")
                    .bodyValue(formData)
                    .retrieve()
                    .bodyToMono(JsonNode.class)
                    .map(jsonNode -> jsonNode.get("access_token").asText())
                    .block();
        } catch (WebClientResponseException e) {
            log.error("Error fetching Ping token: {}", e.getResponseBodyAsString());
            throw new ExternalServiceException("Error fetching Ping token: " + e.getMessage());
        }
    }
}
