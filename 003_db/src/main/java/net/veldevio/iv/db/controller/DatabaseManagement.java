/*
 * Exposes four POST endpoints under /api/v1/database, one each for users, user devices, MFA
 * enrollments and MFA auth requests. Every handler follows the same path. It logs the incoming
 * DBRequest, rejects a request whose crudOperation is null with an empty 400, and otherwise passes
 * the whole request to the matching DatabaseServices method. The returned DBResponse is then
 * wrapped in a 200. This class doesn't interpret the operation string or the other request fields;
 * the service decides what they mean.
 */
package net.veldevio.iv.db.controller;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import net.veldevio.iv.db.dto.DBRequest;
import net.veldevio.iv.db.dto.DBResponse;
import net.veldevio.iv.db.entity.MFAAuthReq;
import net.veldevio.iv.db.entity.MFAEnrollment;
import net.veldevio.iv.db.entity.User;
import net.veldevio.iv.db.services.DatabaseServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/database")
public class DatabaseManagement {

    private Logger log = LoggerFactory.getLogger(DatabaseManagement.class);

    /**
     * Field-injected; each endpoint hands its work to this service, and its DBResponse becomes the
     * response body.
     */
    @Autowired
    private DatabaseServices databaseService;

    @PostMapping(value = {"/user-crud"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces((MediaType.APPLICATION_JSON))
    public @ResponseBody
    ResponseEntity<DBResponse<?>> userCRUD(@RequestBody DBRequest<User> dbRequest) {
        String methodName = "userCRUD -- ";
        log.info(methodName + "starting...");
        log.info(methodName + "dbRequest: {}", dbRequest);

        // Only the operation is checked here. The response carries no DBResponse body, and the
        // "ending..." line is not logged on this path.
        if (null == dbRequest.getCrudOperation()) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        log.info(methodName + "ending...");
        // Whatever the service returns, including a result for an unknown operation string, is
        // sent with status 200.
        return new ResponseEntity<>(databaseService.userCRUD(dbRequest), HttpStatus.OK);
    }

    @PostMapping(value = {"/user-device-crud"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces((MediaType.APPLICATION_JSON))
    public @ResponseBody
    ResponseEntity<DBResponse<?>> userDeviceCRUD(@RequestBody DBRequest dbRequest) {
        String methodName = "userDeviceCRUD -- ";
        log.info(methodName + "starting...");
        log.info(methodName + "dbRequest: {}", dbRequest);

        if (null == dbRequest.getCrudOperation()) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        log.info(methodName + "ending...");
        return new ResponseEntity<>(databaseService.userDeviceCRUD(dbRequest), HttpStatus.OK);
    }

    @PostMapping(value = {"/mfa-enrollment-crud"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces((MediaType.APPLICATION_JSON))
    public @ResponseBody
    ResponseEntity<DBResponse<?>> mfaEnrollmentCRUD(@RequestBody DBRequest<MFAEnrollment> dbRequest) {
        String methodName = "mfaEnrollmentCRUD -- ";
        log.info(methodName + "starting...");
        log.info(methodName + "dbRequest: {}", dbRequest);

        if (null == dbRequest.getCrudOperation()) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        log.info(methodName + "ending...");
        return new ResponseEntity<>(databaseService.mfaEnrollmentCRUD(dbRequest), HttpStatus.OK);
    }

    @PostMapping(value = {"/mfa-auth-req-crud"})
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces((MediaType.APPLICATION_JSON))
    public @ResponseBody
    ResponseEntity<DBResponse<?>> mfaAuthReqCRUD(@RequestBody DBRequest<MFAAuthReq> dbRequest) {
        String methodName = "mfaAuthReqCRUD -- ";
        log.info(methodName + "starting...");
        log.info(methodName + "dbRequest: {}", dbRequest);

        if (null == dbRequest.getCrudOperation()) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        log.info(methodName + "ending...");
        return new ResponseEntity<>(databaseService.mfaAuthReqCRUD(dbRequest), HttpStatus.OK);
    }

}
