package io.veldevio.mfa.hotp;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based one-time password, RFC 4226.
 */
public class HOTPAlgorithm {

	// the sum of the digits of 2 * d, for d = 0..9
	private static final int[] DOUBLED_DIGITS = {0, 2, 4, 6, 8, 1, 3, 5, 7, 9};

	private HOTPAlgorithm() {
	}

	/**
	 * Luhn checksum of the code's digits, counting from the rightmost one.
	 */
	static int calcChecksum(long num, int digits) {
		boolean doubleDigit = true;
		int total = 0;
		while (0 < digits--) {
			int digit = (int) (num % 10);
			num /= 10;
			if (doubleDigit)
				digit = DOUBLED_DIGITS[digit];
			total += digit;
			doubleDigit = !doubleDigit;
		}
		int result = total % 10;
		return result > 0 ? 10 - result : result;
	}

	/**
	 * The code of the given number of digits for the counter: the HMAC of the counter's 8 big-endian bytes,
	 * cut by dynamic truncation, starting at the offset that the hash's last nibble gives, or at
	 * truncationOffset where it lies within the hash.
	 */
	public static long code(String crypto, byte[] key, long counter, int digits, int truncationOffset)
			throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(crypto);
		mac.init(new SecretKeySpec(key, "RAW"));
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());

		int offset = hash[hash.length - 1] & 0xf;
		if (0 <= truncationOffset && truncationOffset < hash.length - 4)
			offset = truncationOffset;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return binary % (long) Math.pow(10, digits);
	}

	/**
	 * Left pads the code with zeros to the given number of digits.
	 */
	public static String pad(long code, int digits) {
		StringBuilder result = new StringBuilder(Long.toString(code));
		while (result.length() < digits)
			result.insert(0, '0');
		return result.toString();
	}

	public static String generateHOTP(byte[] secret, long movingFactor, int codeDigits, boolean addChecksum,
			int truncationOffset) throws NoSuchAlgorithmException, InvalidKeyException {
		long otp = code("HmacSHA1", secret, movingFactor, codeDigits, truncationOffset);
		int digits = codeDigits;
		if (addChecksum) {
			otp = otp * 10 + calcChecksum(otp, codeDigits);
			digits++;
		}
		return pad(otp, digits);
	}
}
