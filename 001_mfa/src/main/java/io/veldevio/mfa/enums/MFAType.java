/*
 * Names four MFA kinds; declaration order fixes their ordinals, with OTP at 0 and PUSH at 3.
 */
package io.veldevio.mfa.enums;

public enum MFAType {
    OTP,
    HOTP,
    TOTP,
    PUSH
}
