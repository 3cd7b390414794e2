/*
 * Describes one push send request as a Jackson bean, filled through its setters before
 * serialization: the target registration ids, the visible notification, a data part and
 * per-platform option maps.
 */
package net.veldevio.iv.mfa.notification.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class NotificationInfo {

	/**
	 * Writes and reads the list under the wire key registration_ids, which is the key the push
	 * stub reads its targets from.
	 */
	@JsonProperty("registration_ids")
	private List<String> registrationIds;
	private Notification notification;
	private Data data;
	/**
	 * Free-form option maps that Jackson writes as nested JSON objects.
	 */
	private Map<String, Object> android;
	private Map<String, Object> apns;

    public List<String> getRegistrationIds() {
        return registrationIds;
    }

    public void setRegistrationIds(List<String> registrationIds) {
        this.registrationIds = registrationIds;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Map<String, Object> getAndroid() {
        return android;
    }

    public void setAndroid(Map<String, Object> android) {
        this.android = android;
    }

    public Map<String, Object> getApns() {
        return apns;
    }

    public void setApns(Map<String, Object> apns) {
        this.apns = apns;
    }
}
