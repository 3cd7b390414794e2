/*
 * Updates a user's global two-factor setting in a remote directory by sending a PUT with a JSON
 * body to a per-user URL. The URL is the configured base URL joined with the configured user path.
 * The request is authenticated with Basic auth using a configured service-account value. Errors
 * inside the request are logged and turned into a null return.
 */
package net.veldevio.iv.mfa.connector.ping;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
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
public class PingService {

    private Logger log = LoggerFactory.getLogger(PingService.class);

    @Value("${io.service.ping.baseurl}")
    private String pingDirURL;

    /**
     * Appended directly to the base URL; the path is expected to contain a {username} placeholder,
     * which each call replaces.
     */
    @Value("${io.service.ping.path.user}")
    private String userPath;

    /**
     * Placed as-is after "Basic ", so the property must already hold the complete value that
     * follows the Basic scheme.
     */
    @Value("${io.service.ping.serviceaccount.basic.header}")
    private String serviceAccountHeader;

    public Map<?, ?> changeMFAStatus(String userName, String mfaType, String authToken) {

	String methodName = ":: changeMFAStatus -- ";
	log.info(methodName + "starting...");


	Map<String, Object> packagedJson = new HashMap<>();
	// The body becomes {"global2FAEnabled": [mfaType]}: the single type is wrapped in a
	// one-element array.
	packagedJson.put("global2FAEnabled", new String[]{mfaType});

	String url = pingDirURL + userPath;
	// This is logged before the username is filled in, so the log shows the template and not the
	// per-user URL.
	log.debug(methodName + "url: {}", url);
	// A null userName throws NullPointerException here, outside the try, so that exception reaches
	// the caller.
	url = url.replace("{username}", userName);

	ResponseEntity<Map> responseEntity = null;
	try {
	    HttpHeaders requestHeaders = new HttpHeaders();
	    requestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
	    requestHeaders.add("Content-Type", MediaType.APPLICATION_JSON_VALUE);

	    requestHeaders.add("Authorization", "Basic "+serviceAccountHeader);

	    // only header names are logged, the service account credentials stay out of the log
	    log.debug(methodName + "requestHeaders: {}", requestHeaders.keySet());
	    log.debug(methodName + "requestBody: {}", new ObjectMapper().writeValueAsString(packagedJson));

	    HttpEntity<String> entity = new HttpEntity<String>(
		    new ObjectMapper().writeValueAsString(packagedJson),requestHeaders);

	    RestTemplate restTemplate = new RestTemplate();
	    // By default RestTemplate throws on non-2xx replies, so those end in the catch and the
	    // method returns null.
	    responseEntity = restTemplate.exchange(url, HttpMethod.PUT, entity, Map.class);

	    log.debug(methodName + "responseEntity: {}", responseEntity);

	    log.info(methodName + "executed successfully.");
	} catch (Exception e) {
	    log.error(methodName + "failed wit error: {}", e.getLocalizedMessage());
	    e.printStackTrace();
	}
	log.info(methodName + "ending");

	if (responseEntity != null)
	    return responseEntity.getBody();
	else
	    return null;
	    
    }
    
}
