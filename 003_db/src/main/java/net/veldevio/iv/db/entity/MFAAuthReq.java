/*
 * JPA entity for one MFA authentication request stored in mfa_auth_req. Each row links to exactly
 * one user, records the client IP and a status, and keeps OTP details as a JSON document in the
 * attributes column. The primary key is generated as a UUID string on persist. createdOn must be
 * set before the first insert because the column is non-null and never rewritten afterwards;
 * updatedOn may stay null.
 */
package net.veldevio.iv.db.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import net.veldevio.iv.db.enums.MFAAuthReqStatus;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "mfa_auth_req")
public class MFAAuthReq {

    /**
     * Hibernate's "uuid" generator fills this string id on persist, so callers leave it null for
     * new rows.
     */
    @Id
    @GeneratedValue(generator = "system-uuid")
    @GenericGenerator(name = "system-uuid", strategy = "uuid")
    @Column(name = "mfa_auth_req_no")
    private String mfaAuthReqNo;


    /**
     * The enum is stored by name, so renaming a constant breaks reading existing rows, while
     * reordering constants does not.
     */
    @Column(name = "mfa_auth_req_status")
    @Enumerated(EnumType.STRING)
    private MFAAuthReqStatus mfaAuthReqStatus;


    /**
     * A request cannot be saved without a user, because nullable = false on user_id makes the
     * insert fail.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @Column(name = "auth_client_ip")
    private String authClientIp;

    /**
     * Serialized as a JSON column through the Hibernate type registered as "json", so changes to
     * MFAAuthReqAttributes fields change the stored document shape.
     */
    @Type(type = "json")
    @Column(name = "attributes", columnDefinition = "json")
    private MFAAuthReqAttributes mfaAuthReqAttributes;

    /**
     * updatable = false means later changes to this field are left out of UPDATE statements, so
     * the first insert's value persists.
     */
    @Column(name = "created_on", updatable = false, nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    @Column(name = "updated_on")
    @Temporal(TemporalType.TIMESTAMP)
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
