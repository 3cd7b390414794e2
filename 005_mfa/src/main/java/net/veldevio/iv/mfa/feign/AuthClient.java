/*
 * Feign client that sends a bearer token to the jwt-introspection endpoint on the host set by
 * iv.url and receives the result as a map. Failures are routed to AuthClientFactory.
 */
package net.veldevio.iv.mfa.feign;

import java.util.Map;

import net.veldevio.iv.mfa.feign.factory.AuthClientFactory;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;

@Component
@FeignClient(name = "auth-validator", url = "${iv.url}", fallbackFactory = AuthClientFactory.class)
public interface AuthClient {

    String BASE_URL = "/api/v1/auth";

    @GetMapping(BASE_URL + "/jwt-introspection")
    Map<String, Object> getAuthorizedUser(@RequestHeader("Authorization") String bearerToken);
}
