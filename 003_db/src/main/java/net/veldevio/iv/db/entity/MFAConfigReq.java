/*
 * An entity whose only column is its key. The database's identity column assigns that key on
 * insert, so mfaConfigReqId is null before the row is saved, and the row holds no further data.
 */
package net.veldevio.iv.db.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The table behind repo.MFAConfigReqRepository; enrollments are kept in {@link MFAEnrollment}.
 */
@Entity
@Table(name = "mfa_config_req")
public class MFAConfigReq {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "mfa_config_req_id")
    private Long mfaConfigReqId;

    public Long getMfaConfigReqId() {
        return mfaConfigReqId;
    }

    public void setMfaConfigReqId(Long mfaConfigReqId) {
        this.mfaConfigReqId = mfaConfigReqId;
    }
}
