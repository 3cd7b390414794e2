/*
 * Exposes two POST endpoints under /api/v1/auditing. One stores an audit log entry and the other
 * queries entries by filter. Each checks the JSON body minimally, then hands it to AuditService
 * and wraps the returned ServiceResponse. A failed check is reported inside the body as
 * BAD_REQUEST with PAYLOAD_INVALID, not through the HTTP status.
 */
package net.veldevio.iv.auditing.controller;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

import net.veldevio.iv.auditing.dto.AuditLog;
import net.veldevio.iv.auditing.dto.AuditLogFilter;
import net.veldevio.iv.auditing.dto.ServiceResponse;
import net.veldevio.iv.auditing.services.AuditService;
import net.veldevio.iv.auditing.utils.StatusCode;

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
@RequestMapping( value = "/api/v1/auditing" )
public class AuditManagement {

    private Logger log = LoggerFactory.getLogger( AuditManagement.class);

    @Autowired
    private AuditService auditService;

    @PostMapping( value = "/log" )
    @Consumes( "application/json" )
    @Produces( "application/json" )
    @ResponseBody
    public ResponseEntity<ServiceResponse> addLog(@RequestBody AuditLog auditLog )
    {
        String methodName = "addLog -- ";
        log.info( methodName + "starting...");
        log.info( methodName + "payload: {}", auditLog );

        ServiceResponse serviceResponse;
        // userAction is the only required field; every other field may be null and is passed on as
        // is.
        if (auditLog.getUserAction() == null) {
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);

            // The HTTP status is OK even for an invalid payload, so clients must read the status
            // carried in the ServiceResponse.
            return new ResponseEntity<>(serviceResponse, HttpStatus.OK);
        }
        serviceResponse = auditService.addLog( auditLog );

        log.info( methodName + "returning with data: {}", serviceResponse );
        log.info( methodName + "ending...");
        return new ResponseEntity( serviceResponse, HttpStatus.OK );
    }

    @PostMapping( value = "/filter" )
    @Consumes( "application/json" )
    @Produces( "application/json" )
    @ResponseBody
    public ResponseEntity<ServiceResponse> getLog(@RequestBody AuditLogFilter auditLogFilter)
    {
        String methodName = "getLog -- ";
        log.info( methodName + "starting...");
        log.info( methodName + "payload: {}", auditLogFilter );

        ServiceResponse serviceResponse;
        // Rejects the filter only when all three lists are null. An empty list passes, while a
        // filter holding only dates is rejected because dates are not checked here.
        if (auditLogFilter.getUserIds() == null && auditLogFilter.getUserEmails() == null && auditLogFilter.getUserActions() == null) {
            serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
            return new ResponseEntity<>(serviceResponse, HttpStatus.OK);
        }

        // Whatever the service returns, including a failure response, is passed through unchanged
        // with HTTP 200.
        serviceResponse = auditService.getLog( auditLogFilter );

        log.info( methodName + "returning with data: {}", serviceResponse );
        log.info( methodName + "ending...");
        return new ResponseEntity( serviceResponse, HttpStatus.OK );
    }

}
