/*
 * Exercises accepting a request by a mailed one-time password or a backup code, the limit on wrong
 * codes, and turning MFA off, all against the running services. Passwords are read back from the
 * mails the stubs program printed. Each test makes fresh users, so tests do not share accounts in
 * the common database and log.
 */
package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;
import static org.springframework.http.HttpMethod.PUT;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class OneTimePasswordTest extends JoinedServiceTest {

    /** The one-time password that the e-mail stand-in printed for the user. */
    private String mailedPassword(String user) throws Exception {
        // Matches printed mails addressed to the user that carry a $$OTP$$ placeholder on the same
        // line and keeps the last match. After a second request-otp the newest password therefore
        // wins; null if none was printed.
        Matcher mail = Pattern.compile("to=\\[" + user + "@example.com\\].*\\$\\$OTP\\$\\$=(\\w+)").matcher(JoinedServices.stubsOutput());
        String password = null;
        while (mail.find())
            password = mail.group(1);
        return password;
    }

    /**
     * Reads the request's status from get-auth-status, which is called without a bearer.
     */
    private String status(String requestNumber) throws Exception {
        return post("/get-auth-status", map("requestNumber", requestNumber)).body.at("/data/mfaAuthReqStatus").asText();
    }

    @Test
    void mailedPasswordAndBackupCodesAcceptRequestsOnce() throws Exception {
        String user = newUser();
        enrolPhone(user);

        // The first request is verified with the mailed password, and its status then records OTP
        // as the way it was accepted.
        String first = newAuthRequest(user);
        assertThat(post("/request-otp", map("requestNumber", first)).code()).isEqualTo(20048);
        Answer viaMail = post("/verify-auth-code", map("requestNumber", first, "authCode", mailedPassword(user)));
        assertThat(viaMail.code()).isEqualTo(20045);
        assertThat(status(first)).isEqualTo("ACCEPTED_WITH_OTP");

        // Takes the first backup code. It accepts a second request once and is refused with 409
        // and code 20026 on a third, so each backup code works only once.
        String backupCode = call(GET, MFA + "/user/backup-code", user, null).body.at("/data/0/code").asText();
        String second = newAuthRequest(user);
        assertThat(post("/verify-auth-code", map("requestNumber", second, "authCode", backupCode)).code()).isEqualTo(20045);
        assertThat(status(second)).isEqualTo("ACCEPTED_WITH_BACKUP");

        Answer reused = post("/verify-auth-code", map("requestNumber", newAuthRequest(user), "authCode", backupCode));
        assertThat(reused.status).isEqualTo(409);
        assertThat(reused.code()).isEqualTo(20026);
        // Audit entries may arrive late, so auditedActions polls up to 40 times 250 ms, about ten
        // seconds, until MFA_VERIFY_AUTH_CODE shows.
        assertThat(auditedActions(user, "MFA_VERIFY_AUTH_CODE")).contains("MFA_VERIFY_AUTH_CODE");
    }

    @Test
    void wrongPasswordsRunOutTheAttempts() throws Exception {
        String user = newUser();
        enrolPhone(user);
        String request = newAuthRequest(user);
        post("/request-otp", map("requestNumber", request));

        // Five wrong codes each answer 20028. The real password then finds the attempts used up
        // (20038) and the request EXPIRED, so five wrong tries are enough to end a request.
        for (int attempt = 0; attempt < 5; attempt++)
            assertThat(post("/verify-auth-code", map("requestNumber", request, "authCode", "WRONG")).code()).isEqualTo(20028);
        // a new password does not bring the attempts back
        post("/request-otp", map("requestNumber", request));
        Answer exhausted = post("/verify-auth-code", map("requestNumber", request, "authCode", mailedPassword(user)));
        assertThat(exhausted.code()).isEqualTo(20038);
        assertThat(status(request)).isEqualTo("EXPIRED");

        // wrong codes count where no password was asked for too
        String backupCode = call(GET, MFA + "/user/backup-code", user, null).body.at("/data/0/code").asText();
        // A fresh request with no password asked for: after five wrong codes, even a valid backup
        // code is refused with 20038.
        String unasked = newAuthRequest(user);
        for (int attempt = 0; attempt < 5; attempt++)
            post("/verify-auth-code", map("requestNumber", unasked, "authCode", "WRONG"));
        assertThat(post("/verify-auth-code", map("requestNumber", unasked, "authCode", backupCode)).code()).isEqualTo(20038);
    }

    @Test
    void mfaIsTurnedOff() throws Exception {
        String user = newUser();
        enrolPhone(user);
        String other = newUser();
        // Another user's bearer cannot turn this user's MFA off and gets 401.
        assertThat(call(DELETE, MFA + "/user/" + user, other, null).status).isEqualTo(401);

        // After disabling, the status is inactive, no devices are listed, and no backup codes can
        // be fetched (20077).
        Answer disabled = call(DELETE, MFA + "/user/" + user, user, null);
        assertThat(disabled.code()).isEqualTo(20060);
        assertThat(call(GET, MFA + "/user/" + user + "/status", user, null).body.at("/data/active").asBoolean()).isFalse();
        assertThat(call(POST, MFA + "/devices/get", user, map()).body.path("data")).isEmpty();
        assertThat(call(GET, MFA + "/user/backup-code", user, null).code()).isEqualTo(20077);

        // PUT /disable names no user and acts on the bearer's own user, answering the same 20060.
        enrolPhone(other);
        assertThat(call(PUT, MFA + "/disable", other, null).code()).isEqualTo(20060);
        assertThat(call(GET, MFA + "/user/" + other + "/status", other, null).body.at("/data/active").asBoolean()).isFalse();
        assertThat(auditedActions(user, "MFA_DISABLE")).contains("MFA_DISABLE");
    }
}
