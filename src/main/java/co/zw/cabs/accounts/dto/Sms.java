/*
 * Builder-constructed holder for an outgoing text's number, message and status.
 */
package co.zw.cabs.accounts.dto;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class Sms {
	private String phoneNumber;
	private String message;
	private String status;
}
