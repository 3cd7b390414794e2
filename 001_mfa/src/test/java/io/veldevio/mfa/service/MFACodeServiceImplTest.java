/*
 * Checks the code service against the RFC 4226 and RFC 6238 test vectors, then against its
 * look-ahead window, its replay rule and its secret rules. Each test builds a fresh service from a
 * settings map through service(), so no test sees another test's settings. All of them share the
 * twenty-character seed.
 */
package io.veldevio.mfa.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MFACodeServiceImplTest {

	// the seed of the RFCs' test vectors
	private static final String SECRET = "12345678901234567890";

	/**
	 * Every map starts with minSecretKeyLength 20, which the seed just meets. The settings are
	 * then laid over it as key, value pairs, so a later pair can replace that default.
	 */
	private static MFACodeServiceImpl service(String... settings) throws InvalidAlgorithmParameterException {
		Map<String, String> config = new HashMap<>();
		config.put("minSecretKeyLength", "20");
		for (int i = 0; i < settings.length; i += 2)
			config.put(settings[i], settings[i + 1]);
		return new MFACodeServiceImpl(config);
	}

	@Test
	void generatesThePublishedCodes() throws Exception {
		// RFC 4226, appendix D
		String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
		MFACodeServiceImpl codes = service();
		for (int counter = 0; counter < hotp.length; counter++)
			assertEquals(hotp[counter], codes.generateHOTPCode(SECRET, counter));

		// RFC 6238, appendix B, HmacSHA1: {time in seconds, code}
		long[][] totp = {{59, 94287082}, {1111111109, 7081804}, {1111111111, 14050471}, {1234567890, 89005924},
				{2000000000, 69279037}, {20000000000L, 65353130}};
		// Eight digits match the published TOTP codes. The time step is seconds divided by 30, so
		// 59 gives step 1 and 1111111109 gives 37037036, and %08d restores the leading zero of
		// 07081804.
		codes = service("oneTimePwdLength", "8");
		for (long[] vector : totp)
			assertEquals(String.format("%08d", vector[1]), codes.generateTOTPCode(SECRET, vector[0] / 30, "HmacSHA1"));
	}

	@Test
	void hotpFindsCodeAheadOfCounterWithinWindow() throws Exception {
		MFACodeServiceImpl codes = service("hotpWindowSize", "5");

		// With a window of 5 and the stored counter at 10, a code four steps ahead is accepted and
		// the counter that matched, 14, is reported. A code six steps ahead is refused.
		ResultOfCodeCheck ahead = codes.isValidHOTPCode(codes.generateHOTPCode(SECRET, 14), SECRET, 10);
		assertTrue(ahead.isValid());
		assertEquals(14, ahead.getMovingCounter());

		assertFalse(codes.isValidHOTPCode(codes.generateHOTPCode(SECRET, 16), SECRET, 10).isValid());
	}

	@Test
	void totpAcceptsCurrentStepOnceAndRefusesWrongCode() throws Exception {
		MFACodeServiceImpl codes = service();
		long step = System.currentTimeMillis() / 1000 / 30;
		String code = codes.generateTOTPCode(SECRET, step, "HmacSHA1");

		ResultOfCodeCheck check = codes.isValidTOTPCode(code, SECRET, 0, 0);
		assertTrue(check.isValid(), check.getFeedback());

		// Picks a code that surely differs from the real one.
		String wrong = code.equals("000000") ? "111111" : "000000";
		assertFalse(codes.isValidTOTPCode(wrong, SECRET, 0, 0).isValid());

		// the last login was in this very step: the same code may not be used again
		long lastLogin = System.currentTimeMillis() / 1000;
		assertFalse(codes.isValidTOTPCode(codes.generateTOTPCode(SECRET, lastLogin / 30, "HmacSHA1"), SECRET, lastLogin, 0).isValid());
	}

	@Test
	void settingValuesHideTheSharedSecret() throws Exception {
		String values = service("sharedSecret", SECRET).globalSettingValues();
		assertTrue(values.contains("SHARED_SECRET: "));
		assertFalse(values.contains(SECRET));
	}

	@Test
	void refusesBadSettingsAndShortSecrets() throws Exception {
		assertThrows(InvalidAlgorithmParameterException.class, () -> service("hotpWindowSize", "ten"));
		// "short" has 5 characters, under the minimum of 20, and is refused as a bad parameter. A
		// blank secret on the next line fails as a bad key instead.
		assertThrows(InvalidAlgorithmParameterException.class, () -> service().generateHOTPCode("short", 0));
		assertThrows(InvalidKeyException.class, () -> service().generateHOTPCode(" ", 0));
	}
}
