/*
 * Polls the core banking client on a schedule for every account stored as POSTED. When the
 * reported status is PROCESSED, it notifies the customer and marks the row PROCESSED. Each account
 * is handled in its own try block, so one failing account does not stop the others.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.client.CoreBankingClient;
import co.zw.cabs.accounts.dto.NotificationRequest;
import co.zw.cabs.accounts.model.Account;
import co.zw.cabs.accounts.repository.AccountRepository;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class JobService {

    private final CoreBankingClient coreBankingClient;
    private final NotificationService notificationService;
    private final AccountRepository accountRepository;

    /**
     * fixedRateString is in milliseconds, so a run starts every 100 seconds.
     */
    @Scheduled(fixedRateString = "100000")
    public void checkAndUpdateAccountStatus() {
        log.info("=====================================Starting Checking Accounts Status==================================================");
        List<Account> postedAccounts = accountRepository.findByStatus("POSTED");

        for (Account account : postedAccounts) {
            try {
                // Long.valueOf throws for a non-numeric customerRec. The catch below logs it and
                // moves on to the next account.
                JsonNode response = coreBankingClient.checkAccountStatus(Long.valueOf(account.getCustomerRec()));
                String t24Status = response.get("status").asText();

                // Any other status, case ignored, leaves the row POSTED, so it is checked again on
                // the next run.
                if ("PROCESSED".equalsIgnoreCase(t24Status)) {
                    log.info("Account creation with request id {} status updated to PROCESSED", account.getRequestId());
                    NotificationRequest notificationRequest = new NotificationRequest();
                    notificationRequest.setRecipient(account.getMobileNumber());
                    notificationRequest.setMessage("Account has been created successfully");
                    // Send notification and update status
                    notificationService.sendNotification(notificationRequest);
                    account.setStatus("PROCESSED");
                    accountRepository.save(account);
                }
            } catch (Exception e) {
                log.error("Error checking status for account {}: {}",
                        account.getRequestId(), e.getMessage());
            }
        }
        log.info("=====================================Finished Checking Accounts Status==================================================");

    }

}
