package co.zw.cabs.accounts.dto;

import java.util.UUID;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class AccountCreationResponse {
    private UUID requestId;
    private String idNumber;
    private String firstName;
    private String lastName;
    private String gender;
    private String dateOfBirth;
    private String mobileNumber;
    private String maritalStatus;
    private String address;
}
