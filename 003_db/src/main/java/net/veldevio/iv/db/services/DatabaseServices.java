package net.veldevio.iv.db.services;

import net.veldevio.iv.db.dto.DBRequest;
import net.veldevio.iv.db.dto.DBResponse;
import net.veldevio.iv.db.entity.MFAAuthReq;
import net.veldevio.iv.db.entity.MFAEnrollment;
import net.veldevio.iv.db.entity.User;

/**
 * Interface that invokes CRUD Operations of all tables
 */
public interface DatabaseServices {

    /**
     * Performs CRUD Operations of User Table
     */
    DBResponse<Object> userCRUD(DBRequest<User> request);

    /**
     * Performs CRUD Operations of Device Table
     */
    DBResponse<Object> userDeviceCRUD(DBRequest request);

    /**
     * Performs CRUD Operations of MFAEnrollment Table
     */
    DBResponse<Object> mfaEnrollmentCRUD(DBRequest<MFAEnrollment> request);

    /**
     * Performs CRUD Operations of MFAAuthReq Table
     */
    DBResponse<Object> mfaAuthReqCRUD(DBRequest<MFAAuthReq> request);
}
