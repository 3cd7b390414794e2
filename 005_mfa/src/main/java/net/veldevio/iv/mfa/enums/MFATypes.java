/*
 * Three MFA kinds, with PUSH_NOTIFICATION instead of PUSH, no UNKNOWN and no parser.
 */
package net.veldevio.iv.mfa.enums;

public enum MFATypes {
    TOTP,
    HOTP,
    PUSH_NOTIFICATION
}
