/*
 * Each call makes eight independent picks from SYMBOLS, using the SecureRandom held by the
 * instance.
 */
package net.veldevio.iv.mfa.security;

import java.security.SecureRandom;

/**
 * Random one-time passwords of upper-case letters and digits.
 */
public class RandomString {

    /**
     * I, O, 0 and 1 are absent, so 32 symbols over 8 positions give 32^8 = 2^40 possible codes.
     */
    private static final String SYMBOLS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final int LENGTH = 8;

    private final SecureRandom random = new SecureRandom();

    public String nextString() {
        StringBuilder text = new StringBuilder(LENGTH);
        for (int i = 0; i < LENGTH; i++)
            text.append(SYMBOLS.charAt(random.nextInt(SYMBOLS.length())));
        return text.toString();
    }
}
