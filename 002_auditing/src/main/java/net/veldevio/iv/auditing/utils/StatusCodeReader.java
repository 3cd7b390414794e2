package net.veldevio.iv.auditing.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;

/**
 * Static message lookup, usable only after StatusCodeComponent has supplied the Environment.
 */
public class StatusCodeReader {

    private static Logger log = LoggerFactory.getLogger(StatusCodeReader.class);

    private static Environment environment;

    /**
     * <p>setter method for environment<p/>
     *
     * @param environment
     */
    static void setEnvironment(Environment environment) {
        StatusCodeReader.environment = environment;
    }

    /**
     * <p>to read specific api status message based on the status code provided.<p/>
     *
     * @param code refers to api status code defined in properties file.
     * @return returns specific api status message.
     */
    public static String readStatusMessage(int code) {
        String methodName = ":: readStatusMessage -- ";
        log.info(methodName + "starting...");

        log.info(methodName + "reading message for code '{}'", code);
        // The int becomes the property key as is, e.g. code 30001 reads property "30001".
        String message = environment.getProperty(code + "");

        log.debug(methodName + "read message for code is '{}'", message);
        // A missing message and a blank one both yield null, so callers must handle null.
        if (message != null && !message.trim().equals("")) {
            log.debug(methodName + "ending...");
            return message;
        }
        log.info(methodName + "could not find message associated with code {}", code);
        return null;
    }
}
