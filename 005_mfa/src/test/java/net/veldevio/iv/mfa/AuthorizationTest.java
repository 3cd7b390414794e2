/*
 * Checks through the running MFA application that requests with no bearer, an empty bearer, an
 * unknown user or another user's token are refused with 401, and that a request with the wrong
 * HTTP method keeps its own 405 status and code.
 */
package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import org.junit.jupiter.api.Test;

class AuthorizationTest extends JoinedServiceTest {

    @Test
    void missingOrInvalidAuthorizationIsRefused() throws Exception {
        // With no bearer, both the HTTP status and the body's code are 401. An empty bearer also
        // gets status 401 but body code 20003, so only the code tells the two cases apart.
        Answer missing = call(GET, MFA + "/get-code", null, null);
        assertThat(missing.status).isEqualTo(401);
        assertThat(missing.code()).isEqualTo(401);

        Answer invalid = call(GET, MFA + "/get-code", "", null);
        assertThat(invalid.status).isEqualTo(401);
        assertThat(invalid.code()).isEqualTo(20003);

        // An empty bearer on backup-code gets its own code 20079, and devices/get with no bearer
        // is a plain 401.
        assertThat(call(GET, MFA + "/user/backup-code", "", null).code()).isEqualTo(20079);
        assertThat(call(POST, MFA + "/devices/get", null, map()).status).isEqualTo(401);
        // A bearer naming a user never added to the db service gets code 20001; System.nanoTime
        // keeps the name unused.
        assertThat(call(GET, MFA + "/get-code", "nobody-" + System.nanoTime(), null).code()).isEqualTo(20001);
    }

    @Test
    void anotherUsersTokenIsRefused() throws Exception {
        String user = newUser();
        String other = newUser();
        String devices = MFA + "/prescribeit/user/" + user + "/device";
        // The owner enrols a TOTP device first so the other user's delete calls aim at a real
        // device id. The last listing shows that device survived all of them.
        String totpId = call(POST, devices, user, map("type", "TOTP")).body.path("mfaId").asText();

        assertThat(call(GET, MFA + "/user/" + user + "/status", other, null).status).isEqualTo(401);
        assertThat(call(POST, devices, other, map("type", "HOTP")).status).isEqualTo(401);
        assertThat(call(GET, devices, other, null).status).isEqualTo(401);
        assertThat(call(DELETE, devices + "/" + totpId, other, null).status).isEqualTo(401);
        assertThat(call(DELETE, devices + "?type=totp", other, null).status).isEqualTo(401);
        assertThat(call(GET, devices, user, null).body.path("devices")).hasSize(1);
    }

    @Test
    void clientErrorsKeepTheirStatus() throws Exception {
        // create-auth-request is posted to elsewhere, so a GET must answer 405 in both the status
        // and the body code.
        Answer wrongMethod = call(GET, MFA + "/create-auth-request", null, null);
        assertThat(wrongMethod.status).isEqualTo(405);
        assertThat(wrongMethod.code()).isEqualTo(405);
    }
}
