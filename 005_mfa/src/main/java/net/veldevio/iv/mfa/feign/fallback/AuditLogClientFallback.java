/*
 * Stands in for AuditLogClient when the auditing call fails. It logs the failure cause, then
 * returns a ServiceResponse with HTTP 500 and SYSTEM_INTERNAL_ERROR. Callers therefore get an
 * error response rather than an exception. Each instance is bound to the one cause it was built
 * with.
 */
package net.veldevio.iv.mfa.feign.fallback;

import feign.FeignException;

import java.net.SocketTimeoutException;

import net.veldevio.iv.mfa.dto.AuditLog;
import net.veldevio.iv.mfa.dto.ServiceResponse;
import net.veldevio.iv.mfa.feign.AuditLogClient;
import net.veldevio.iv.mfa.utils.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class AuditLogClientFallback implements AuditLogClient {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Throwable cause;

    public AuditLogClientFallback(Throwable cause) {
        this.cause = cause;
    }

    /**
     * Picks the message by the cause's type: a FeignException, a socket timeout or anything else.
     * Only the first two print the audit record.
     */
    private void handleSocketException(AuditLog auditLog) {
        if (cause instanceof FeignException) {
            logger.error("error was thrown from feign client for audit log request: " + auditLog + ". Error message: " + cause.getLocalizedMessage());
        } else if (cause instanceof SocketTimeoutException) {
            logger.error("Calling service is down: Could not call service with data " + auditLog + ". Error message: " + cause.getLocalizedMessage());
        } else {
            logger.error("Other error took place: " + cause.getLocalizedMessage());
        }
    }


    @Override
    public ResponseEntity<ServiceResponse> log(AuditLog auditLog) {
        handleSocketException(auditLog);
        ServiceResponse serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.SYSTEM_INTERNAL_ERROR);
        // The status is read back from the ServiceResponse, so the body and the HTTP status both
        // carry 500.
        return new ResponseEntity(serviceResponse, serviceResponse.getHttpStatus());
    }

}
