/*
 * Holds the per-method settings of an MFA enrollment: the MFA type, secret, renderer and code,
 * plus TOTP timing values and an HOTP counter. Every field is a reference type, so unset values
 * stay null and are left out of the JSON. This lets the fields that belong to the other OTP kind
 * simply stay empty.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import net.veldevio.iv.mfa.enums.MFAType;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFAConfReqAttributes {

    private MFAType mfaType;
    private String secret;
    private String renderer;
    private String code;

    // TOTP specific attributes
    private Long lastLoginTimeInSeconds;
    /**
     * Both TOTP values are whole seconds held as Long, so null means not yet recorded rather than
     * zero.
     */
    private Long lastClockDriftInSeconds;
    // HOTP specific attributes
    private Long movingCounter;

    public MFAType getMfaType() {
        return mfaType;
    }

    public void setMfaType(MFAType mfaType) {
        this.mfaType = mfaType;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getRenderer() {
        return renderer;
    }

    public void setRenderer(String renderer) {
        this.renderer = renderer;
    }

    public Long getLastLoginTimeInSeconds() {
        return lastLoginTimeInSeconds;
    }

    public void setLastLoginTimeInSeconds(Long lastLoginTimeInSeconds) {
        this.lastLoginTimeInSeconds = lastLoginTimeInSeconds;
    }

    public Long getLastClockDriftInSeconds() {
        return lastClockDriftInSeconds;
    }

    public void setLastClockDriftInSeconds(Long lastClockDriftInSeconds) {
        this.lastClockDriftInSeconds = lastClockDriftInSeconds;
    }

    public Long getMovingCounter() {
        return movingCounter;
    }

    public void setMovingCounter(Long movingCounter) {
        this.movingCounter = movingCounter;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
