package net.veldevio.iv.stubs;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the e-mail template service: a mail is printed, one line, instead of being sent.
 */
@RestController
public class EmailTemplateStub {

    @PostMapping("/api/v1/email-template/send/{templateName}")
    public ResponseEntity<Map<String, Object>> send(@PathVariable String templateName, @RequestBody Map<String, Object> mail) {
        Object to = mail.get("to");
        if (!(to instanceof List) || ((List<?>) to).isEmpty())
            return ResponseEntity.badRequest().body(Collections.singletonMap("error", "no recipient"));
        System.out.println("EMAIL template=" + templateName + " to=" + to + " placeholders=" + mail.get("placeholders"));
        return ResponseEntity.ok(Collections.singletonMap("sentTo", to));
    }
}
