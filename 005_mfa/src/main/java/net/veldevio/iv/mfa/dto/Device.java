/*
 * Carries a device between layers and over JSON: the owner, type, typed attributes, a primary
 * flag, extra string parameters, status, description and timestamps. It mirrors the Device entity,
 * except that its attributes are a DeviceAttributes object rather than a free map. It also adds
 * additionalParams, which has no entity column.
 */
package net.veldevio.iv.mfa.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashMap;

import net.veldevio.iv.mfa.enums.DeviceType;

/**
 * Null fields are left out of the JSON. primary is a primitive, so it is always written, as false
 * when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device {

    private Long deviceId;
    private String globalId;
    /**
     * The owner, as this package's User type rather than the entity.
     */
    private User user;
    private DeviceType deviceType;
    /**
     * Holds the single deviceToken field, where the entity keeps an open map of attributes.
     */
    private DeviceAttributes deviceAttributes;
    private boolean primary;
    /**
     * Declared as HashMap, so a caller must pass a HashMap, not any Map.
     */
    private HashMap<String, String> additionalParams;
    private Date createdOn;
    private Date updatedOn;
    private String description;
    /**
     * Free text, as in the entity.
     */
    private String status;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceAttributes getDeviceAttributes() {
        return deviceAttributes;
    }

    public void setDeviceAttributes(DeviceAttributes deviceAttributes) {
        this.deviceAttributes = deviceAttributes;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public HashMap<String, String> getAdditionalParams() {
        return additionalParams;
    }

    public void setAdditionalParams(HashMap<String, String> additionalParams) {
        this.additionalParams = additionalParams;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints every field, including the embedded user through its own toString.
        return "Device{" +
                "deviceId=" + deviceId +
                ", globalId='" + globalId + '\'' +
                ", user=" + user +
                ", deviceType=" + deviceType +
                ", deviceAttributes=" + deviceAttributes +
                ", primary=" + primary +
                ", additionalParams=" + additionalParams +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                ", description='" + description + '\'' +
                ", status='" + status + '\'' +
                '}';
    }
}
