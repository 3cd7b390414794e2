/*
 * Represents one MFA enrollment for a user and device. It holds an identifier, a verification
 * code, the configuration request status, the method-specific MFAConfReqAttributes, the MFA type,
 * timestamps and free-form string parameters. It is a mutable Jackson bean whose null fields are
 * skipped on serialization. The MFA type is held both here and inside mfaConfReqAttributes as two
 * independent fields. Nothing in this class keeps them equal, so callers that change one must
 * update the other themselves.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashMap;

import net.veldevio.iv.mfa.enums.MFAConfigReqStatus;
import net.veldevio.iv.mfa.enums.MFAType;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAEnrollment {
    private String mfaEnrollmentId;
    private String verificationCode;
    private MFAConfigReqStatus mfaConfigReqStatus;
    private MFAConfReqAttributes mfaConfReqAttributes;
    private User user;
    private Device device;
    private MFAType mfaType;
    private Date createdOn;
    private Date updatedOn;
    /**
     * This is declared as HashMap rather than Map, so the setter accepts only that concrete type.
     * Keys and values are strings.
     */
    private HashMap<String, String> additionalParams;

    /**
     * The getter returns the stored map itself, so changes made through it alter this enrollment.
     */
    public HashMap<String, String> getAdditionalParams() {
        return additionalParams;
    }


    public String getMfaEnrollmentId() {
        return mfaEnrollmentId;
    }

    public void setMfaEnrollmentId(String mfaEnrollmentId) {
        this.mfaEnrollmentId = mfaEnrollmentId;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public MFAConfigReqStatus getMfaConfigReqStatus() {
        return mfaConfigReqStatus;
    }

    public void setMfaConfigReqStatus(MFAConfigReqStatus mfaConfigReqStatus) {
        this.mfaConfigReqStatus = mfaConfigReqStatus;
    }

    public MFAConfReqAttributes getMfaConfReqAttributes() {
        return mfaConfReqAttributes;
    }

    public void setMfaConfReqAttributes(MFAConfReqAttributes mfaConfReqAttributes) {
        this.mfaConfReqAttributes = mfaConfReqAttributes;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public MFAType getMfaType() {
        return mfaType;
    }

    public void setMfaType(MFAType mfaType) {
        this.mfaType = mfaType;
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

    public void setAdditionalParams(HashMap<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }

    @Override
    public String toString() {
        // Unlike MFAAuthReq, this prints every field, including verificationCode and
        // additionalParams. mfaConfReqAttributes has no toString of its own, so it prints as its
        // class name and hash code.
        return "MFAEnrollment{" +
                "mfaEnrollmentId='" + mfaEnrollmentId + '\'' +
                ", verificationCode='" + verificationCode + '\'' +
                ", mfaConfigReqStatus=" + mfaConfigReqStatus +
                ", mfaConfReqAttributes=" + mfaConfReqAttributes +
                ", user=" + user +
                ", device=" + device +
                ", mfaType=" + mfaType +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                ", additionalParams=" + additionalParams +
                '}';
    }
}
