/*
 * Builds audit records in memory. getAuditLogInfoText wraps an operation and a criteria map into
 * an AuditLogInfoText. addLog stamps that info text with the user id and places it into a new
 * AuditLog, together with the action, status, current time, and the username and email when given.
 * Neither method stores anything; the built object goes back to the caller.
 */
package net.veldevio.iv.mfa.services;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import net.veldevio.iv.mfa.dto.AuditLog;
import net.veldevio.iv.mfa.dto.AuditLogInfoText;
import net.veldevio.iv.mfa.enums.UserAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuditLogService {
    private Logger log = LoggerFactory.getLogger(getClass());


    public AuditLog addLog(Long uid, String username, String email, UserAction userAction, AuditLogInfoText infoText, boolean txnStatus) {
        String methodName=":: addLog -- ";
        log.info(methodName+ "started...");
        // Any exception is caught and yields null instead of a partly filled log. Examples are a
        // null userAction, or a null infoText when uid is given.
        try{
            AuditLog<AuditLogInfoText> auditLog = new AuditLog<>();
            if (uid != null) {
                // The uid goes to the log as a string (42 becomes "42") and to the info text as a
                // number.
                auditLog.setUserID(uid + "");
                infoText.setUserId(uid);
            }

            auditLog.setUserAction(userAction.toString());
            auditLog.setInfoText(infoText);
            auditLog.setTxnStatus(txnStatus);
            auditLog.setTxnDate(new Timestamp(Calendar.getInstance().getTimeInMillis()));
            if (email != null) {
                auditLog.setUserEmail(email);
            }

            if (username != null) {
                auditLog.setUserName(username);
            }
            log.debug(methodName+"auditLog object created successfully. auditLog: {}",auditLog);
            log.info(methodName+ "ended...");
            return auditLog;
        }catch (Exception e){
            log.error("error encountered while creating auditLog object. error: ",e);
            return null;
        }
    }


    public AuditLogInfoText getAuditLogInfoText(AuditLogInfoText.Operation operation, Map<String, Object> criteria) {
        String methodName = ":: getAuditLogInfoText -- ";
        log.info(methodName + "started...");
        AuditLogInfoText auditLogInfoText = new AuditLogInfoText();
        auditLogInfoText.setOperation(operation);
        auditLogInfoText.setCriteria(criteria);
        log.info(methodName + "ended...");
        return auditLogInfoText;
    }
}
