package io.veldevio.mfa.totp;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import io.veldevio.mfa.hotp.HOTPAlgorithm;

/**
 * Time-based one-time password, RFC 6238.
 */
public class TOTPAlgorithm {

	private TOTPAlgorithm() {
	}

	/**
	 * @param key          the shared secret
	 * @param time         the time step, in hexadecimal
	 * @param returnDigits the number of digits of the code
	 * @param crypto       the HMAC algorithm: HmacSHA1, HmacSHA256 or HmacSHA512
	 */
	public static String generateTOTP(byte[] key, String time, String returnDigits, String crypto)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		int codeDigits = Integer.parseInt(returnDigits);

		StringBuilder step = new StringBuilder(time);
		while (step.length() < 16)
			step.insert(0, '0');
		// the step as 8 big-endian bytes; BigInteger may add a sign byte in front
		byte[] bytes = new BigInteger("10" + step, 16).toByteArray();
		byte[] msg = new byte[8];
		System.arraycopy(bytes, bytes.length - 8, msg, 0, 8);

		byte[] hash;
		try {
			hash = HOTPAlgorithm.hmac(crypto, key, msg);
		} catch (NoSuchAlgorithmException e) {
			throw new InvalidAlgorithmParameterException("Unknown HMAC algorithm: " + crypto, e);
		}

		long otp = HOTPAlgorithm.truncate(hash, -1) % (long) Math.pow(10, codeDigits);
		return HOTPAlgorithm.pad(otp, codeDigits);
	}
}
