/*
 * Lombok @Data generates accessors, equals and toString for a response made of a numeric code, one
 * individual object and untyped lists of related records.
 */
package co.zw.cabs.accounts.dto;

import java.util.List;

import lombok.Data;

@Data
public class FcbResponse {
	private int code;
    private Object individual;
    private List<Object> addresses;
    private List<Object> searches;
    private List<Object> active;
    private List<Object> inactive;
    private List<Object> directorships;
    private List<Object> incomes;
    private List<Object> exposures;
    private List<Object> additional_info;
}
