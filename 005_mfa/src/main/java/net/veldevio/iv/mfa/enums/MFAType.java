/*
 * Four MFA kinds; getType resolves an exact, case-sensitive name and throws on any other string.
 */
package net.veldevio.iv.mfa.enums;

public enum MFAType {
    TOTP,
    HOTP,
    PUSH,
    UNKNOWN;

    public static MFAType getType(String type) {
        return MFAType.valueOf(type);
    }
}
