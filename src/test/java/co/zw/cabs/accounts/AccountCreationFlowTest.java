package co.zw.cabs.accounts;

import co.zw.cabs.accounts.model.Account;
import co.zw.cabs.accounts.repository.AccountRepository;
import co.zw.cabs.accounts.service.JobService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The service as it joins itself, with one MockWebServer in place of every outside server.
 */
@SpringBootTest
@AutoConfigureMockMvc
class AccountCreationFlowTest {

    static final MockWebServer outside = new MockWebServer();
    static final List<String> smsTexts = new CopyOnWriteArrayList<>();
    static int registryCode;
    static String scanStatus;
    static String exposures;
    static int t24ResponseCode;
    static int t24StatusHttpCode;
    static String t24Status;

    @Autowired
    MockMvc mockMvc;

    @Autowired
    AccountRepository accountRepository;

    @Autowired
    JobService jobService;

    @DynamicPropertySource
    static void outsideServers(DynamicPropertyRegistry registry) throws IOException {
        outside.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.startsWith("/ping/token")) {
                    return json(200, "{\"access_token\": \"ping-token\"}");
                }
                if (path.startsWith("/registry/")) {
                    if (!"Bearer ping-token".equals(request.getHeader("Authorization"))) {
                        return json(401, "{}");
                    }
                    return json(registryCode, "{\"PersonNo\": \"63-123456-A-42\", \"Surname\": \"MOYO\", \"FirstName\": \"TENDAI\", "
                            + "\"Sex\": \"M\", \"DateOfBirth\": \"07/03/1990\"}");
                }
                if (path.startsWith("/fcm/")) {
                    return json(200, "{\"scan_response\": {\"status\": \"" + scanStatus + "\"}}");
                }
                if (path.startsWith("/fcb/")) {
                    return json(200, "{\"code\": 200, \"exposures\": " + exposures + "}");
                }
                if (path.startsWith("/sms/")) {
                    smsTexts.add(request.getRequestUrl().queryParameter("text"));
                    return json(200, "{\"messageId\": 1}");
                }
                if (path.startsWith("/t24/api/v1/auth/token")) {
                    return json(200, "{\"accessToken\": \"t24-token\"}");
                }
                if (!"Bearer t24-token".equals(request.getHeader("Authorization"))) {
                    return json(401, "{}");
                }
                if (path.equals("/t24/api/v1/customer-creation/create")) {
                    return json(200, "{\"responseCode\": " + t24ResponseCode + ", \"message\": \"done\", \"customerRec\": 4711}");
                }
                if (path.equals("/t24/api/v1/customer-creation/customer/4711")) {
                    return json(t24StatusHttpCode, "{\"status\": \"" + t24Status + "\"}");
                }
                return json(404, "{}");
            }
        });
        outside.start();
        String base = outside.url("/").toString();
        registry.add("ping.tokenUrl", () -> base + "ping/token");
        registry.add("registry.apiUrl", () -> base + "registry/persons/");
        registry.add("fcm.url", () -> base + "fcm/scan");
        registry.add("fcb.apiUrl", () -> base + "fcb/search");
        registry.add("sms.base.url", () -> base + "sms/send?username=");
        registry.add("coreBanking.baseUrl", () -> base + "t24");
        registry.add("coreBanking.authUrl", () -> base + "t24/api/v1/auth/token");
    }

    static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }

    @AfterAll
    static void stopOutside() throws IOException {
        outside.shutdown();
    }

    @BeforeEach
    void reset() {
        accountRepository.deleteAll();
        smsTexts.clear();
        registryCode = 200;
        scanStatus = "NO_HIT";
        exposures = "[]";
        t24ResponseCode = 200;
        t24StatusHttpCode = 200;
        t24Status = "PROCESSED";
    }

    ResultActions validate(String lastName) throws Exception {
        return mockMvc.perform(post("/api/accounts/validate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"idNumber\": \"63-123456-A-42\", \"lastName\": \"" + lastName + "\", \"mobileNumber\": \"+263771234567\", "
                        + "\"maritalStatus\": \"M\", \"address\": \"12 Samora Machel Ave\"}"));
    }

    UUID validatedRequestId() throws Exception {
        String body = validate("Moyo").andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return UUID.fromString(new ObjectMapper().readTree(body).at("/data/requestId").asText());
    }

    ResultActions create(UUID requestId, boolean confirmed) throws Exception {
        return mockMvc.perform(post("/api/accounts/create-account/{requestId}", requestId).param("confirmed", String.valueOf(confirmed)));
    }

    UUID postedRequestId() throws Exception {
        UUID requestId = validatedRequestId();
        create(requestId, true).andExpect(status().isOk());
        return requestId;
    }

    String storedStatus(UUID requestId) {
        return accountRepository.findById(requestId).orElseThrow().getStatus();
    }

    @Test
    void validationStoresTheRequestAndSendsItsIdBySms() throws Exception {
        validate("moyo").andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.firstName").value("TENDAI"))
                .andExpect(jsonPath("$.data.lastName").value("MOYO"))
                .andExpect(jsonPath("$.data.dateOfBirth").value("07/03/1990"));

        Account stored = accountRepository.findByIdNumber("63-123456-A-42").orElseThrow();
        assertThat(stored.getStatus()).isEqualTo("INITIATED");
        assertThat(stored.getMobileNumber()).isEqualTo("+263771234567");
        assertThat(smsTexts).singleElement().asString().contains(stored.getRequestId().toString());
    }

    @Nested
    class ValidationRejects {

        @Test
        void aSurnameThatDoesNotMatchAndStoresNothing() throws Exception {
            validate("Dube").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.data").value("National ID and Surname mismatch."));
            assertThat(accountRepository.count()).isZero();
            assertThat(smsTexts).isEmpty();
        }

        @Test
        void aCreditScreeningHit() throws Exception {
            scanStatus = "HIT";
            validate("Moyo").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.data").value("Credit status check failed."));
            assertThat(accountRepository.count()).isZero();
        }

        @Test
        void crimeBureauExposures() throws Exception {
            exposures = "[{\"institution\": \"CITY MICROFINANCE\"}]";
            validate("Moyo").andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.data").value("User failed the financial crime check."));
            assertThat(accountRepository.count()).isZero();
        }

        @Test
        void aRegistryErrorAsServiceUnavailable() throws Exception {
            registryCode = 404;
            validate("Moyo").andExpect(status().isServiceUnavailable())
                    .andExpect(jsonPath("$.success").value(false));
            assertThat(accountRepository.count()).isZero();
        }
    }

    @Test
    void aRepeatedNationalIdKeepsItsRequestId() throws Exception {
        UUID first = validatedRequestId();
        assertThat(validatedRequestId()).isEqualTo(first);
        assertThat(accountRepository.count()).isEqualTo(1);
    }

    @Test
    void aConfirmedCreateStoresPostedWithTheCustomerRecAndSendsAnSms() throws Exception {
        UUID requestId = validatedRequestId();
        smsTexts.clear();
        create(requestId, true).andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true));

        Account stored = accountRepository.findById(requestId).orElseThrow();
        assertThat(stored.getStatus()).isEqualTo("POSTED");
        assertThat(stored.getCustomerRec()).isEqualTo("4711");
        assertThat(stored.isConfirmed()).isTrue();
        assertThat(smsTexts).singleElement().asString().contains("submitted for processing", requestId.toString());
    }

    @Nested
    class CreateRejects {

        @Test
        void anUnconfirmedRequestAndLeavesTheRecord() throws Exception {
            UUID requestId = validatedRequestId();
            create(requestId, false).andExpect(status().isBadRequest());
            assertThat(storedStatus(requestId)).isEqualTo("INITIATED");
            assertThat(accountRepository.findById(requestId).orElseThrow().isConfirmed()).isFalse();
        }

        @Test
        void anUnknownRequestId() throws Exception {
            create(UUID.randomUUID(), true).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.data").value("Account with the given request ID not found"));
        }

        @Test
        void aT24FailureAndMarksTheRecordFailed() throws Exception {
            UUID requestId = validatedRequestId();
            t24ResponseCode = 400;
            create(requestId, true).andExpect(status().isBadRequest());
            assertThat(storedStatus(requestId)).isEqualTo("Failed");
        }

        @Test
        void aRequestAlreadyPostedAndKeepsItPosted() throws Exception {
            UUID requestId = postedRequestId();
            create(requestId, true).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.data").value("Account has already been posted to T24"));
            assertThat(storedStatus(requestId)).isEqualTo("POSTED");
        }
    }

    @Test
    void theStatusJobMarksAProcessedCustomerAndSendsAnSms() throws Exception {
        UUID requestId = postedRequestId();
        smsTexts.clear();
        jobService.checkAndUpdateAccountStatus();
        assertThat(storedStatus(requestId)).isEqualTo("PROCESSED");
        assertThat(smsTexts).containsExactly("Account has been created successfully");
    }

    @Nested
    class StatusJobLeavesPosted {

        @Test
        void whenT24AnswersAnotherStatus() throws Exception {
            UUID requestId = postedRequestId();
            t24Status = "PENDING";
            jobService.checkAndUpdateAccountStatus();
            assertThat(storedStatus(requestId)).isEqualTo("POSTED");
        }

        @Test
        void whenT24AnswersAnError() throws Exception {
            UUID requestId = postedRequestId();
            t24StatusHttpCode = 500;
            jobService.checkAndUpdateAccountStatus();
            assertThat(storedStatus(requestId)).isEqualTo("POSTED");
        }
    }
}
