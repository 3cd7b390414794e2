/*
 * Declares a Feign HTTP client that posts AuditLog records to the service registered as auditing.
 * When a call fails, AuditLogClientFactory supplies a fallback instead of letting the error
 * propagate.
 */
package net.veldevio.iv.mfa.feign;

import net.veldevio.iv.mfa.dto.AuditLog;
import net.veldevio.iv.mfa.feign.factory.AuditLogClientFactory;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Component
@FeignClient(name = "auditing", fallbackFactory = AuditLogClientFactory.class)
public interface AuditLogClient {

    String BASE_URL = "/api/v1/auditing";

    @PostMapping(BASE_URL + "/log")
    ResponseEntity log(@RequestBody AuditLog auditLog);

}
