/*
 * Numeric codes for service responses; 400, 401, 500 and 200 equal HTTP statuses, while the
 * five-digit codes are not HTTP statuses.
 */
package net.veldevio.iv.auditing.utils;

public class StatusCode {


    public static final int PAYLOAD_INVALID = 400;
    public static final int UNSUPPORTED_ATTRIBUTES = 10031;
    public static final int REQUEST_UNAUTHORIZED=401;
    public static final int SYSTEM_INTERNAL_ERROR=500;
    public static final int SUCCESS=200;
    public static final int ADD_LOG_FAILURE = 30001;
    public static final int GET_LOG_FAILURE =30002;
}
