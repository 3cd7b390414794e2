/*
 * Maps one row of the device table: a device owned by exactly one user, with its type, a JSON map
 * of attributes, a free-text status, a description, a primary flag, and creation and update times.
 * Nothing here sets ids or timestamps; the database assigns the id and callers fill in the rest.
 * toString embeds the owning User's toString.
 */
package net.veldevio.iv.db.entity;

import java.util.Date;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import net.veldevio.iv.db.enums.DeviceType;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "device")
public class Device {

    /**
     * The identity column supplies the key on insert, so deviceId stays null until the row is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "device_id")
    private Long deviceId;

    @Column(name = "global_id")
    private String globalId;

    /**
     * Every device must name a user, because the join column is NOT NULL. ManyToOne loads eagerly
     * by default, so reading a device also reads its user.
     */
    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Stored by constant name, so renaming a DeviceType constant leaves old rows unreadable, while
     * reordering the constants does not matter.
     */
    @Column(name = "device_type")
    @Enumerated(EnumType.STRING)
    private DeviceType deviceType;

    /**
     * Written into a json column through the Hibernate type registered as "json"; the keys are
     * free-form and nothing here checks them.
     */
    @Type(type = "json")
    @Column(name = "device_attributes", columnDefinition = "json")
    private Map<String, Object> deviceAttributes;

    /**
     * A plain string, with no set of allowed values here.
     */
    @Column(name = "status")
    private String status;

    @Column(name = "description")
    private String description;

    /**
     * A primitive field, so a NULL in is_primary cannot be loaded into it.
     */
    @Column(name = "is_primary")
    private boolean primary;

    /**
     * updatable = false keeps the first value, so updates leave created_on as it was inserted.
     */
    @Column(name = "created_on", updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;

    /**
     * Unlike createdOn, this column is rewritten on every update with whatever value the caller
     * last set.
     */
    @Column(name = "updated_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedOn;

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

    public Map<String, Object> getDeviceAttributes() {
        return deviceAttributes;
    }

    public void setDeviceAttributes(Map<String, Object> deviceAttributes) {
        this.deviceAttributes = deviceAttributes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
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

    @Override
    public String toString() {
        return "Device{" +
                "deviceId=" + deviceId +
                ", globalId='" + globalId + '\'' +
                ", user=" + user +
                ", deviceType=" + deviceType +
                ", deviceAttributes=" + deviceAttributes +
                ", status='" + status + '\'' +
                ", description='" + description + '\'' +
                ", primary=" + primary +
                ", createdOn=" + createdOn +
                ", updatedOn=" + updatedOn +
                '}';
    }
}
