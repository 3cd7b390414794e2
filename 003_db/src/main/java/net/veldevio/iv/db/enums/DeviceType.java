/*
 * Device kinds; getType parses an exact constant name and throws on unknown names.
 */
package net.veldevio.iv.db.enums;

public enum DeviceType {
    MFA_PUSH;

    public static DeviceType getType(String type){
        return DeviceType.valueOf(type);
    }
}
