/*
 * Sends an email template request to a remote service by POSTing the caller's payload as JSON and
 * returning the decoded JSON reply as a map. The base URL comes from the iv.url property, and the
 * template name is substituted into a fixed path. Errors inside the request are logged and turned
 * into a null return instead of being thrown.
 */
package net.veldevio.iv.mfa.connector.ping;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class EmailService {

	private Logger log = LoggerFactory.getLogger(EmailService.class);

	@Value("${iv.url}")
	private String emailServiceURL;
	
	/**
	 * The {templateName} placeholder is filled by plain string replacement, so the name goes into
	 * the path as-is, with no URL encoding.
	 */
	private final String emailAPIPath = "/api/v1/email-template/send/{templateName}";

	public Map<?, ?> sendEmail(String templateName, Map<String, Object> payload) {

		String methodName = ":: sendEmail -- ";
		log.info(methodName + "starting...");

		String url = emailServiceURL + emailAPIPath;
		// A null templateName makes String.replace throw NullPointerException here, outside the
		// try, so that exception reaches the caller.
		url = url.replace("{templateName}", templateName);
		log.debug(methodName + "url: {}", url);

		ResponseEntity<Map> responseEntity = null;
		try {
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
			requestHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);
			log.debug(methodName + "requestHeaders: {}", requestHeaders);
			// Debug arguments are evaluated even when debug logging is off, so a payload Jackson
			// cannot serialise fails here and is handled by the catch.
			log.debug(methodName + "requestBody: {}", new ObjectMapper().writeValueAsString(payload));

			HttpEntity<String> entity = new HttpEntity<String>(
					new ObjectMapper().writeValueAsString(payload),requestHeaders);

			RestTemplate restTemplate = new RestTemplate();
			// By default RestTemplate throws on 4xx and 5xx replies, so those statuses end in the
			// catch and give a null result.
			responseEntity = restTemplate.exchange(url, HttpMethod.POST, entity, Map.class);

			log.debug(methodName + "responseEntity: {}", responseEntity);

			log.info(methodName + "executed successfully.");
		} catch (Exception e) {
			log.error(methodName + "failed wit error: {}", e.getLocalizedMessage());
			e.printStackTrace();
		}
		log.info(methodName + "ending");

		// Null means the request failed, but a successful reply with an empty body also returns
		// null.
		if (responseEntity != null)
			return responseEntity.getBody();
		else
			return null;
	}
}
