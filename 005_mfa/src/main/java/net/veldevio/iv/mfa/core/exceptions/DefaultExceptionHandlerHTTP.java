/*
 * Maps Spring MVC's standard request exceptions to ServiceResponse bodies, and inherits the
 * unreadable-payload handling of HTTPMessageExceptionHandler. Every exception routed through
 * handleExceptionInternal gets a fresh ServiceResponse built from its status. The body and headers
 * that Spring passes in are ignored.
 */
package net.veldevio.iv.mfa.core.exceptions;

import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.request.WebRequest;

@Order(Ordered.HIGHEST_PRECEDENCE)
@ControllerAdvice
public class DefaultExceptionHandlerHTTP extends HTTPMessageExceptionHandler {

    @Override
    protected ResponseEntity<Object> handleExceptionInternal(Exception ex, @Nullable Object body, HttpHeaders headers, HttpStatus status, WebRequest request) {
        // Only a missing header whose name equals "Authorization" exactly, case included, becomes
        // 401 with REQUEST_UNAUTHORIZED. Every other missing header takes the generic branch
        // below.
        if (ex instanceof MissingRequestHeaderException && ((MissingRequestHeaderException) ex).getHeaderName().equals("Authorization")) {
            return buildResponseEntity(new ServiceResponse<>(HttpStatus.UNAUTHORIZED, StatusCode.REQUEST_UNAUTHORIZED));
        }
        // The numeric status goes in as the second argument. For example, METHOD_NOT_ALLOWED
        // passes 405.
        return buildResponseEntity(new ServiceResponse<>(status, status.value()));
    }

    private ResponseEntity<Object> buildResponseEntity(ServiceResponse apiError) {
        return new ResponseEntity<>(apiError, apiError.getHeaders(), apiError.getHttpStatus());
    }
}
