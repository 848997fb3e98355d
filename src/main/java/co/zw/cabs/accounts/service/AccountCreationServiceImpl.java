/*
 * Runs both phases of opening an account. validateUserDetails checks an applicant with registry,
 * credit and crime clients, then creates or refreshes the Account row for that idNumber with
 * status INITIATED and sends a notification. createAccount takes the returned request ID and
 * refuses rows that already hold a customerRec. Once the request is confirmed, it posts the
 * account to the core banking client and stores POSTED with the returned customerRec, or Failed.
 * JobService later polls the POSTED rows.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.client.CentralRegistryClient;
import co.zw.cabs.accounts.client.CoreBankingClient;
import co.zw.cabs.accounts.client.CreditBureauClient;
import co.zw.cabs.accounts.client.FinancialCrimeBureauClient;
import co.zw.cabs.accounts.dto.AccountCreationRequest;
import co.zw.cabs.accounts.dto.AccountCreationResponse;
import co.zw.cabs.accounts.dto.NotificationRequest;
import co.zw.cabs.accounts.dto.PersonDetails;
import co.zw.cabs.accounts.exception.ValidationException;
import co.zw.cabs.accounts.model.Account;
import co.zw.cabs.accounts.repository.AccountRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class AccountCreationServiceImpl implements AccountCreationService {

    private final CentralRegistryClient centralRegistryClient;
    private final CreditBureauClient creditBureauClient;
    private final FinancialCrimeBureauClient crimeCheckClient;
    private final AccountRepository accountRepository;
    private final NotificationService notificationService;
    private final CoreBankingClient coreBankingClient;

    @Override
    public AccountCreationResponse validateUserDetails(AccountCreationRequest accountCreationRequest) {
        // The registry record, not the request, supplies the stored name, gender and date of
        // birth. The request supplies idNumber, the surname to check and the contact details.
        PersonDetails response = centralRegistryClient.fetchPersonDetails(accountCreationRequest.getIdNumber());
        // Only case is ignored, so "Smith" matches "SMITH", but a different spelling or extra
        // spaces fail before any other client is called.
        boolean isValid = response.getSurname().equalsIgnoreCase(accountCreationRequest.getLastName());

        if (!isValid) {
            throw new ValidationException("National ID and Surname mismatch.");
        }

        String customerFullName = response.getFirstName() + " " + response.getSurname();

        // Each check throws ValidationException when it fails, so later checks and the save run
        // only if every earlier check passed. 1000.0 is a fixed first argument.
        boolean hasGoodCredit = creditBureauClient.checkCreditStatus(1000.0, customerFullName);
        if (!hasGoodCredit) {
            throw new ValidationException("Credit status check failed.");
        }

        boolean isCleared = crimeCheckClient.performCrimeCheck(accountCreationRequest, response);
        if (!isCleared) {
            throw new ValidationException("User failed the financial crime check.");
        }

        // A repeat application for the same idNumber overwrites the stored row instead of adding
        // one. Fields not set here, such as customerRec and confirmed, keep their stored values,
        // so a row already posted is still refused by createAccount.
        Account savedAccount = accountRepository.findByIdNumber(accountCreationRequest.getIdNumber())
                .map(existingRequest -> {
                    existingRequest.setMobileNumber(accountCreationRequest.getMobileNumber());
                    existingRequest.setMaritalStatus(accountCreationRequest.getMaritalStatus());
                    existingRequest.setAddress(accountCreationRequest.getAddress());
                    existingRequest.setFirstname(response.getFirstName());
                    existingRequest.setLastName(response.getSurname());
                    existingRequest.setGender(response.getSex());
                    existingRequest.setDob(response.getDateOfBirth());
                    existingRequest.setStatus("INITIATED");
                    return accountRepository.save(existingRequest);
                })
                .orElseGet(() -> {
                    Account account = Account.builder()
                            .idNumber(accountCreationRequest.getIdNumber())
                            .firstname(response.getFirstName())
                            .lastName(response.getSurname())
                            .gender(response.getSex())
                            .dob(response.getDateOfBirth())
                            .mobileNumber(accountCreationRequest.getMobileNumber())
                            .status("INITIATED")
                            .maritalStatus(accountCreationRequest.getMaritalStatus())
                            .address(accountCreationRequest.getAddress())
                            .build();
                    return accountRepository.save(account);
                });

        // The row is saved before the notification is sent, so if sending throws, the caller gets
        // the exception but the INITIATED row is already stored.
        String notificationMessage = String.format("Dear %s, your account creation request (ID: %s) has been initiated.",
                customerFullName, savedAccount.getRequestId());
        notificationService.sendNotification(new NotificationRequest(savedAccount.getMobileNumber(), notificationMessage));

        return AccountCreationResponse.builder()
                .requestId(savedAccount.getRequestId())
                .idNumber(accountCreationRequest.getIdNumber())
                .firstName(response.getFirstName())
                .lastName(response.getSurname())
                .gender(response.getSex())
                .dateOfBirth(response.getDateOfBirth())
                .mobileNumber(savedAccount.getMobileNumber())
                .maritalStatus(savedAccount.getMaritalStatus())
                .address(savedAccount.getAddress())
                .build();
    }

    @Override
    public void createAccount(UUID requestId, boolean confirmed) {
        // An unknown ID fails here before any state changes.
        Account account = accountRepository.findById(requestId)
                .orElseThrow(() -> new ValidationException("Account with the given request ID not found"));
        // T24 has already accepted an account that holds a customerRec, so it is not posted again.
        if (account.getCustomerRec() != null) {
            throw new ValidationException("Account has already been posted to T24");
        }

        // The customerRec check runs before this one, so a posted row is rejected even when
        // confirmed is false. An unconfirmed call changes nothing.
        if (confirmed) {
            account.setStatus("Pending");
            account.setConfirmed(true);
            // Pending is saved before the remote call, so a failure during posting leaves the row
            // recorded as Pending rather than INITIATED.
            accountRepository.save(account);

            JsonNode response = coreBankingClient.postAccountToT24(account);
            boolean isT24Success = false;
            // Only a responseCode of exactly 200 counts as success. Any other value, such as 201,
            // takes the Failed branch.
            int responseCode = response.get("responseCode").asInt();
            if (responseCode == 200) {
                String message = response.get("message").asText();
                log.info("Account created successfully. Response: {}", message);
                isT24Success = true;
            }

            // A missing customerRec becomes "-1". On success that value is stored, and JobService
            // later parses it with Long.valueOf.
            String customerRec = response.has("customerRec") ? response.get("customerRec").asText() : "-1";
            if (isT24Success) {
                account.setStatus("POSTED");
                account.setCustomerRec(customerRec);
                // The text POSTED must match exactly, because JobService selects rows with
                // findByStatus("POSTED").
                Account savedAccount = accountRepository.save(account);

                String notificationMessage = String.format("Dear %s, your account creation request (ID: %s) has been submitted for processing.",
                        account.getFirstname() + " " + account.getLastName(), savedAccount.getRequestId());
                notificationService.sendNotification(new NotificationRequest(savedAccount.getMobileNumber(), notificationMessage));
            } else {
                // Failed is saved before throwing, so the outcome is kept even though the caller
                // receives an exception.
                account.setStatus("Failed");
                accountRepository.save(account);
                throw new ValidationException("Account creation failed while posting to T24. Will try in the background");
            }
        } else {
            throw new ValidationException("Account details are not confirmed. Cannot proceed.");
        }
    }

}
