/*
 * Holds a person's identity record, with Lombok generating accessors and Jackson reading each
 * field from a capitalised JSON key.
 */
package co.zw.cabs.accounts.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class PersonDetails {

    @JsonProperty("PersonNo")
    private String personNo;

    @JsonProperty("Status")
    private String status;

    @JsonProperty("Surname")
    private String surname;

    @JsonProperty("FirstName")
    private String firstName;

    @JsonProperty("Sex")
    private String sex;

    /**
     * Dates are kept as raw strings, so no date format is checked when the JSON is read.
     */
    @JsonProperty("DateOfBirth")
    private String dateOfBirth;

    @JsonProperty("DateOfDeath")
    private String dateOfDeath;

    @JsonProperty("BirthPlace")
    private String birthPlace;
}
