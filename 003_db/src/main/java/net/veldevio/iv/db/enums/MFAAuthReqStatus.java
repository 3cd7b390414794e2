/*
 * Status values for an MFA authentication request, with two extra accepted variants.
 */
package net.veldevio.iv.db.enums;

public enum MFAAuthReqStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    EXPIRED,
    ACCEPTED_WITH_BACKUP,
    ACCEPTED_WITH_OTP;
}
