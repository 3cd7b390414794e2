/*
 * Holds a date-time pattern string shared across the module.
 */
package net.veldevio.iv.mfa.utils;

public class Constants {

	public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss a";

}
