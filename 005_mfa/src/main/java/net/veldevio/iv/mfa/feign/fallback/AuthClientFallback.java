/*
 * Stands in for AuthClient when token introspection fails. It logs the cause by type and returns
 * null instead of a map.
 */
package net.veldevio.iv.mfa.feign.fallback;

import feign.FeignException;

import java.net.SocketTimeoutException;
import java.util.Map;

import net.veldevio.iv.mfa.feign.AuthClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthClientFallback implements AuthClient {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private final Throwable cause;

    public AuthClientFallback(Throwable cause) {
        this.cause = cause;
    }

    /**
     * Logs by cause type: a FeignException, a socket timeout or anything else. Each message holds
     * only the cause's localized text.
     */
    private void handleSocketException(String bearerToken) {
        if (cause instanceof FeignException) {
            logger.error("error was thrown from feign client for auth request: " + ". Error message: " + cause.getLocalizedMessage());
        } else if (cause instanceof SocketTimeoutException) {
            logger.error("Calling service is down: Could not call service with data " + ". Error message: " + cause.getLocalizedMessage());
        } else {
            logger.error("Other error took place: " + cause.getLocalizedMessage());
        }
    }

    @Override
    public Map<String, Object> getAuthorizedUser(String bearerToken) {
        handleSocketException(bearerToken);
        // Null signals the failure, so callers must check for it before reading any entry.
        return null;
    }
}
