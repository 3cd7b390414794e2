/*
 * Payload kept in MFAAuthReq's JSON attributes column: the issued OTP and how many times it has
 * been used.
 */
package net.veldevio.iv.db.entity;

public class MFAAuthReqAttributes {

    private String otp;
    /**
     * Primitive int, so an unset count or a missing JSON key reads as 0.
     */
    private int usedCount;

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public int getUsedCount() {
        return usedCount;
    }

    public void setUsedCount(int usedCount) {
        this.usedCount = usedCount;
    }
}
