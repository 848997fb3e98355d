/*
 * Declares an empty class with no fields or methods.
 */
package co.zw.cabs.accounts.service;

public class ValidationService {
}
