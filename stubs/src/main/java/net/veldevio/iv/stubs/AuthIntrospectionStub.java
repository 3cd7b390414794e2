package net.veldevio.iv.stubs;

import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the sign-in service's token introspection: the bearer text is taken as the signed-in user's name.
 */
@RestController
public class AuthIntrospectionStub {

    @GetMapping("/api/v1/auth/jwt-introspection")
    public ResponseEntity<Map<String, Object>> introspect(@RequestHeader(value = "Authorization", required = false) String authorization) {
        String name = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (name.isEmpty())
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        return ResponseEntity.ok(Collections.singletonMap("sub", name));
    }
}
