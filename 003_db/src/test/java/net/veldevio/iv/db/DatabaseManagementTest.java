/*
 * Exercises the database service's CRUD endpoints end to end for users, devices, MFA enrollments
 * and auth requests. Each request names a crudOperation and carries either a dataObject, or a
 * findByKey with a findByValue or a filerMap. The answer's dataObject, counts and error are read
 * back as JSON. Every test makes its own user under a random name, so rows left by other tests
 * never change its counts.
 */
package net.veldevio.iv.db;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

// the server's strict mode refuses an aggregate mixed with a column outside any group
@SpringBootTest(properties = {"eureka.client.enabled=false",
        "iv.db.datasource.connection-init-sql=SET SESSION sql_mode = CONCAT(@@sql_mode, ',ONLY_FULL_GROUP_BY')"})
@AutoConfigureMockMvc
class DatabaseManagementTest {

    @Autowired
    private MockMvc mvc;

    // One mapper is shared by all calls of a test, and it only parses answers.
    private final ObjectMapper mapper = new ObjectMapper();

    // Posts the body to /api/v1/database/ plus the endpoint name and demands HTTP 200. Refusals
    // other than a malformed request therefore show up only in the body's error field.
    private JsonNode call(String crud, String body) throws Exception {
        String answer = mvc.perform(post("/api/v1/database/" + crud).contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return mapper.readTree(answer);
    }

    // Inserts a user whose email is the name at example.com and whose MFA attributes mark it
    // active. Returns the userId that the insert answers with.
    private long newUser(String name) throws Exception {
        JsonNode user = call("user-crud", "{\"crudOperation\":\"INSERT\",\"dataObject\":{\"userName\":\"" + name
                + "\",\"email\":\"" + name + "@example.com\",\"mfaAttributes\":{\"active\":true}}}");
        return user.at("/dataObject/userId").asLong();
    }

    @Test
    void userIsInsertedAndFoundBySubAndProperty() throws Exception {
        String name = "u" + UUID.randomUUID();
        long userId = newUser(name);

        // The "sub" key is looked up by the email, and the MFA attributes come back as the nested
        // object that was stored.
        JsonNode bySub = call("user-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"sub\",\"findByValue\":\"" + name + "@example.com\"}");
        assertThat(bySub.at("/dataObject/userId").asLong()).isEqualTo(userId);
        assertThat(bySub.at("/dataObject/mfaAttributes/active").asBoolean()).isTrue();

        JsonNode byName = call("user-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"userName\",\"findByValue\":\"" + name + "\"}");
        assertThat(byName.at("/dataObject/email").asText()).isEqualTo(name + "@example.com");
    }

    @Test
    void devicesAreSavedAsListFoundAndDeletedByUser() throws Exception {
        long userId = newUser("d" + UUID.randomUUID());
        String global = UUID.randomUUID().toString();
        // UPDATE_ALL takes a list and saves both devices in one call. The second device carries
        // neither a primary flag nor attributes.
        call("user-device-crud", "{\"crudOperation\":\"UPDATE_ALL\",\"dataObject\":["
                + "{\"globalId\":\"" + global + "\",\"user\":{\"userId\":" + userId + "},\"deviceType\":\"MFA_PUSH\",\"primary\":true,\"deviceAttributes\":{\"deviceToken\":\"t1\"}},"
                + "{\"globalId\":\"other\",\"user\":{\"userId\":" + userId + "},\"deviceType\":\"MFA_PUSH\"}]}");

        JsonNode all = call("user-device-crud", "{\"crudOperation\":\"GET_ALL\",\"findByKey\":\"userId\",\"findByValue\":\"" + userId + "\"}");
        assertThat(all.get("dataObject")).hasSize(2);

        // Lookups by globalId and by the deviceId it yields must reach the same device, with its
        // JSON attributes and primary flag intact.
        JsonNode byGlobal = call("user-device-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"globalId\",\"findByValue\":\"" + global + "\"}");
        assertThat(byGlobal.at("/dataObject/deviceAttributes/deviceToken").asText()).isEqualTo("t1");
        long deviceId = byGlobal.at("/dataObject/deviceId").asLong();
        JsonNode byId = call("user-device-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"deviceId\",\"findByValue\":\"" + deviceId + "\"}");
        assertThat(byId.at("/dataObject/primary").asBoolean()).isTrue();

        // DELETE by userId removes every device of the user, so the next GET_ALL is empty.
        call("user-device-crud", "{\"crudOperation\":\"DELETE\",\"findByKey\":\"userId\",\"findByValue\":\"" + userId + "\"}");
        all = call("user-device-crud", "{\"crudOperation\":\"GET_ALL\",\"findByKey\":\"userId\",\"findByValue\":\"" + userId + "\"}");
        assertThat(all.get("dataObject")).isEmpty();
    }

    @Test
    void enrollmentsAreFoundByUserAndTypeAndDeletedById() throws Exception {
        long userId = newUser("e" + UUID.randomUUID());
        // %1$s reuses the first argument, so the column mfaType and the attributes' mfaType always
        // agree.
        String insert = "{\"crudOperation\":\"INSERT\",\"dataObject\":{\"user\":{\"userId\":" + userId + "},\"mfaType\":\"%s\","
                + "\"mfaConfigReqStatus\":\"PENDING\",\"mfaConfReqAttributes\":{\"mfaType\":\"%1$s\",\"secret\":\"s3cret\"}}}";
        String totpId = call("mfa-enrollment-crud", String.format(insert, "TOTP")).at("/dataObject/mfaEnrollmentId").asText();
        call("mfa-enrollment-crud", String.format(insert, "HOTP"));

        // A two-part key: userId and mfaType come in filerMap instead of findByValue, and together
        // they pick the TOTP enrollment out of the user's two.
        String byType = "{\"crudOperation\":\"GET_ALL\",\"findByKey\":\"userIdAndMfaType\",\"filerMap\":{\"userId\":\"" + userId + "\",\"mfaType\":\"TOTP\"}}";
        JsonNode totp = call("mfa-enrollment-crud", byType);
        assertThat(totp.get("dataObject")).hasSize(1);
        assertThat(totp.at("/dataObject/0/mfaConfReqAttributes/secret").asText()).isEqualTo("s3cret");
        assertThat(call("mfa-enrollment-crud", "{\"crudOperation\":\"GET_ALL\",\"findByKey\":\"userId\",\"findByValue\":\"" + userId + "\"}")
                .get("dataObject")).hasSize(2);

        // Deletes by the id that the TOTP insert returned, which leaves only the HOTP enrollment
        // behind.
        call("mfa-enrollment-crud", "{\"crudOperation\":\"DELETE\",\"findByKey\":\"mfaEnrollmentId\",\"findByValue\":\"" + totpId + "\"}");
        assertThat(call("mfa-enrollment-crud", byType).get("dataObject")).isEmpty();
    }

    @Test
    void authRequestsAreInsertedWithoutUpdateTimeAndPagedNewestFirst() throws Exception {
        long userId = newUser("a" + UUID.randomUUID());
        String insert = "{\"crudOperation\":\"INSERT\",\"dataObject\":{\"user\":{\"userId\":" + userId + "},"
                + "\"mfaAuthReqStatus\":\"%s\",\"mfaAuthReqAttributes\":{\"usedCount\":0}}}";
        call("mfa-auth-req-crud", String.format(insert, "PENDING"));
        // Keeps the two inserts more than a second apart, so their creation times differ and the
        // newest-first order is fixed.
        Thread.sleep(1100);
        String newest = call("mfa-auth-req-crud", String.format(insert, "ACCEPTED")).at("/dataObject/mfaAuthReqNo").asText();

        // A page of one row from offset 0: totalCount counts both requests, count counts only the
        // one returned, and that one is the ACCEPTED request inserted last.
        JsonNode page = call("mfa-auth-req-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"userId\",\"findByValue\":\"" + userId
                + "\",\"dbFilter\":{\"offset\":0,\"limit\":1}}");
        assertThat(page.get("totalCount").asLong()).isEqualTo(2);
        assertThat(page.get("count").asInt()).isEqualTo(1);
        assertThat(page.at("/dataObject/0/mfaAuthReqNo").asText()).isEqualTo(newest);

        JsonNode byNo = call("mfa-auth-req-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"mfaAuthReqNo\",\"findByValue\":\"" + newest + "\"}");
        assertThat(byNo.at("/dataObject/mfaAuthReqStatus").asText()).isEqualTo("ACCEPTED");

        // Sends the record back as it was read. The insert left updatedOn unset, and after this
        // update it is set.
        call("mfa-auth-req-crud", "{\"crudOperation\":\"UPDATE\",\"dataObject\":" + byNo.get("dataObject") + "}");
        byNo = call("mfa-auth-req-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"mfaAuthReqNo\",\"findByValue\":\"" + newest + "\"}");
        assertThat(byNo.at("/dataObject/updatedOn").isTextual()).isTrue();
    }

    @Test
    void refusesMissingOrUnknownOperationsAndBadKeys() throws Exception {
        // An empty body has no operation and fails with HTTP 400 itself, unlike the refusals
        // below, which answer 200 with an error text.
        mvc.perform(post("/api/v1/database/user-crud").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isBadRequest());
        assertThat(call("mfa-auth-req-crud", "{\"crudOperation\":\"MERGE\"}").get("error").asText()).isEqualTo("Operation found invalid.");
        // A findByKey outside the known key names is refused, here one shaped like an SQL
        // condition.
        assertThat(call("user-crud", "{\"crudOperation\":\"GET\",\"findByKey\":\"userName = 'x' OR 1\",\"findByValue\":\"1\"}")
                .get("error").asText()).isEqualTo("Invalid find by key.");
        // A userId that is not a number is refused with a parse error.
        assertThat(call("user-device-crud", "{\"crudOperation\":\"GET_ALL\",\"findByKey\":\"userId\",\"findByValue\":\"one\"}")
                .get("error").asText()).isEqualTo("Could not parse the userId");
    }
}
