/*
 * Names the email templates. It has one entry, for MFA OTP verification.
 */
package net.veldevio.iv.mfa.notification.enums;

public enum EmailTemplateName {
    MFA_OTP_VERIFICATION
}
