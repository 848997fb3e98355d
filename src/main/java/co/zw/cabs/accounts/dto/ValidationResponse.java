/*
 * Declares an empty class with no fields or behaviour.
 */
package co.zw.cabs.accounts.dto;

public class ValidationResponse {
}
