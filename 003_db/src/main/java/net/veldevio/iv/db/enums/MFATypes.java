/*
 * A separate three-value MFA kind list that is not interchangeable with MFAType.
 */
package net.veldevio.iv.db.enums;

public enum MFATypes {
    TOTP,
    HOTP,
    PUSH_NOTIFICATION;
}
