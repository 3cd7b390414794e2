/*
 * Same shape as the auditing module's AuditLogInfoText (a user id, an operation and a criteria
 * map), except that the operation is limited to the two values of the nested enum.
 */
package net.veldevio.iv.mfa.dto;

import java.util.Map;

public class AuditLogInfoText {

    /**
     * Jackson writes and reads these by constant name, so renaming one changes the JSON.
     */
    public enum Operation {
        MFA,
        USER_DEVICE
    }

    private Long userId;
    private Operation operation;
    private Map<String, Object> criteria;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public Map<String, Object> getCriteria() {
        return criteria;
    }

    public void setCriteria(Map<String, Object> criteria) {
        this.criteria = criteria;
    }

    @Override
    public String toString() {
        return "AuditLogInfoText{" +
                "userId=" + userId +
                ", operation=" + operation +
                ", criteria=" + criteria +
                '}';
    }
}
