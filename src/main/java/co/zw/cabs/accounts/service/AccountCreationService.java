/*
 * Two-step account opening: validateUserDetails checks and stores an applicant, and its request ID
 * is later passed to createAccount.
 */
package co.zw.cabs.accounts.service;

import co.zw.cabs.accounts.dto.AccountCreationRequest;
import co.zw.cabs.accounts.dto.AccountCreationResponse;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public interface AccountCreationService {
    public AccountCreationResponse validateUserDetails(AccountCreationRequest accountCreationRequest);
    void createAccount( UUID requestId, boolean confirmed);
}
