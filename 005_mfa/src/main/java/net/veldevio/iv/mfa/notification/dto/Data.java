/*
 * Pairs a Notification with a payload of any type. NotificationServicesImpl fills both and sets
 * the result as the data part of a NotificationInfo.
 */
package net.veldevio.iv.mfa.notification.dto;

public class Data {
	
	private Notification notification;
	private Object payload;
	
	public Notification getNotification() {
		return notification;
	}
	public void setNotification(Notification notification) {
		this.notification = notification;
	}
	public Object getPayload() {
		return payload;
	}
	public void setPayload(Object payload) {
		this.payload = payload;
	}
}
