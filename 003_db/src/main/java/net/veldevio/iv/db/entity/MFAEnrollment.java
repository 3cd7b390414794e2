/*
 * Maps one MFA enrollment: the user it belongs to, optionally a device, the MFA type, a
 * verification code, a request status, and a JSON block of request attributes, with creation and
 * update times. The user link is required, but the device link has no foreign key. Because of
 * NotFound IGNORE, a device_id whose row is gone loads as a null device rather than failing, and
 * this also makes Hibernate fetch the device eagerly. Callers must therefore allow for a null
 * device.
 */
package net.veldevio.iv.db.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import net.veldevio.iv.db.enums.MFAConfigReqStatus;
import net.veldevio.iv.db.enums.MFAType;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "mfa_enrollment")
public class MFAEnrollment {

    /**
     * Hibernate's "uuid" strategy creates the string key in the application at persist time,
     * unlike the database identity keys of User and Device.
     */
    @Id
    @GeneratedValue(generator = "system-uuid")
    @GenericGenerator(name = "system-uuid", strategy = "uuid")
    @Column(name = "mfa_enrollment_id")
    private String mfaEnrollmentId;

    /**
     * Stored as the string given, with no format check here.
     */
    @Column(name = "verification_code")
    private String verificationCode;

    /**
     * Stored by constant name, as Device stores its type, so renaming a MFAConfigReqStatus
     * constant breaks existing rows.
     */
    @Column(name = "mfa_config_req_status")
    @Enumerated(EnumType.STRING)
    private MFAConfigReqStatus mfaConfigReqStatus;

    /**
     * The whole MFAConfReqAttributes object is written as one JSON value through the "json" type,
     * so any change to it rewrites the column.
     */
    @Type(type = "json")
    @Column(name = "mfa_conf_req_attributes", columnDefinition = "json")
    private MFAConfReqAttributes mfaConfReqAttributes;

    /**
     * Required, because user_id is declared NOT NULL.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    // a device may be removed while its enrollment stays
    @ManyToOne
    @JoinColumn(name = "device_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @NotFound(action = NotFoundAction.IGNORE)
    private Device device;

    /**
     * Stored by constant name.
     */
    @Column(name = "mfa_type")
    @Enumerated(EnumType.STRING)
    private MFAType mfaType;

    /**
     * Written on insert only.
     */
    @Column(name = "created_on", updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    @Column(name = "updated_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedOn;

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

    @Override
    public String toString() {
        // Prints the user and then the device, whose own toString prints the user again.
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
                '}';
    }
}
