/*
 * JPA entity holding one account request's personal details and processing state. Lombok generates
 * accessors, a builder and both constructors.
 */
package co.zw.cabs.accounts.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@Entity
@NoArgsConstructor
@AllArgsConstructor
public class Account {
    /**
     * The UUID key is filled in at persist time, so it is null on builder-made instances.
     */
    @Id
    @GeneratedValue(generator = "UUID")
    private UUID requestId;
    private String firstname;
    private String lastName;
    private String idNumber;
    private String gender;
    private String dob;
    private String mobileNumber;
    private String maritalStatus;
    private String address;
    private String status;
    /**
     * A primitive, so it defaults to false rather than null.
     */
    private boolean confirmed;
    private String customerRec;
}
