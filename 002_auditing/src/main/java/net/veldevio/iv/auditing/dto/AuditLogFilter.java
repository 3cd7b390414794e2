/*
 * Holds the criteria for picking audit log entries: lists of user ids, emails and actions, plus a
 * start and an end date. It has no logic of its own. Every field starts null and stays null until
 * its setter runs, and toString prints all five.
 */
package net.veldevio.iv.auditing.dto;

import java.util.List;

public class AuditLogFilter {

    /**
     * User ids are strings here, while AuditLogInfoText keeps its user id as a Long.
     */
    private List<String> userIds;
    private List<String> userEmails;
    private List<String> userActions;
    /**
     * Both dates are kept as raw strings; nothing here parses them or checks their format or
     * order.
     */
    private String startDate;
    private String endDate;

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getUserEmails() {
        return userEmails;
    }

    public void setUserEmails(List<String> userEmails) {
        this.userEmails = userEmails;
    }

    public List<String> getUserActions() {
        return userActions;
    }

    public void setUserActions(List<String> userActions) {
        this.userActions = userActions;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() {
        return "AuditLogFilter{" +
                "userIds=" + userIds +
                ", userEmails=" + userEmails +
                ", userActions=" + userActions +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                '}';
    }
}
