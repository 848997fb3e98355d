package co.zw.cabs.accounts.dto;

import lombok.Data;

@Data
public class AccountCreationRequest {
    private String idNumber;
    private String lastName;
    private String mobileNumber;
    private String maritalStatus;
    private String address;
}
