/*
 * Stands in for DatabaseClient when a database call fails. Every method first logs the failure
 * together with the request being sent. It then returns a new DBResponse that holds only an error
 * text, with HTTP 412 PRECONDITION_FAILED as the status. Callers get an ordinary response and can
 * detect the failure through the error field or the status. The cause comes from
 * DatabaseClientFactory and stays fixed for the instance's life.
 */
package net.veldevio.iv.mfa.feign.fallback;

import feign.FeignException;

import java.net.SocketTimeoutException;
import java.util.List;

import net.veldevio.iv.mfa.dto.DBRequest;
import net.veldevio.iv.mfa.dto.DBResponse;
import net.veldevio.iv.mfa.dto.Device;
import net.veldevio.iv.mfa.dto.MFAAuthReq;
import net.veldevio.iv.mfa.dto.MFAEnrollment;
import net.veldevio.iv.mfa.dto.User;
import net.veldevio.iv.mfa.feign.DatabaseClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class DatabaseClientFallback implements DatabaseClient {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The exception that made the call fail; every logging branch reads it.
     */
    private final Throwable cause;

    public DatabaseClientFallback(Throwable cause) {
        this.cause = cause;
    }

    /**
     * Branches on the cause type: a FeignException, a socket timeout or anything else. Only the
     * first two print the request, through its toString. A null getMessage prints as the word
     * null.
     */
    private void handleSocketException(DBRequest<?> dbRequest) {
        if (cause instanceof FeignException) {
            logger.error("error was thrown from feign client for db request: " + dbRequest + ". Error message: " + cause.getMessage());
        } else if (cause instanceof SocketTimeoutException) {
            logger.error("Calling service is down: Could not call service with data " + dbRequest + ". Error message: " + cause.getMessage());
        } else {
            logger.error("Other error took place: " + cause.getMessage());
        }
    }


    @Override
    public ResponseEntity<DBResponse<User>> userCRUD(DBRequest<User> dbRequest) {
        handleSocketException(dbRequest);
        // A new response is built on each call, so failed requests share no object. Only the error
        // field is set here.
        DBResponse<User> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        // Callers receive 412 for any database failure, whatever the underlying cause.
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }

    @Override
    public ResponseEntity<DBResponse<Device>> userDeviceCRUD(DBRequest dbRequest) {
        handleSocketException(dbRequest);
        DBResponse<Device> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }

    @Override
    public ResponseEntity<DBResponse<List<Device>>> multipleUserDeviceCRUD(DBRequest dbRequest) {
        handleSocketException(dbRequest);
        // List variant with the same failure body. No list is set, so callers must not assume an
        // empty list.
        DBResponse<List<Device>> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }

    @Override
    public ResponseEntity<DBResponse<MFAEnrollment>> mfaEnrollmentCRUD(DBRequest<MFAEnrollment> dbRequest) {
        handleSocketException(dbRequest);
        DBResponse<MFAEnrollment> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }

    @Override
    public ResponseEntity<DBResponse<List<MFAEnrollment>>> multipleMFAEnrollmentCRUD(DBRequest<MFAEnrollment> dbRequest) {
        handleSocketException(dbRequest);
        DBResponse<List<MFAEnrollment>> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }

    @Override
    public ResponseEntity<DBResponse<MFAAuthReq>> mfaAuthReqCRUD(DBRequest<MFAAuthReq> dbRequest) {
        handleSocketException(dbRequest);
        DBResponse<MFAAuthReq> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }

    @Override
    public ResponseEntity<DBResponse<List<MFAAuthReq>>> multipleMfaAuthReqCRUD(DBRequest<MFAAuthReq> dbRequest) {
        handleSocketException(dbRequest);
        DBResponse<List<MFAAuthReq>> dbResponse = new DBResponse<>();
        dbResponse.setError("Failed to call the database client.");
        return new ResponseEntity(dbResponse, HttpStatus.PRECONDITION_FAILED);
    }
}
