/*
 * Contract for sending notifications. One method sends a prepared NotificationInfo. The other
 * builds one from a title, body, payload and device token list. Both return a SentNotification.
 */
package net.veldevio.iv.mfa.notification.services;

import java.util.List;
import java.util.Map;

import net.veldevio.iv.mfa.notification.dto.NotificationInfo;
import net.veldevio.iv.mfa.notification.dto.SentNotification;

public interface NotificationServices {

    SentNotification sendNotification(NotificationInfo notificationInfo);

    SentNotification broadcastNotification(String title, String body, Map<String, Object> payload, List<String> deviceTokenList);
}
