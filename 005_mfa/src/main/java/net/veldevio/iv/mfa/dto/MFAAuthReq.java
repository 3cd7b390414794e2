/*
 * Holds one MFA authentication request: its number, its status and the owning User. It also holds
 * per-request attributes such as the OTP and its use count, the client IP, and the creation and
 * update times. It is a plain mutable bean serialized with Jackson, and null fields are omitted
 * from the JSON. A partly filled instance therefore yields a shorter payload rather than explicit
 * nulls.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import net.veldevio.iv.mfa.enums.MFAAuthReqStatus;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAAuthReq {

    private String mfaAuthReqNo;
    private MFAAuthReqStatus mfaAuthReqStatus;
    private User user;
    private MFAAuthReqAttributes mfaAuthReqAttributes;
    /**
     * The client IP is kept as a plain string, and no format check is made here.
     */
    private String authClientIp;
    private Date createdOn;
    private Date updatedOn;

    public String getMfaAuthReqNo() {
        return mfaAuthReqNo;
    }

    public void setMfaAuthReqNo(String mfaAuthReqNo) {
        this.mfaAuthReqNo = mfaAuthReqNo;
    }

    public MFAAuthReqStatus getMfaAuthReqStatus() {
        return mfaAuthReqStatus;
    }

    public void setMfaAuthReqStatus(MFAAuthReqStatus mfaAuthReqStatus) {
        this.mfaAuthReqStatus = mfaAuthReqStatus;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public MFAAuthReqAttributes getMfaAuthReqAttributes() {
        return mfaAuthReqAttributes;
    }

    public void setMfaAuthReqAttributes(MFAAuthReqAttributes mfaAuthReqAttributes) {
        this.mfaAuthReqAttributes = mfaAuthReqAttributes;
    }

    public String getAuthClientIp() {
        return authClientIp;
    }

    public void setAuthClientIp(String authClientIp) {
        this.authClientIp = authClientIp;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    @Override
    public String toString() {
        // mfaAuthReqAttributes is not included here, so the OTP it holds never appears in this
        // string or in any log line that prints the object.
        return "MFAAuthReq{" +
                "mfaAuthReqNo='" + mfaAuthReqNo + '\'' +
                ", mfaAuthReqStatus=" + mfaAuthReqStatus +
                ", user=" + user +
                ", authClientIp='" + authClientIp + '\'' +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                '}';
    }
}
