package net.veldevio.iv.db.enums;

public enum DeviceType {
    MFA_PUSH;

    public static DeviceType getType(String operation){
        return DeviceType.valueOf(operation);
    }
}
