/*
 * Drives the auditing service end to end through its HTTP API: entries are posted to log, then
 * read back through filter by user id, email, action and date. Every entry carries a fresh random
 * user id or email, so counts are unaffected by rows that other runs left in the store. Errors
 * come back in the JSON body's code and httpStatus fields, while the HTTP status itself stays 200.
 */
package net.veldevio.iv.auditing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.time.LocalDate;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Turns off registering with and fetching from the Eureka registry, so the context starts without
 * a discovery server.
 */
@SpringBootTest(properties = {"eureka.client.register-with-eureka=false", "eureka.client.fetch-registry=false"})
@AutoConfigureMockMvc
class AuditManagementTest {

    @Autowired
    private MockMvc mvc;

    // Asserts HTTP 200 for every call, refused ones included, so callers read the outcome from the
    // parsed body.
    private JsonNode call(String path, String body) throws Exception {
        String answer = mvc.perform(post("/api/v1/auditing/" + path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readTree(answer);
    }

    // Sends no txnDate, a fixed userName and a nested infoText. Only the id, the email and the
    // action vary between entries.
    private String entry(String userId, String email, String action) {
        return "{\"userID\":\"" + userId + "\",\"userName\":\"n\",\"userEmail\":\"" + email + "\",\"userAction\":\"" + action
                + "\",\"infoText\":{\"userId\":7,\"operation\":\"MFA\",\"criteria\":{\"mfaType\":\"TOTP\"}},\"txnStatus\":true}";
    }

    @Test
    void loggedEntryComesBackWithItsInfoText() throws Exception {
        String userId = UUID.randomUUID().toString();
        assertThat(call("log", entry(userId, "a@example.com", "MFA_GET_CODE")).get("code").asInt()).isEqualTo(200);

        JsonNode found = call("filter", "{\"userIds\":[\"" + userId + "\"]}");
        assertThat(found.get("data")).hasSize(1);
        assertThat(found.at("/data/0/infoText/operation").asText()).isEqualTo("MFA");
        assertThat(found.at("/data/0/infoText/criteria/mfaType").asText()).isEqualTo("TOTP");
        assertThat(found.at("/data/0/userAction").asText()).isEqualTo("MFA_GET_CODE");
    }

    @Test
    void filterNarrowsByIdEmailActionAndDays() throws Exception {
        String userId = UUID.randomUUID().toString();
        String email = userId + "@example.com";
        call("log", entry(userId, email, "MFA_GET_CODE"));
        call("log", entry(userId, email, "MFA_DISABLE"));
        call("log", entry(UUID.randomUUID().toString(), email, "MFA_DISABLE"));

        // There are three entries: two for this id and one for another id that shares the email.
        // The lists combine as AND: email alone gives 3, email with MFA_DISABLE gives 2, and id
        // with MFA_DISABLE gives 1.
        assertThat(call("filter", "{\"userIds\":[\"" + userId + "\"]}").get("data")).hasSize(2);
        assertThat(call("filter", "{\"userEmails\":[\"" + email + "\"]}").get("data")).hasSize(3);
        assertThat(call("filter", "{\"userEmails\":[\"" + email + "\"],\"userActions\":[\"MFA_DISABLE\"]}").get("data")).hasSize(2);
        assertThat(call("filter", "{\"userIds\":[\"" + userId + "\"],\"userActions\":[\"MFA_DISABLE\"]}").get("data")).hasSize(1);

        String today = LocalDate.now().toString();
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Dates count as whole days. A range from today to today includes entries logged just now,
        // and an end date of yesterday excludes them.
        assertThat(call("filter", "{\"userIds\":[\"" + userId + "\"],\"startDate\":\"" + today + "\",\"endDate\":\"" + today + "\"}")
                .get("data")).hasSize(2);
        assertThat(call("filter", "{\"userIds\":[\"" + userId + "\"],\"endDate\":\"" + yesterday + "\"}").get("data")).isEmpty();
    }

    @Test
    void entryWithoutActionAndFilterWithoutListsAnswerBadRequest() throws Exception {
        JsonNode noAction = call("log", "{\"userID\":\"1\"}");
        assertThat(noAction.get("code").asInt()).isEqualTo(400);
        assertThat(noAction.get("httpStatus").asText()).isEqualTo("BAD_REQUEST");

        // A filter with a date but no id, email or action list is refused.
        assertThat(call("filter", "{\"startDate\":\"2020-01-01\"}").get("code").asInt()).isEqualTo(400);
    }
}
