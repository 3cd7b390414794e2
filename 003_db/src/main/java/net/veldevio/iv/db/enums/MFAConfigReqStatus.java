/*
 * Two status values for an MFA configuration request: pending or completed.
 */
package net.veldevio.iv.db.enums;

public enum MFAConfigReqStatus {
    PENDING,
    COMPLETED;
}
