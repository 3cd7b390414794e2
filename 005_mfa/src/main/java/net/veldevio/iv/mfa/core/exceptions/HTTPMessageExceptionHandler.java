/*
 * Turns request bodies that cannot be read or parsed into a 400 response whose ServiceResponse
 * body carries PAYLOAD_INVALID. All other exception types keep the default handling of
 * ResponseEntityExceptionHandler unless a subclass overrides it, as DefaultExceptionHandlerHTTP
 * does.
 */
package net.veldevio.iv.mfa.core.exceptions;

import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@Order(Ordered.HIGHEST_PRECEDENCE)
@ControllerAdvice
public class HTTPMessageExceptionHandler extends ResponseEntityExceptionHandler {
    @Override
    protected ResponseEntity<Object> handleHttpMessageNotReadable(HttpMessageNotReadableException ex, HttpHeaders headers, HttpStatus status, WebRequest request) {
        // The status Spring supplies is ignored, and the reply is always BAD_REQUEST.
        return buildResponseEntity(new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID));
    }

    private ResponseEntity<Object> buildResponseEntity(ServiceResponse apiError) {
        // Status and headers are read from the ServiceResponse itself, so the HTTP reply matches
        // what its body reports.
        return ResponseEntity.status(apiError.getHttpStatus())
                .headers(apiError.getHeaders())
                .body(apiError);
    }

}
