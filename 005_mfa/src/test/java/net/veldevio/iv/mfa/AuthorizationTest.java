package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpMethod.GET;
import static org.springframework.http.HttpMethod.POST;

import org.junit.jupiter.api.Test;

class AuthorizationTest extends JoinedServiceTest {

    @Test
    void missingOrInvalidAuthorizationIsRefused() throws Exception {
        Answer missing = call(GET, MFA + "/get-code", null, null);
        assertThat(missing.status).isEqualTo(401);
        assertThat(missing.code()).isEqualTo(401);

        Answer invalid = call(GET, MFA + "/get-code", "", null);
        assertThat(invalid.status).isEqualTo(401);
        assertThat(invalid.code()).isEqualTo(20003);

        assertThat(call(GET, MFA + "/user/backup-code", "", null).code()).isEqualTo(20079);
        assertThat(call(POST, MFA + "/devices/get", null, map()).status).isEqualTo(401);
        assertThat(call(GET, MFA + "/get-code", "nobody-" + System.nanoTime(), null).code()).isEqualTo(20001);
    }
}
