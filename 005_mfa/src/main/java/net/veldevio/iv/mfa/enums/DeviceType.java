/*
 * Holds the one device kind, MFA_PUSH; getType accepts only that exact name.
 */
package net.veldevio.iv.mfa.enums;

public enum  DeviceType {

    MFA_PUSH;

    public static DeviceType getType(String type) {
        return valueOf(type);
    }

}
