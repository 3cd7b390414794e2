/*
 * Turns results from the audit log database service into HTTP-style responses for storing and
 * querying audit logs. Each method delegates to AuditLogDBService, logs its start and end, then
 * maps the outcome to an HTTP status paired with a numeric code from StatusCode. Success gives OK
 * with 200, and failure gives INTERNAL_SERVER_ERROR with a code specific to the method.
 */
package net.veldevio.iv.auditing.services.impl;

import java.util.List;

import net.veldevio.iv.auditing.database.services.AuditLogDBService;
import net.veldevio.iv.auditing.dto.AuditLog;
import net.veldevio.iv.auditing.dto.AuditLogFilter;
import net.veldevio.iv.auditing.dto.ServiceResponse;
import net.veldevio.iv.auditing.services.AuditService;
import net.veldevio.iv.auditing.utils.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class AuditServiceImpl implements AuditService {

    private Logger log = LoggerFactory.getLogger(AuditServiceImpl.class);


    @Autowired
    private AuditLogDBService auditLogDBService;

    @Override
    @Transactional
    public ServiceResponse addLog(AuditLog auditLog) {
        String methodName = ":: addLog -- ";
        log.info(methodName + "started...");
        boolean isSuccess = auditLogDBService.addLog(auditLog);
        log.info(methodName + "ended...");
        ServiceResponse serviceResponse;
        // A false result becomes INTERNAL_SERVER_ERROR with ADD_LOG_FAILURE (30001); neither
        // branch attaches data.
        if (isSuccess) {
            serviceResponse = new ServiceResponse(HttpStatus.OK, StatusCode.SUCCESS);
        } else {
            serviceResponse = new ServiceResponse(
                    HttpStatus.INTERNAL_SERVER_ERROR,
                    StatusCode.ADD_LOG_FAILURE);
        }
        return serviceResponse;
    }


    @Override
    public ServiceResponse<List<AuditLog>> getLog(AuditLogFilter auditLogFilter) {
        String methodName = ":: getLog -- ";
        log.info(methodName + "started...");
        List<AuditLog> reports = auditLogDBService.getReport(auditLogFilter);
        log.info(methodName + "ended...");
        ServiceResponse<List<AuditLog>> serviceResponse;
        // Only null counts as failure; an empty list means no logs matched and is returned as OK
        // with that empty list.
        if(reports != null) {
            serviceResponse = new ServiceResponse<>(HttpStatus.OK, StatusCode.SUCCESS);
            serviceResponse.setData(reports);
        } else {
            serviceResponse = new ServiceResponse<>(HttpStatus.INTERNAL_SERVER_ERROR, StatusCode.GET_LOG_FAILURE);
        }
        return serviceResponse;
    }
}
