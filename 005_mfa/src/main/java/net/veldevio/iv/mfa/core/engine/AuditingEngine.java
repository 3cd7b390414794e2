/*
 * Forwards each audit record produced by AuditLogService.addLog to a separate audit log service
 * through the AuditLogClient Feign client. The advice runs only after addLog returns normally,
 * receives the returned AuditLog, and passes it on. The remote response is logged at debug level
 * and not otherwise used.
 */
package net.veldevio.iv.mfa.core.engine;

import net.veldevio.iv.mfa.dto.AuditLog;
import net.veldevio.iv.mfa.feign.AuditLogClient;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/***
 This is to access other micro service and update logs
 ***/
@Aspect
@Component
public class AuditingEngine {

    private Logger log = LoggerFactory.getLogger(AuditingEngine.class);

    @Autowired
    private AuditLogClient auditLogClient;

    /**
     * The pointcut matches only addLog overloads with exactly six parameters of any type. If
     * addLog throws, this advice is skipped; a null result is logged but not sent.
     */
    @Async
    @AfterReturning(value = "execution(* net.veldevio.iv.mfa.services.AuditLogService.addLog(*,*,*,*,*,*))",
            returning = "auditLog")
    public void syncUpAuditLog(JoinPoint joinPoint, AuditLog auditLog) {
        String methodName = ":: syncUpAuditLog -- ";
        log.debug(methodName + "started...");
        log.debug(methodName + "{} returned with value {}", joinPoint, auditLog);
        if (auditLog != null) {
            ResponseEntity response = auditLogClient.log(auditLog);
            log.debug(methodName + "response received from audit log service: {}", response);
        }
        log.debug(methodName + "ended...");
    }

}
