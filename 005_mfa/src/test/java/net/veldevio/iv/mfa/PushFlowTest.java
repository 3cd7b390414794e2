/*
 * Follows a phone's PUSH enrollment and its answers to authentication requests end to end, plus
 * the refusal of settled or expired requests, device listing and removal, and the spread of
 * verification-code digits. Calls go through the application's REST API. The db service is read
 * for enrollment state, the stubs output for the pushes sent, and the auditing service for the
 * entries made. One test ages a request directly in a local MariaDB table.
 */
package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import net.veldevio.iv.mfa.security.SecurityVCode;

import org.junit.jupiter.api.Test;

class PushFlowTest extends JoinedServiceTest {

    @Test
    void phoneIsEnrolledAndAnswersAnAuthRequest() throws Exception {
        String user = newUser();
        Answer code = call(GET, MFA + "/get-code?mfaType=PUSH", user, null);
        assertThat(code.code()).isEqualTo(20039);
        assertThat(code.body.at("/data/mfaConfReqAttributes/code").asText())
                .startsWith("otpauth://push/").contains("mfaId=" + code.body.at("/data/mfaEnrollmentId").asText());
        assertThat(code.body.at("/data/mfaConfReqAttributes/renderer").asText()).isNotEmpty();

        String deviceId = "phone-" + user;
        // The device is bound here by sending the enrollment id as requestNumber, unlike
        // enrolPhone, which sends the verification code. The phone's own id comes back as
        // globalId, and the enrollment reads COMPLETED.
        Answer device = post("/update-device", map("deviceId", deviceId, "requestNumber", code.body.at("/data/mfaEnrollmentId").asText(),
                "deviceInfo", map("deviceToken", "token-" + user)));
        assertThat(device.code()).isEqualTo(20040);
        assertThat(device.body.at("/data/globalId").asText()).isEqualTo(deviceId);
        assertThat(enrollment(user, "PUSH").path("mfaConfigReqStatus").asText()).isEqualTo("COMPLETED");

        // A completed enrollment leaves ten backup codes, yet the status answer reports active
        // without including them.
        Answer backupCodes = call(GET, MFA + "/user/backup-code", user, null);
        assertThat(backupCodes.body.path("data")).hasSize(10);
        Answer status = call(GET, MFA + "/user/" + user + "/status", user, null);
        assertThat(status.code()).isEqualTo(20044);
        assertThat(status.body.at("/data/active").asBoolean()).isTrue();
        assertThat(status.body.at("/data/backupCodes").isMissingNode()).isTrue();

        String requestNumber = newAuthRequest(user);
        // Creating the request printed a push to the device token registered above, carrying the
        // request number.
        assertThat(JoinedServices.stubsOutput()).contains("PUSH to=token-" + user).contains("requestNumber=" + requestNumber);
        assertThat(post("/get-auth-status", map("requestNumber", requestNumber)).body.at("/data/mfaAuthReqStatus").asText()).isEqualTo("PENDING");

        // Accepting without a confidence field succeeds, which shows the check is off in the
        // default settings that ConfidenceTest overrides.
        Answer accepted = post("/update-auth-status", map("requestNumber", requestNumber, "deviceId", deviceId, "status", "ACCEPTED"));
        assertThat(accepted.code()).isEqualTo(20043);
        assertThat(post("/get-auth-status", map("requestNumber", requestNumber)).body.at("/data/mfaAuthReqStatus").asText()).isEqualTo("ACCEPTED");

        // A second, still pending request makes two in all. With limit 1 only one comes back, and
        // it is the newer, pending one.
        newAuthRequest(user);
        Answer history = post("/history", map("username", user, "deviceId", deviceId, "offset", 0, "limit", 1));
        assertThat(history.code()).isEqualTo(20052);
        assertThat(history.body.path("totalCount").asLong()).isEqualTo(2);
        assertThat(history.body.at("/data/0/mfaAuthReqStatus").asText()).isEqualTo("PENDING");

        // All eight actions are passed as expected, so the poll waits until every one has reached
        // the auditing service.
        assertThat(auditedActions(user, "MFA_GET_CODE", "MFA_UPDATE_DEVICE", "MFA_BACKUP_CODE", "MFA_GET_USER_MFA_STATUS",
                "MFA_CREATE_AUTH_REQUEST", "MFA_GET_AUTH_STATUS", "MFA_UPDATE_AUTH_STATUS", "MFA_HISTORY"))
                .contains("MFA_GET_CODE", "MFA_UPDATE_DEVICE", "MFA_BACKUP_CODE", "MFA_GET_USER_MFA_STATUS",
                        "MFA_CREATE_AUTH_REQUEST", "MFA_GET_AUTH_STATUS", "MFA_UPDATE_AUTH_STATUS", "MFA_HISTORY");
    }

