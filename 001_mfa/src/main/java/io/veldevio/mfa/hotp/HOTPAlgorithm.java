package io.veldevio.mfa.hotp;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-based one-time password, RFC 4226.
 */
public class HOTPAlgorithm {

	private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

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

	public static byte[] hmac(String crypto, byte[] key, byte[] text) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(crypto);
		mac.init(new SecretKeySpec(key, "RAW"));
		return mac.doFinal(text);
	}

	/**
	 * The 31-bit number that dynamic truncation takes from the hash, starting at the offset
	 * that the hash's last nibble gives, or at truncationOffset where it lies within the hash.
	 */
	public static int truncate(byte[] hash, int truncationOffset) {
		int offset = hash[hash.length - 1] & 0xf;
		if (0 <= truncationOffset && truncationOffset < hash.length - 4)
			offset = truncationOffset;
		return ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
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
		byte[] text = new byte[8];
		for (int i = text.length - 1; i >= 0; i--) {
			text[i] = (byte) (movingFactor & 0xff);
			movingFactor >>= 8;
		}

		long otp = truncate(hmac("HmacSHA1", secret, text), truncationOffset) % DIGITS_POWER[codeDigits];
		int digits = codeDigits;
		if (addChecksum) {
			otp = otp * 10 + calcChecksum(otp, codeDigits);
			digits++;
		}
		return pad(otp, digits);
	}
}
