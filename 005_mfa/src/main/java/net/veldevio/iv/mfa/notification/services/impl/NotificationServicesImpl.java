/*
 * Posts notifications as JSON to a configured Firebase endpoint, with a key-based Authorization
 * header, and maps the per-device results back onto the request's registration ids.
 * broadcastNotification builds a NotificationInfo from a title, body, payload and device tokens,
 * then hands it to sendNotification. sendNotification adds APNs and Android priority settings,
 * serializes the object with Jackson and posts it with a new RestTemplate. On each failure path
 * shown, the service logs and returns null instead of throwing.
 */
package net.veldevio.iv.mfa.notification.services.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.veldevio.iv.mfa.notification.dto.Data;
import net.veldevio.iv.mfa.notification.dto.Notification;
import net.veldevio.iv.mfa.notification.dto.NotificationInfo;
import net.veldevio.iv.mfa.notification.dto.SentNotification;
import net.veldevio.iv.mfa.notification.services.NotificationServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class NotificationServicesImpl implements NotificationServices {

	private Logger log = LoggerFactory.getLogger(NotificationServicesImpl.class);

	/**
	 * The endpoint URL and the server key come from the iv.thirdparty.service.firebase properties.
	 * The key is sent in the header as key=<value>.
	 */
	@Value("${iv.thirdparty.service.firebase}")
	private String firebaseUrl;

	@Value("${iv.thirdparty.service.firebase.key}")
	private String firebaseKey;

	@Override
	public SentNotification sendNotification(NotificationInfo notificationInfo) {

		if (notificationInfo == null) {
			log.warn("::sendNotification -- null not permitted notificationInfo");
			return null;
		}

		// Overwrites any apns and android settings on the caller's object, so the NotificationInfo
		// passed in is changed: the APNs header apns-priority is set to 10 and the Android
		// priority to high.
		Map<String, Object> apns = new HashMap<>();
		Map<String, Object> headers = new HashMap<>();
		headers.put("apns-priority", "10");
		apns.put("headers", headers);
		notificationInfo.setApns(apns);

		Map<String, Object> android = new HashMap<>();
		android.put("priority", "high");
		notificationInfo.setAndroid(android);

		ResponseEntity<SentNotification> respEntity = null;

		HttpHeaders headersOption = new HttpHeaders();
		headersOption.setContentType(MediaType.APPLICATION_JSON);
		headersOption.add("Authorization", "key=" + firebaseKey);

		HttpEntity<String> request = null;

		try {
			// If serialization fails, request stays null, and the check below turns that into a
			// null return.
			request = new HttpEntity<String>(new ObjectMapper().writeValueAsString(notificationInfo), headersOption);
		} catch (JsonProcessingException e) {
			log.error("::sendNotification -- invalid device or request: " + notificationInfo + " " + HttpStatus.INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		}

		if (request == null) {
			log.error("::sendNotification -- entity can not be null: " + HttpStatus.INTERNAL_SERVER_ERROR);
			return null;
		}

		RestTemplate restTemplate = new RestTemplate();

		try {
			// Any exception from the call or from the result mapping is caught below and yields
			// null. That includes the exception RestTemplate's default handler raises for a 4xx or
			// 5xx status, and a null body or results list.
			respEntity = restTemplate.exchange(firebaseUrl, HttpMethod.POST, request, SentNotification.class);

			// results come back in the same order as the registration ids that were sent
			if (respEntity.getBody().getResults().size() == notificationInfo.getRegistrationIds().size()) {

				// The loops only act where respPos equals pos, so result i gets registration id i
				// as its device id. Example: ids [a, b] with results [no error, error "X"] gives
				// r0 = a with success true and r1 = b with success false. If the counts differ,
				// results are returned without device ids or success flags.
				for (int respPos = 0; respPos < respEntity.getBody().getResults().size(); respPos++) {
					for (int pos = 0; pos < notificationInfo.getRegistrationIds().size(); pos++) {
						if (respPos == pos) {
							respEntity.getBody().getResults().get(respPos).setDeviceId(notificationInfo.getRegistrationIds().get(pos));
							if (respEntity.getBody().getResults().get(respPos).getError() == null) {
								respEntity.getBody().getResults().get(respPos).setSuccess(true);
							} else {
								respEntity.getBody().getResults().get(respPos).setSuccess(false);
							}
						}
					}
				}
			}

			log.info("::sendNotification -- notification sent: " + notificationInfo);

		} catch (Exception e) {
			log.error("::sendNotification -- error sending notification: " + notificationInfo);
			log.error("::sendNotification <<ERROR MSG>> " + e.getMessage());
			e.printStackTrace();
			return null;
		}

		// Returns the response body as it was changed in place above.
		return respEntity.getBody();
	}

	@Override
	public SentNotification broadcastNotification(String title, String body, Map<String, Object> payload,
			List<String> deviceTokenList) {

		// An empty token list is rejected in the same way as a null argument.
		if (title == null || body == null || payload == null || deviceTokenList == null || deviceTokenList.isEmpty()) {
			log.warn("::broadcastTransactionId -- null not permitted title, body, payload, deviceTokenList");
			return null;
		}

		NotificationInfo notificationInfo = new NotificationInfo();
		notificationInfo.setRegistrationIds(deviceTokenList);

		Notification notification = new Notification();
		notification.setTitle(title);
		notification.setBody(body);

		notificationInfo.setNotification(notification);

		// The same Notification instance sits both in the notification field and inside data, so
		// it appears twice in the serialized JSON.
		Data data = new Data();
		data.setPayload(payload);
		data.setNotification(notification);

		notificationInfo.setData(data);
		return sendNotification(notificationInfo);
	}

}
