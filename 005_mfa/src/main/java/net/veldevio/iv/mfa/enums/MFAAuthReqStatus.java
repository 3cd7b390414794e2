/*
 * Status values for an MFA authentication request; getStatus parses exact constant names and
 * throws on anything else.
 */
package net.veldevio.iv.mfa.enums;

public enum MFAAuthReqStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    EXPIRED,
    ACCEPTED_WITH_BACKUP,
    ACCEPTED_WITH_OTP;

    public static MFAAuthReqStatus getStatus(String status) {
        return valueOf(status);
    }
}