    @Test
    void answeredAndExpiredRequestsAreRefused() throws Exception {
        String user = newUser();
        String deviceId = enrolPhone(user);

        String answered = newAuthRequest(user);
        // Once rejected, the request cannot be answered again: a second answer gets 409 with code
        // 20019.
        post("/update-auth-status", map("requestNumber", answered, "deviceId", deviceId, "status", "REJECTED"));
        Answer again = post("/update-auth-status", map("requestNumber", answered, "deviceId", deviceId, "status", "ACCEPTED"));
        assertThat(again.status).isEqualTo(409);
        assertThat(again.code()).isEqualTo(20019);

        String expired = newAuthRequest(user);
        // Backdates the request 11 minutes in the local iv_db table. Answering it then gives 408
        // with code 20017, after which its status reads EXPIRED.
        try (Connection db = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/iv_db", "root", "");
             PreparedStatement age = db.prepareStatement("UPDATE mfa_auth_req SET created_on = created_on - INTERVAL 11 MINUTE WHERE mfa_auth_req_no = ?")) {
            age.setString(1, expired);
            age.executeUpdate();
        }
        Answer late = post("/update-auth-status", map("requestNumber", expired, "deviceId", deviceId, "status", "ACCEPTED"));
        assertThat(late.status).isEqualTo(408);
        assertThat(late.code()).isEqualTo(20017);
        assertThat(post("/get-auth-status", map("requestNumber", expired)).body.at("/data/mfaAuthReqStatus").asText()).isEqualTo("EXPIRED");

        // An unknown twelve-digit verification code cannot bind a device and gives 20005.
        assertThat(post("/update-device", map("deviceId", deviceId, "verificationCode", "000000000000", "deviceInfo", map())).code())
                .isEqualTo(20005);
    }

    @Test
    void verificationCodesDrawEveryDigitEvenly() {
        // Draws the first digit of 20000 twelve-digit codes, about 2000 expected per digit. The
        // standard deviation is near 42, so the 1400 to 2600 band fails only on a strongly skewed
        // draw. A first character that is not a digit would fail with an index out of range.
        int[] counts = new int[10];
        for (int i = 0; i < 20000; i++)
            counts[SecurityVCode.vCodeGenerate(12).charAt(0) - '0']++;
        for (int count : counts)
            assertThat(count).isBetween(1400, 2600);
    }

    @Test
    void devicesAreListedAndRemoved() throws Exception {
        String user = newUser();
        String deviceId = enrolPhone(user);
        // The listed entry carries both a numeric deviceId, used for removal, and the phone's id
        // as globalId.
        Answer devices = call(POST, MFA + "/devices/get", user, map());
        assertThat(devices.code()).isEqualTo(20046);
        assertThat(devices.body.at("/data/0/globalId").asText()).isEqualTo(deviceId);

        // devices/remove takes the numeric deviceId, not the globalId.
        Answer removed = call(POST, MFA + "/devices/remove", user,
                map("deviceId", devices.body.at("/data/0/deviceId").asLong()));
        assertThat(removed.code()).isEqualTo(20047);
        assertThat(call(POST, MFA + "/devices/get", user, map()).body.path("data")).isEmpty();

        String other = newUser();
        String otherDevice = enrolPhone(other);
        // Without a bearer, remove-account refuses another user's device (20058) and removes the
        // named user's own (20054).
        assertThat(post("/devices/remove-account", map("username", other, "deviceId", deviceId)).code()).isEqualTo(20058);
        assertThat(post("/devices/remove-account", map("username", other, "deviceId", otherDevice)).code()).isEqualTo(20054);
        assertThat(call(POST, MFA + "/devices/get", other, map()).body.path("data")).isEmpty();

        // Audit entries are polled per user, found by the e-mail address newUser gave each of
        // them.
        assertThat(auditedActions(other, "USER_DEVICE_GET", "USER_DEVICE_REMOVE_ACCOUNT")).contains("USER_DEVICE_GET", "USER_DEVICE_REMOVE_ACCOUNT");
        assertThat(auditedActions(user, "USER_DEVICE_REMOVE")).contains("USER_DEVICE_REMOVE");
    }
}
