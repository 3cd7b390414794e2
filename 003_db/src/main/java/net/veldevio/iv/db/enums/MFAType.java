/*
 * MFA kinds used by the enrollment queries, plus an UNKNOWN constant.
 */
package net.veldevio.iv.db.enums;

public enum  MFAType {
    TOTP,
    HOTP,
    PUSH,
    UNKNOWN;
}
