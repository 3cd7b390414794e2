/*
 * Checks a controller method's required string values and builds the 400 reply when one of them
 * fails.
 */
package net.veldevio.iv.mfa.utils;

import java.util.Map;

import net.veldevio.iv.mfa.dto.ServiceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class ControllerUtils {

	private static Logger log = LoggerFactory.getLogger(ControllerUtils.class);

	/**
	 * @return a 400 answer naming the first required field that is missing or blank, null when all are present
	 */
	public static ResponseEntity<?> validateParameters(String methodName, Map<String, String> requiredFields) {
		// Stops at the first bad entry in the map's own iteration order, so with a LinkedHashMap
		// the earliest inserted missing field is the one reported.
		for (Map.Entry<String, String> field : requiredFields.entrySet()) {
			// Trimming makes a value of only spaces count as missing.
			if (field.getValue() == null || field.getValue().trim().isEmpty()) {
				log.error(methodName + "null not permitted for {}", field.getKey());
				ServiceResponse<?> serviceResponse = new ServiceResponse<>(HttpStatus.BAD_REQUEST, StatusCode.PAYLOAD_INVALID);
				return new ResponseEntity<>(serviceResponse, serviceResponse.getHttpStatus());
			}
		}
		return null;
	}
}
