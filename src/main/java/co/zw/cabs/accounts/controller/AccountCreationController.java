/*
 * Exposes two POST endpoints under /api/accounts that pass work to AccountCreationService and wrap
 * the outcome in a GenericResponse with a success flag and message. The validate endpoint returns
 * the service's AccountCreationResponse as data. The create endpoint takes a request id from the
 * path and a confirmed query flag, and returns null data. Both report success with HTTP 200
 * whenever the service call returns without throwing.
 */
package co.zw.cabs.accounts.controller;

import co.zw.cabs.accounts.dto.AccountCreationRequest;
import co.zw.cabs.accounts.dto.AccountCreationResponse;
import co.zw.cabs.accounts.dto.GenericResponse;
import co.zw.cabs.accounts.service.AccountCreationService;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/accounts")
public class AccountCreationController {

    private final AccountCreationService accountCreationService;

    @Autowired
    public AccountCreationController(AccountCreationService accountCreationService) {
        this.accountCreationService = accountCreationService;
    }

    @PostMapping("/validate")
    public ResponseEntity<GenericResponse<AccountCreationResponse>> validateUser(@RequestBody AccountCreationRequest request) {
        AccountCreationResponse response = accountCreationService.validateUserDetails(request);
        return ResponseEntity.ok(new GenericResponse<>(true, "User details validated", response));
    }

    @PostMapping("/create-account/{requestId}")
    public ResponseEntity<GenericResponse<String>> createAccount(@PathVariable UUID requestId, @RequestParam boolean confirmed) {
        accountCreationService.createAccount(requestId, confirmed);
        return ResponseEntity.ok(new GenericResponse<>(true, "Account creation initiated", null));
    }
}
