package net.veldevio.iv.auditing.services;

import java.util.List;

import net.veldevio.iv.auditing.dto.AuditLog;
import net.veldevio.iv.auditing.dto.AuditLogFilter;
import net.veldevio.iv.auditing.dto.ServiceResponse;

/**
 * Contract for storing and querying audit logs; each result is wrapped in a ServiceResponse
 * carrying an HTTP status and a status code.
 */
public interface AuditService {
  /**
   * add audit log into database
   *
   * @param auditLog log entry to store
   */
  ServiceResponse addLog(AuditLog auditLog);


  /**
   * retrieve log based on the filter parameters provided
   *
   * @param filter
   * @return response holding the matching logs
   */
  ServiceResponse<List<AuditLog>> getLog(AuditLogFilter filter);
}
