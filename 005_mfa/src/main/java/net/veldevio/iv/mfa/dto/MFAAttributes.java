/*
 * A user's MFA settings: whether MFA is active, and the list of backup codes.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * active is primitive, so it is always written, as false when unset; backupCodes is left out of
 * the JSON while null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAAttributes {

    private boolean active;
    private List<BackupCode> backupCodes;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<BackupCode> getBackupCodes() {
        return backupCodes;
    }

    public void setBackupCodes(List<BackupCode> backupCodes) {
        this.backupCodes = backupCodes;
    }

    @Override
    public String toString() {
        return "MFAAttributes{" +
                "active=" + active +
                ", backupCodes=" + backupCodes +
                '}';
    }
}
