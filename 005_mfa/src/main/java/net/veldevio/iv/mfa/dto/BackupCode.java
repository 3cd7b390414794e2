/*
 * One backup code, with a used flag and the dates it was created and used; the class holds data
 * only.
 */
package net.veldevio.iv.mfa.dto;

import java.util.Date;

public class BackupCode {

    private String code;
    /**
     * False until set, so a new code counts as unused.
     */
    private boolean used;
    private Date createdDate;
    /**
     * Null until set. Nothing here ties it to used, so callers must set both.
     */
    private Date usedDate;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUsedDate() {
        return usedDate;
    }

    public void setUsedDate(Date usedDate) {
        this.usedDate = usedDate;
    }

    @Override
    public String toString() {
        return "BackupCode{" +
                "code='" + code + '\'' +
                ", used=" + used +
                ", createdDate=" + createdDate +
                ", usedDate=" + usedDate +
                '}';
    }
}
