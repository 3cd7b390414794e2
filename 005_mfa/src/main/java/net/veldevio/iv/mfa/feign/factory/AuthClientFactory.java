/*
 * Spring bean that Feign uses to build an AuthClientFallback when an introspection call fails,
 * passing it the failure's cause.
 */
package net.veldevio.iv.mfa.feign.factory;

import feign.hystrix.FallbackFactory;

import net.veldevio.iv.mfa.feign.AuthClient;
import net.veldevio.iv.mfa.feign.fallback.AuthClientFallback;

import org.springframework.stereotype.Component;

@Component
public class AuthClientFactory implements FallbackFactory<AuthClient> {
    @Override
    public AuthClient create(Throwable cause) {
        return new AuthClientFallback(cause);
    }
}
