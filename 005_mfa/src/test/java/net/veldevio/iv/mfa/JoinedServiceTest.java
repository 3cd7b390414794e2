package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.veldevio.mfa.service.MFACodeServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The MFA application as it is joined: its Feign clients reach the real db and auditing services and the stubs
 * program, started by {@link JoinedServices}; Eureka is off and Ribbon names their ports.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class JoinedServiceTest {

    static final String MFA = "/api/v1/mfa";

    @Autowired
    private TestRestTemplate rest;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Eureka is off, so the Ribbon server lists give the Feign clients the fixed ports of the db
     * and auditing services. The other URLs point at the stubs program.
     */
    @DynamicPropertySource
    static void joinedServices(DynamicPropertyRegistry registry) {
        registry.add("eureka.client.enabled", () -> "false");
        registry.add("database.ribbon.listOfServers", () -> "localhost:" + JoinedServices.DB_PORT);
        registry.add("auditing.ribbon.listOfServers", () -> "localhost:" + JoinedServices.AUDITING_PORT);
        registry.add("iv.url", () -> JoinedServices.url(JoinedServices.STUBS_PORT));
        registry.add("io.service.ping.baseurl", () -> JoinedServices.url(JoinedServices.STUBS_PORT));
        registry.add("iv.thirdparty.service.firebase", () -> JoinedServices.url(JoinedServices.STUBS_PORT) + "/fcm/send");
    }

    /** The HTTP status and the JSON body of an answer. */
    static class Answer {
        final int status;
        final JsonNode body;

        Answer(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }

        int code() {
            return body.path("code").asInt();
        }
    }

    /**
     * Sends no bearer.
     */
    Answer post(String path, Object body) throws Exception {
        return call(HttpMethod.POST, MFA + path, null, body);
    }

    /**
     * A null bearer sends no Authorization header at all. An empty one still sends "Bearer ",
     * which the refusal tests rely on.
     */
    Answer call(HttpMethod method, String url, String bearer, Object body) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (bearer != null)
            headers.set("Authorization", "Bearer " + bearer);
        ResponseEntity<String> answer = rest.exchange(url, method, new HttpEntity<>(body, headers), String.class);
        // TestRestTemplate does not throw on error statuses, so 4xx and 5xx answers reach here. An
        // empty body becomes an empty object, whose code() reads 0.
        return new Answer(answer.getStatusCodeValue(), answer.getBody() == null ? mapper.createObjectNode() : mapper.readTree(answer.getBody()));
    }

    /**
     * Arguments alternate key and value; keys must be strings, and an odd count throws.
     */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** A user of the identity platform, added to the db service as the README shows; its name is returned. */
    String newUser() throws Exception {
        // "u" and twelve random hex characters. The name is also the local part of the email,
        // which auditedActions filters by.
        String name = "u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        db("user-crud", map("crudOperation", "INSERT", "dataObject",
                map("userName", name, "firstName", "Test", "lastName", "User", "email", name + "@example.com")));
        return name;
    }

    /**
     * Unwraps to dataObject; a missing one gives a missing node, not null.
     */
    JsonNode db(String crud, Map<String, Object> request) throws Exception {
        String answer = rest.postForObject(JoinedServices.url(JoinedServices.DB_PORT) + "/api/v1/database/" + crud, request, String.class);
        return mapper.readTree(answer).path("dataObject");
    }

    /**
     * Answers null when the user has no enrollment of that type, so code() then throws
     * NullPointerException.
     */
    JsonNode enrollment(String user, String mfaType) throws Exception {
        for (JsonNode enrollment : db("mfa-enrollment-crud", map("crudOperation", "GET_ALL", "findByKey", "userName", "findByValue", user)))
            if (enrollment.path("mfaType").asText().equals(mfaType))
                return enrollment;
        return null;
    }

    /** The current TOTP code, or the HOTP code at the counter, made by 001_mfa from the secret the enrollment stored. */
    String code(String user, String mfaType, long counter) throws Exception {
        String secret = enrollment(user, mfaType).at("/mfaConfReqAttributes/secret").asText();
        // a service made without settings takes the library's defaults: six digits, dynamic truncation, as in the application's settings
        MFACodeServiceImpl codes = new MFACodeServiceImpl(null);
        // TOTP uses the current 30-second step from the clock. The HOTP counter is narrowed to
        // int.
        return mfaType.equals("TOTP") ? codes.generateTOTPCode(secret, System.currentTimeMillis() / 1000 / 30, "HmacSHA1")
                : codes.generateHOTPCode(secret, (int) counter);
    }

    /** Enrols a phone for PUSH through get-code and update-device; answers the device's global id. */
    String enrolPhone(String user) throws Exception {
        // get-code answers the verification code that update-device needs. The device id is made
        // from the user name, so it is unique per user.
        Answer code = call(HttpMethod.GET, MFA + "/get-code?mfaType=PUSH", user, null);
        String deviceId = "phone-" + user;
        Answer device = post("/update-device", map("deviceId", deviceId, "verificationCode",
                code.body.at("/data/verificationCode").asText(), "deviceInfo", map("deviceToken", "token-" + user)));
        assertThat(device.code()).isEqualTo(20040);
        return deviceId;
    }

    String newAuthRequest(String user) throws Exception {
        return post("/create-auth-request", map("userName", user)).body.at("/data/mfaAuthReqNo").asText();
    }

    /** The actions of the user's entries that reached the auditing service, waiting a while for those expected. */
    Set<String> auditedActions(String user, String... expected) throws Exception {
        Set<String> actions = new HashSet<>();
        // Up to 40 tries 250 ms apart, about ten seconds. The set is rebuilt on each try, and what
        // was last found is returned even if it falls short of those expected.
        for (int attempt = 0; attempt < 40; attempt++) {
            String answer = rest.postForObject(JoinedServices.url(JoinedServices.AUDITING_PORT) + "/api/v1/auditing/filter",
                    map("userEmails", new String[] {user + "@example.com"}), String.class);
            actions.clear();
            mapper.readTree(answer).path("data").forEach(entry -> actions.add(entry.path("userAction").asText()));
            if (actions.containsAll(Arrays.asList(expected)))
                break;
            Thread.sleep(250);
        }
        return actions;
    }
}
