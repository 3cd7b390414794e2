/*
 * Drives the MFA service through registering TOTP and HOTP authenticators, checking their codes
 * and removing them, using the request and lookup helpers of JoinedServiceTest. Each code check is
 * followed by a read of the stored enrollment, to confirm that the last login time, the status or
 * the moving counter were saved. Refusals are read from the numeric code in the answer.
 */
package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.DELETE;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import org.junit.jupiter.api.Test;

class AuthenticatorCodeTest extends JoinedServiceTest {

    private Answer register(String user, String type) throws Exception {
        // The type goes in the body in any letter case: "totp" and "TOTP" both register.
        return call(POST, MFA + "/prescribeit/user/" + user + "/device", user, map("type", type));
    }

    @Test
    void totpAndHotpCodesAreCheckedAndTheirStateSaved() throws Exception {
        String user = newUser();
        Answer totp = register(user, "totp");
        assertThat(totp.body.path("mfatype").asText()).isEqualTo("TOTP");
        assertThat(totp.body.path("code").asText()).startsWith("otpauth://totp/").contains("secret=");
        assertThat(register(user, "hotp").body.path("mfatype").asText()).isEqualTo("HOTP");

        Answer enrollments = call(GET, MFA + "/prescribeit/user/" + user + "/device", user, null);
        assertThat(enrollments.body.path("devices")).hasSize(2);

        // A TOTP check with the helper's argument 0 succeeds, records a positive last login time
        // and marks the enrollment COMPLETED.
        Answer totpCheck = call(POST, MFA + "/prescribeit/user/" + user + "/code/" + code(user, "TOTP", 0), null, null);
        assertThat(totpCheck.status).isEqualTo(200);
        assertThat(totpCheck.body.path("valid").asBoolean()).isTrue();
        assertThat(totpCheck.body.path("mfatype").asText()).isEqualTo("TOTP");
        assertThat(enrollment(user, "TOTP").at("/mfaConfReqAttributes/lastLoginTimeInSeconds").asLong()).isPositive();
        assertThat(enrollment(user, "TOTP").path("mfaConfigReqStatus").asText()).isEqualTo("COMPLETED");

        // An HOTP code generated for 4 is accepted and the stored moving counter becomes 5, one
        // past the match. The code generated for 2 afterwards is therefore refused with 401 and
        // code 20064.
        Answer hotpCheck = call(POST, MFA + "/prescribeit/user/" + user + "/code/" + code(user, "HOTP", 4), null, null);
        assertThat(hotpCheck.body.path("mfatype").asText()).isEqualTo("HOTP");
        assertThat(enrollment(user, "HOTP").at("/mfaConfReqAttributes/movingCounter").asLong()).isEqualTo(5);

        Answer wrong = call(POST, MFA + "/prescribeit/user/" + user + "/code/" + code(user, "HOTP", 2), null, null);
        assertThat(wrong.status).isEqualTo(401);
        assertThat(wrong.code()).isEqualTo(20064);

        // Reading the status is itself audited under MFA_GET_USER_MFA_STATUS.
        assertThat(call(GET, MFA + "/user/" + user + "/status", user, null).body.at("/data/active").asBoolean()).isTrue();
        assertThat(auditedActions(user, "MFA_GET_USER_MFA_STATUS")).contains("MFA_GET_USER_MFA_STATUS");
    }

    @Test
    void enrollmentsAreRemovedByIdAndByType() throws Exception {
        String user = newUser();
        String totpId = register(user, "TOTP").body.path("mfaId").asText();
        register(user, "HOTP");

        // Each removal answers with its own code: 20069 by id, 20070 by type, and 20073 when no
        // enrollment of that type is left.
        Answer byId = call(DELETE, MFA + "/prescribeit/user/" + user + "/device/" + totpId, user, null);
        assertThat(byId.code()).isEqualTo(20069);
        Answer byType = call(DELETE, MFA + "/prescribeit/user/" + user + "/device?type=hotp", user, null);
        assertThat(byType.code()).isEqualTo(20070);
        assertThat(call(DELETE, MFA + "/prescribeit/user/" + user + "/device?type=hotp", user, null).code()).isEqualTo(20073);
        assertThat(call(GET, MFA + "/prescribeit/user/" + user + "/device", user, null).body.path("devices")).isEmpty();
    }

    @Test
    void unknownMfaTypesAreRefused() throws Exception {
        String user = newUser();
        // An unknown type gets 20068 on register and on removal, and 20059 on get-code.
        Answer register = register(user, "sms");
        assertThat(register.status).isEqualTo(400);
        assertThat(register.code()).isEqualTo(20068);
        assertThat(call(DELETE, MFA + "/prescribeit/user/" + user + "/device?type=sms", user, null).code()).isEqualTo(20068);
        assertThat(call(GET, MFA + "/get-code?mfaType=SMS", user, null).code()).isEqualTo(20059);
    }
}
