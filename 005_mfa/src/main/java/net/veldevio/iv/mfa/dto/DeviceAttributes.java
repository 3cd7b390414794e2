/*
 * Typed form of a device's attributes, holding only a device token, which toString prints as is.
 */
package net.veldevio.iv.mfa.dto;

public class DeviceAttributes {

    private String deviceToken;

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    @Override
    public String toString() {
        return "DeviceAttributes{" +
                "deviceToken='" + deviceToken + '\'' +
                '}';
    }
}
