package net.veldevio.iv.mfa.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * One-way hash of the one-time passwords that are kept on an auth request.
 */
public class Hashing {

    public static String getHashedString(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return Hex.encodeHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
