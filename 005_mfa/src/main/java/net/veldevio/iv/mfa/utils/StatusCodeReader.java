/*
 * Looks up message text for a status code, using the Environment that StatusCodeComponent sets.
 */
package net.veldevio.iv.mfa.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/***
 * This utility class reads status messages from the Spring environment
 * (api_messages.properties)
 * 
 *
 */
public class StatusCodeReader {

	private static Logger log = LoggerFactory.getLogger(StatusCodeReader.class);

	/**
	 * Stays null until StatusCodeComponent.init runs, so a lookup made before then throws a
	 * NullPointerException.
	 */
	private static Environment environment;

	static void setEnvironment(Environment environment) {
		StatusCodeReader.environment = environment;
	}

	public static String readStatusMessage(int code) {
		String methodName = ":: readStatusMessage -- ";
		log.info(methodName + "starting...");
		log.info(methodName + "reading message for code '{}'", code);

		// The key is the code's decimal text, so 20041 looks up the property "20041".
		String message = environment.getProperty(code + "");

		log.debug(methodName + "read message for code is '{}'", message);

		// A missing message and a blank or whitespace-only one both return null.
		if (message == null || message.trim().equals("")) {
			log.info(methodName + "could not find message associated with code {}", code);
			return null;
		}

		log.debug(methodName + "ending...");
		return message;
	}
}
