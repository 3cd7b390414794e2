/*
 * Spring bean that Feign uses to build a DatabaseClientFallback when a database call fails,
 * passing it the exception that caused the failure.
 */
package net.veldevio.iv.mfa.feign.factory;

import feign.hystrix.FallbackFactory;

import net.veldevio.iv.mfa.feign.DatabaseClient;
import net.veldevio.iv.mfa.feign.fallback.DatabaseClientFallback;

import org.springframework.stereotype.Component;

@Component
public class DatabaseClientFactory implements FallbackFactory<DatabaseClient> {
    @Override
    public DatabaseClient create(Throwable cause) {
        return new DatabaseClientFallback(cause);
    }
}
