/*
 * Two status values for an MFA configuration request: PENDING and COMPLETED.
 */
package net.veldevio.iv.mfa.enums;

public enum MFAConfigReqStatus {
    PENDING,
    COMPLETED
}
