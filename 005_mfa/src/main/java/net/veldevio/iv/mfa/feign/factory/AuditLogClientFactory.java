/*
 * Spring bean that Feign uses to build an AuditLogClientFallback when an audit call fails, passing
 * it the exception that caused the failure.
 */
package net.veldevio.iv.mfa.feign.factory;

import feign.hystrix.FallbackFactory;

import net.veldevio.iv.mfa.feign.AuditLogClient;
import net.veldevio.iv.mfa.feign.fallback.AuditLogClientFallback;

import org.springframework.stereotype.Component;

@Component
public class AuditLogClientFactory implements FallbackFactory<AuditLogClient> {

    @Override
    public AuditLogClient create(Throwable cause) {
        return new AuditLogClientFallback(cause);
    }
  
}
