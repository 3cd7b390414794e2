package net.veldevio.iv.stubs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the user directory: keeps each user's global2FAEnabled in memory.
 */
@RestController
public class UserDirectoryStub {

    private final Map<String, Object> global2FAEnabled = new ConcurrentHashMap<>();

    @PutMapping("/directory/users/{username}")
    public ResponseEntity<Map<String, Object>> update(@PathVariable String username, @RequestBody Map<String, Object> changes,
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        if (authorization == null || !authorization.startsWith("Basic "))
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
        if (changes.get("global2FAEnabled") != null)
            global2FAEnabled.put(username, changes.get("global2FAEnabled"));

        Map<String, Object> entry = new HashMap<>();
        entry.put("username", username);
        entry.put("global2FAEnabled", global2FAEnabled.get(username));
        return ResponseEntity.ok(entry);
    }
}
