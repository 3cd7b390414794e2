/*
 * Turns the application's RSA confidence check on with a private key made for this run, then posts
 * update-auth-status and history with texts encrypted under the matching public key. For an
 * answer, the plain text joins the device id, the request number and the answer with "~~". For
 * history, it joins the device id and the user name. A missing text, a text naming another answer
 * or user, and a text under a foreign key are each refused.
 */
package net.veldevio.iv.mfa;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** With the confidence check on, the device's text, encrypted with the public key, must name the request and the answer. */
class ConfidenceTest extends JoinedServiceTest {

    /**
     * One 2048-bit pair serves the whole class: its private half goes into the application's
     * settings and its public half encrypts the test texts, so both must come from this same pair.
     */
    private static final KeyPair KEYS;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KEYS = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * These values join the environment before the application context is built. The private key
     * goes in as Base64 of its encoded form, which is PKCS#8 for a JDK RSA key.
     */
    @DynamicPropertySource
    static void confidenceOn(DynamicPropertyRegistry registry) {
        registry.add("io.mfa.security.rsa.confidence.status", () -> "true");
        registry.add("io.mfa.security.rsa.private-key", () -> Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded()));
    }

    /**
     * Encrypts the UTF-8 text with RSA and PKCS#1 v1.5 padding and returns it as Base64, the form
     * posted as confidence. With a 2048-bit key the text may be at most 256 - 11 = 245 bytes.
     */
    private static String encrypt(PublicKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void matchingConfidenceIsAcceptedAndOthersRefused() throws Exception {
        String user = newUser();
        String deviceId = enrolPhone(user);

        String request = newAuthRequest(user);
        // Without a confidence field the answer is refused with 400.
        Answer noConfidence = post("/update-auth-status", map("requestNumber", request, "deviceId", deviceId, "status", "ACCEPTED"));
        assertThat(noConfidence.status).isEqualTo(400);

        // This text is correctly encrypted but names REJECTED while the post says ACCEPTED, so it
        // is refused with 409 and code 20018.
        String otherAnswer = encrypt(KEYS.getPublic(), deviceId + "~~" + request + "~~REJECTED");
        Answer mismatched = post("/update-auth-status", map("requestNumber", request, "deviceId", deviceId, "status", "ACCEPTED",
                "confidence", otherAnswer));
        assertThat(mismatched.status).isEqualTo(409);
        assertThat(mismatched.code()).isEqualTo(20018);

        // The application does not hold the private half of this fresh pair, so even a text with
        // the right content gets the same code 20018 as a mismatch.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String wrongKey = encrypt(generator.generateKeyPair().getPublic(), deviceId + "~~" + request + "~~ACCEPTED");
        assertThat(post("/update-auth-status", map("requestNumber", request, "deviceId", deviceId, "status", "ACCEPTED",
                "confidence", wrongKey)).code()).isEqualTo(20018);

        // Only here do key, device, request and answer all agree. The request is still open, since
        // the earlier refusals did not settle it, and the answer succeeds with 20043.
        Answer accepted = post("/update-auth-status", map("requestNumber", request, "deviceId", deviceId, "status", "ACCEPTED",
                "confidence", encrypt(KEYS.getPublic(), deviceId + "~~" + request + "~~ACCEPTED")));
        assertThat(accepted.code()).isEqualTo(20043);

        // For history, naming another user in the text turns 20052 into 20053.
        Answer history = post("/history", map("username", user, "deviceId", deviceId,
                "confidence", encrypt(KEYS.getPublic(), deviceId + "~~" + user)));
        assertThat(history.code()).isEqualTo(20052);
        assertThat(post("/history", map("username", user, "deviceId", deviceId,
                "confidence", encrypt(KEYS.getPublic(), deviceId + "~~someone-else"))).code()).isEqualTo(20053);
    }
}
