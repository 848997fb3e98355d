/*
 * Client for the core banking service: it obtains a bearer token with configured credentials,
 * creates customers and reads back a customer record by number. postAccountToT24 and
 * checkAccountStatus each call fetchJwtToken first, so every operation costs two round trips and
 * no token is cached. All requests block the caller until the reply arrives. Only HTTP error
 * responses are wrapped in ExternalServiceException; parse errors and other failures propagate as
 * they are.
 */
package co.zw.cabs.accounts.client;

import co.zw.cabs.accounts.exception.ExternalServiceException;
import co.zw.cabs.accounts.model.Account;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Service
@RequiredArgsConstructor
@Slf4j
public class CoreBankingClient {
    @Value("${coreBanking.baseUrl}")
    private String baseUrl;

    @Value("${coreBanking.authUrl}")
    private String authUrl;

    @Value("${coreBanking.username}")
    private String username;

    @Value("${coreBanking.password}")
    private String password;

    private final WebClient.Builder webClientBuilder;

    /**
     * Posts the username and password as a JSON object and returns the accessToken field of the
     * reply as text. The reply must contain accessToken, because get returns null for a missing
     * field and asText would then throw NullPointerException.
     */
    public String fetchJwtToken() {
        try {
            // The credentials are JSON-escaped before being placed in the hand-built body, so
            // quotes or backslashes in them keep the body well-formed JSON.
            return webClientBuilder.build()
                    .post()
                    .uri(authUrl)
                    .headers(headers -> {
                        headers.set("accept", "*/*");
                        headers.set("Content-Type", "application/json");
                    })
                    .bodyValue(String.format("{\"username\": \"%s\", \"password\": \"%s\"}", jsonText(username), jsonText(password)))
                    .retrieve()
                    .bodyToMono(JsonNode.class)
                    .map(jsonNode -> jsonNode.get("accessToken").asText())
                    .block();
        } catch (WebClientResponseException e) {
            throw new ExternalServiceException("Error fetching JWT token: " + e.getMessage());
        }
    }

    /**
     * Builds the customer-creation request from the Account and returns the service's JSON reply
     * unparsed. Gender and marital status must be non-null, because equalsIgnoreCase is called on
     * them.
     */
    public JsonNode postAccountToT24(Account account) {
        String jwtToken = fetchJwtToken();

        String url = baseUrl + "/api/v1/customer-creation/create";


        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ISO_LOCAL_DATE;
        // The stored birth date must be day/month/year with slashes and is rewritten as ISO
        // year-month-day. Any other shape throws DateTimeParseException before a request is sent.
        String formattedDob = LocalDate.parse(account.getDob(), inputFormatter).format(outputFormatter);
        // Free-text fields go through jsonText, while gender, marital status and title come from
        // fixed literals and need no escaping. Gender M or m gives MALE and MR, and any other
        // value gives FEMALE and MRS. Marital status M gives MARRIED, and anything else gives
        // SINGLE. A null text field is formatted as the word null inside quotes.
        String requestBody = String.format(
                "{" +
                        "\"address\": {" +
                        "\"cityOrTown\": \"%s\"," +
                        "\"street\": \"%s\"" +
                        "}," +
                        "\"configureSMSAlert\": true," +
                        "\"dateOfBirth\": \"%s\"," +
                        "\"firstName\": \"%s\"," +
                        "\"gender\": \"%s\"," +
                        "\"isFCAAccountRequired\": true," +
                        "\"isLocalCCYAccountRequired\": true," +
                        "\"legalDocument\": {" +
                        "\"document\": \"NATIONAL_ID\"," +
                        "\"legalIdNo\": \"%s\"" +
                        "}," +
                        "\"maritalStatus\": \"%s\"," +
                        "\"nationality\": \"ZW\"," +
                        "\"phoneNumber\": \"%s\"," +
                        "\"surname\": \"%s\"," +
                        "\"title\": \"%s\"" +
                        "}",
                jsonText(account.getAddress()), // address.cityOrTown
                jsonText(account.getAddress()), // address.street
                formattedDob, // dateOfBirth
                jsonText(account.getFirstname()), // firstName
                account.getGender().equalsIgnoreCase("M") ? "MALE" : "FEMALE", // gender
                jsonText(account.getIdNumber()), // legalDocument.legalIdNo
                account.getMaritalStatus().equalsIgnoreCase("M") ? "MARRIED" : "SINGLE", // maritalStatus
                jsonText(account.getMobileNumber()), // phoneNumber
                jsonText(account.getLastName()), // surname
                account.getGender().equalsIgnoreCase("M") ? "MR" : "MRS" // title
        );

        log.info("Request body to T24: {}", requestBody);
        try {
            return webClientBuilder.build()
                    .post()
                    .uri(url)
                    .headers(headers -> {
                        headers.set("Content-Type", "application/json");
                        headers.set("accept", "*/*");
                        headers.set("Authorization", "Bearer " + jwtToken);
                    })
                    .bodyValue(requestBody)
                    .retrieve()
                    .bodyToMono(JsonNode.class)
                    .block();
        } catch (WebClientResponseException e) {
            log.error("Error while posting account to T24: {}", e.getMessage());
            throw new ExternalServiceException("Error posting account to T24: " + e.getMessage());
        }
    }




    public JsonNode checkAccountStatus(Long customerRec) {
        String jwtToken = fetchJwtToken();
        // The record number is placed in the path with %d, so 42 gives a URL ending in
        // /customer/42.
        String url = String.format("%s/api/v1/customer-creation/customer/%d", baseUrl, customerRec);

        try {
            return webClientBuilder.build()
                    .get()
                    .uri(url)
                    .headers(headers -> {
                        headers.set("Authorization", "Bearer " + jwtToken);
                        headers.set("accept", "*/*");
                    })
                    .retrieve()
                    .bodyToMono(JsonNode.class)
                    .block();
        } catch (WebClientResponseException e) {
            log.error("Error while checking account status for customerRec {}: {}", customerRec, e.getMessage());
            throw new ExternalServiceException("Error checking account status: " + e.getMessage());
        }
    }

    /**
     * Escapes quotes, backslashes and control characters for use inside a JSON string literal,
     * without adding surrounding quotes. Non-String values are converted with toString first, and
     * null stays null.
     */
    private static String jsonText(Object value) {
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value.toString()));
    }
}
