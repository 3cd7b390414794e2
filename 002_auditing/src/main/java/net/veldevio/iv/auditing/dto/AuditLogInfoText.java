/*
 * Carries the detail of one audit entry: the numeric user id, the operation as free text and a map
 * of criteria, with accessors and a toString and nothing more.
 */
package net.veldevio.iv.auditing.dto;

import java.util.Map;

public class AuditLogInfoText {

    private Long userId;
    private String operation;
    /**
     * Values are typed Object, so any kind of value can be stored; toString prints the map through
     * the map's own toString.
     */
    private Map<String, Object> criteria;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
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
                ", operation='" + operation + '\'' +
                ", criteria=" + criteria +
                '}';
    }
}
