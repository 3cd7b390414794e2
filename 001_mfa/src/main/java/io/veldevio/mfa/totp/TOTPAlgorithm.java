package io.veldevio.mfa.totp;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import io.veldevio.mfa.hotp.HOTPAlgorithm;

/**
 * Time-based one-time password, RFC 6238: the HOTP code of the time step.
 */
public class TOTPAlgorithm {

	private TOTPAlgorithm() {
	}

	/**
	 * @param key          the shared secret
	 * @param time         the time step, in hexadecimal (up to 16 digits)
	 * @param returnDigits the number of digits of the code
	 * @param crypto       the HMAC algorithm: HmacSHA1, HmacSHA256 or HmacSHA512
	 */
	public static String generateTOTP(byte[] key, String time, String returnDigits, String crypto)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		int codeDigits = Integer.parseInt(returnDigits);
		try {
			return HOTPAlgorithm.pad(HOTPAlgorithm.code(crypto, key, Long.parseUnsignedLong(time, 16), codeDigits, -1), codeDigits);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException("Unknown HMAC algorithm: " + crypto, e);
		}
	}
}
