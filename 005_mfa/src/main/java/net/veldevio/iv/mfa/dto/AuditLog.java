/*
 * Describes one audited action: who acted (id, name, email), what they did, a detail object of any
 * type, when it happened, and whether it succeeded. It has only accessors and toString.
 */
package net.veldevio.iv.mfa.dto;

import java.sql.Timestamp;

public class AuditLog<T> {

    /**
     * The user id is a String here, while AuditLogInfoText keeps it as a Long.
     */
    private String userID;
    private String userName;
    private String userEmail;
    private String userAction;
    /**
     * The type parameter lets a caller attach any detail object, such as AuditLogInfoText;
     * toString prints it through that object's own toString.
     */
    private T infoText;
    private Timestamp txnDate;
    /**
     * A primitive, so it reads false until set, and an unset status looks the same as a failure.
     */
    private boolean txnStatus;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getUserAction() {
        return userAction;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    public T getInfoText() {
        return infoText;
    }

    public void setInfoText(T infoText) {
        this.infoText = infoText;
    }

    public Timestamp getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(Timestamp txnDate) {
        this.txnDate = txnDate;
    }

    public boolean isTxnStatus() {
        return txnStatus;
    }

    public void setTxnStatus(boolean txnStatus) {
        this.txnStatus = txnStatus;
    }

    @Override
    public String toString() {
        return "AuditLog{" +
                "userID='" + userID + '\'' +
                ", userName='" + userName + '\'' +
                ", userEmail='" + userEmail + '\'' +
                ", userAction='" + userAction + '\'' +
                ", infoText=" + infoText +
                ", txnDate=" + txnDate +
                ", txnStatus=" + txnStatus +
                '}';
    }
}
