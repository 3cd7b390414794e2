/*
 * Every non-blank id counts as a success, where the real service also rejects tokens it does not
 * know.
 */
package net.veldevio.iv.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the push notification server, in the shape of its legacy HTTP send API: each notification is printed
 * instead of being delivered.
 */
@RestController
public class PushNotificationStub {

    @PostMapping("/fcm/send")
    public ResponseEntity<Map<String, Object>> send(@RequestBody Map<String, Object> message,
            @RequestHeader(value = "Authorization", required = false) String authorization) {
        // Any key after key= is accepted, unlike the real service.
        if (authorization == null || !authorization.startsWith("key="))
            return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);

        List<?> ids = message.get("registration_ids") instanceof List ? (List<?>) message.get("registration_ids") : Collections.emptyList();
        List<Map<String, Object>> results = new ArrayList<>();
        int success = 0;
        for (Object id : ids) {
            if (id == null || id.toString().trim().isEmpty()) {
                results.add(Collections.singletonMap("error", "InvalidRegistration"));
                continue;
            }
            System.out.println("PUSH to=" + id + " notification=" + message.get("notification") + " data=" + message.get("data"));
            results.add(Collections.singletonMap("message_id", UUID.randomUUID().toString()));
            success++;
        }

        Map<String, Object> answer = new HashMap<>();
        answer.put("multicast_id", Math.abs(UUID.randomUUID().getMostSignificantBits()));
        answer.put("success", success);
        answer.put("failure", ids.size() - success);
        answer.put("results", results);
        return ResponseEntity.ok(answer);
    }
}
