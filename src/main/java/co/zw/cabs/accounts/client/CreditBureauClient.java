/*
 * Screens a customer name against a scanning service and reports whether the name is clear.
 * checkCreditStatus builds a JSON request whose payload field holds a small XML document with the
 * name, and it timestamps the request from the current time. It then authenticates with HTTP Basic
 * and blocks for the reply. The reply is mapped onto the nested CreditCheckResponse, ScanResponse
 * and Detail classes, and only the status decides the result.
 */
package co.zw.cabs.accounts.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.io.JsonStringEncoder;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
@RequiredArgsConstructor
@Slf4j
public class CreditBureauClient {

    @Value("${fcm.url}")
    private String url;

    @Value("${fcm.username}")
    private String username;

    @Value("${fcm.password}")
    private String password;

    private final WebClient.Builder webClientBuilder;

    /**
     * Returns false when the status equals HIT in any case, and true for any other status. An
     * empty reply body makes block return null, which Boolean.TRUE.equals turns into false. An
     * error status raises a RuntimeException from onStatus instead. A reply without scan_response
     * fails with NullPointerException inside map.
     */
    public boolean checkCreditStatus(double amount, String customerName) {
        // The request date and the value date are read from the clock in separate calls, so they
        // can fall on different days if the call straddles midnight.
        String currentDate = getCurrentDateFormatted();
        String payload = buildRequestPayload(amount, currentDate, customerName);
        log.info("Payload sent: {}", payload);

        String authHeader = encodeBasicAuth(username, password);

        return Boolean.TRUE.equals(webClientBuilder.build()
                .post()
                .uri(url)
                .header("Content-Type", "application/json")
                .header("Authorization", authHeader)
                .bodyValue(payload)
                .retrieve()
                .onStatus(
                        status -> status.isError(),
                        response -> Mono.error(new RuntimeException("Error response"))
                )
                .bodyToMono(CreditCheckResponse.class)
                .doOnNext(response -> log.debug("Response received: {}", response))
                .map(response -> !"HIT".equalsIgnoreCase(response.getScanResponse().getStatus()))
                .block()
        );
    }

    /**
     * Fills a text block with formatted. The backslash-quote pairs in the template become escaped
     * quotes in the XML declaration, which keeps the payload string valid JSON.
     */
    private String buildRequestPayload(double amount, String currentDate, String customerName) {
        String valueDate = getCurrentDateForValueDate();
        // The name sits inside an XML document that is itself a JSON string, so it is XML-escaped
        // first and then JSON-escaped. In that order, a"b becomes a&quot;b and needs no JSON
        // quoting. The amount is rounded to two decimals, e.g. 1234.5 becomes 1234.50.
        return """
        {
            "scan_request": {
                "amount": %.2f,
                "application_id": "ORC",
                "currency": "USD",
                "direction": "I",
                "gateway": "ORCH",
                "mandator": "ALL",
                "message_format": "XML",
                "message_sub_type": "XXX",
                "message_type": "FT",
                "payload": "<?xml version=\\"1.0\\" encoding=\\"UTF-8\\"?><CUSTOMER><credCustomerName>%s</credCustomerName></CUSTOMER>",
                "request_date": "%s",
                "risk_types": "COFI",
                "transaction_number": "123456789",
                "value_date": "%s",
                "zone_id": "SEC"
            }
        }
        """.formatted(amount, jsonText(xmlText(customerName)), currentDate, valueDate);
    }

    /**
     * Replaces the five characters that are special in XML with their named entities, and passes
     * null through.
     */
    private static String xmlText(String value) {
        if (value == null) {
            return null;
        }
        // The & replacement must run first. Otherwise the entities added by the later replacements
        // would be escaped again, e.g. < would end up as &amp;lt; instead of &lt;.
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Adds JSON escaping without surrounding quotes, because the template already supplies them.
     */
    private static String jsonText(String value) {
        return value == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(value));
    }

    /**
     * Gives the value date as a four-digit year, two-digit month and two-digit day with no
     * separators, in the system default zone.
     */
    private String getCurrentDateForValueDate() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        return OffsetDateTime.now().format(formatter);
    }

    /**
     * Gives the request timestamp with milliseconds and the zone offset. XXX prints Z for a zero
     * offset and a form like +02:00 otherwise.
     */
    private String getCurrentDateFormatted() {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        return OffsetDateTime.now().format(formatter);
    }

    /**
     * Builds the header value from user:password in the platform default charset; for example, u
     * and p give Basic dTpw.
     */
    private String encodeBasicAuth(String username, String password) {
        String auth = username + ":" + password;
        return "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
    }

    /**
     * Static class to map the response JSON
     */

    @Getter
    @Setter
    public static class CreditCheckResponse {
        /**
         * Maps the top-level scan_response object; a reply without it leaves this field null.
         */
        @JsonProperty("scan_response")
        private ScanResponse scanResponse;
    }

    @Getter
    @Setter
    public static class ScanResponse {
        @JsonProperty("@version")
        private String version;

        @JsonProperty("details")
        private List<Detail> details;

        @JsonProperty("gateway")
        private String gateway;

        @JsonProperty("giexp_timestamp")
        private String giexpTimestamp;

        @JsonProperty("instance_name")
        private String instanceName;

        @JsonProperty("kb_timestamp")
        private String kbTimestamp;

        @JsonProperty("message_id")
        private String messageId;

        @JsonProperty("non_blocking_flag")
        private String nonBlockingFlag;

        /**
         * Declared as a primitive int, so a missing server_port stays 0.
         */
        @JsonProperty("server_port")
        private int serverPort;

        @JsonProperty("status")
        private String status;
    }

    @Getter
    @Setter
    public static class Detail {
        @JsonProperty("hit_count")
        private Integer hitCount;

        @JsonProperty("pep_hit_count")
        private Integer pepHitCount;

        @JsonProperty("risk")
        private String risk;
    }
}
