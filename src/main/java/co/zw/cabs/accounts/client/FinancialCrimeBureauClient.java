/*
 * Runs a crime check for an applicant by posting a form to a configured endpoint and reading the
 * exposures in the reply. createFormData combines two sources. The registry record supplies name,
 * surname, birth date and sex. The applicant request supplies the ID number, marital status,
 * address and mobile number. The form also carries the account credentials and fixed codes.
 */
package co.zw.cabs.accounts.client;

import co.zw.cabs.accounts.dto.AccountCreationRequest;
import co.zw.cabs.accounts.dto.FcbResponse;
import co.zw.cabs.accounts.dto.PersonDetails;
import co.zw.cabs.accounts.exception.ExternalServiceException;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Service
@RequiredArgsConstructor
@Slf4j
public class FinancialCrimeBureauClient {

    @Value("${fcb.apiUrl}")
    private String apiUrl;

    @Value("${fcb.email}")
    private String fcbEmail;

    @Value("${fcb.password}")
    private String fcbPassword;

    private final WebClient.Builder webClientBuilder;

    /**
     * Returns true when the response lists no exposures, whether the list is null or empty. Only
     * HTTP error responses and an empty body raise ExternalServiceException.
     */
    public boolean performCrimeCheck(AccountCreationRequest request, PersonDetails personDetails) {

        try {
            // Passing a MultiValueMap of strings makes WebClient send the body as an
            // application/x-www-form-urlencoded form.
            FcbResponse response = webClientBuilder.build()
                    .post()
                    .uri(apiUrl)
                    .bodyValue(createFormData(request, personDetails))
                    .retrieve()
                    .bodyToMono(FcbResponse.class)
                    .block();

            log.info("Response from FCB: {}", response);
            if (response == null) {
                throw new ExternalServiceException("Failed to perform crime check: empty response");
            }
            // Any exposure entry, whatever its content, makes the check fail.
            return response.getExposures() == null || response.getExposures().isEmpty();
        } catch (WebClientResponseException e) {
            log.error("Error calling FCB API: {}", e.getMessage());
            throw new ExternalServiceException("Failed to perform crime check" + e);
        }
    }

    /**
     * Every field holds a single value, in insertion order. The one address string fills all six
     * address fields, and both phone fields carry the mobile number.
     */
    private MultiValueMap<String, String> createFormData(AccountCreationRequest request, PersonDetails personDetails) {
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();

        // A birth date that is not day/month/year with slashes throws DateTimeParseException here,
        // before any request is made. That exception is not converted to ExternalServiceException.
        String dob = formatDate(personDetails.getDateOfBirth());

        formData.add("dob", dob);
        formData.add("names", personDetails.getFirstName());
        formData.add("surname", personDetails.getSurname());
        formData.add("national_id", request.getIdNumber());
        formData.add("gender", personDetails.getSex());
        // search_purpose and the later numeric and placeholder values are constants, sent
        // unchanged on every request.
        formData.add("search_purpose", "1");
        // The service's credentials travel as ordinary form fields rather than as headers.
        formData.add("email", fcbEmail);
        formData.add("password", fcbPassword);
        formData.add("drivers_licence", "drv");
        formData.add("passport", "pp");
        formData.add("married", request.getMaritalStatus());
        formData.add("nationality", "3");
        formData.add("streetno", request.getAddress());
        formData.add("streetname", request.getAddress());
        formData.add("building", request.getAddress());
        formData.add("suburb", request.getAddress());
        formData.add("pbag", request.getAddress());
        formData.add("city", request.getAddress());
        formData.add("telephone", request.getMobileNumber());
        formData.add("mobile", request.getMobileNumber());
        formData.add("ind_email", "contact@registry.example");
        formData.add("property_density", "1");
        formData.add("property_status", "2");
        formData.add("occupation_class", "1");
        formData.add("employer_industry", "11");
        formData.add("salary_band", "3");
        formData.add("loan_purpose", "3");
        formData.add("loan_amount", "334.45");

        return formData;
    }

    /**
     * Converts day/month/year with slashes to month-day-year with dashes, keeping the two-digit
     * day and month and the four-digit year.
     */
    private String formatDate(String inputDate) {
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy");

        LocalDate date = LocalDate.parse(inputDate, inputFormatter);
        return date.format(outputFormatter);
    }
}
