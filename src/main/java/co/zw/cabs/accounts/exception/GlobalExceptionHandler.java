/*
 * Maps exceptions thrown from controllers to HTTP responses, each carrying a GenericResponse built
 * from false, a fixed title and the exception message. Spring picks the most specific matching
 * handler, so subclasses without their own handler, such as NotificationException, fall through to
 * the 500 handler.
 */
package co.zw.cabs.accounts.exception;

import co.zw.cabs.accounts.dto.GenericResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

@ControllerAdvice
public class GlobalExceptionHandler {
    @ExceptionHandler(ValidationException.class)
    public ResponseEntity<GenericResponse<String>> handleValidationException(ValidationException ex) {
        return new ResponseEntity<>(new GenericResponse<>(false, "Validation Error", ex.getMessage()), HttpStatus.BAD_REQUEST);
    }

    /**
     * NotYetImplementedException extends UnsupportedOperationException rather than ApiException,
     * so it needs this handler of its own to get 501.
     */
    @ExceptionHandler(NotYetImplementedException.class)
    public ResponseEntity<GenericResponse<String>> handleNotYetImplementedException(NotYetImplementedException ex) {
        return new ResponseEntity<>(new GenericResponse<>(false, "Not Implemented", ex.getMessage()), HttpStatus.NOT_IMPLEMENTED);
    }

    @ExceptionHandler(ExternalServiceException.class)
    public ResponseEntity<GenericResponse<String>> handleExternalServiceException(ExternalServiceException ex) {
        return new ResponseEntity<>(new GenericResponse<>(false, "External Service Error", ex.getMessage()), HttpStatus.SERVICE_UNAVAILABLE);
    }

    /**
     * Catches every remaining exception as 500 and still exposes its message.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<GenericResponse<String>> handleGenericException(Exception ex) {
        return new ResponseEntity<>(new GenericResponse<>(false, "Internal Server Error", ex.getMessage()), HttpStatus.INTERNAL_SERVER_ERROR);
    }
}
