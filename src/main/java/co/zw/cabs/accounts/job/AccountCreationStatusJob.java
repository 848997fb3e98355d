/*
 * Declares an account creation status job class with no members.
 */
package co.zw.cabs.accounts.job;

public class AccountCreationStatusJob {
}
