/*
 * String constants in the form $$Name$$, used as placeholder tokens for email text: first and last
 * name, sender, email address, username, one-time password, domain name and current date.
 */
package net.veldevio.iv.mfa.notification;

public class EmailPlaceholders {

    public static final String FIRST_NAME = "$$FirstName$$";
    public static final String LAST_NAME = "$$LastName$$";
    public static final String SENDER = "$$SENDER$$";
    public static final String EMAIL = "$$Email$$";
    public static final String USERNAME = "$$UserName$$";
    public static final String OTP = "$$OTP$$";
    public static final String DOMAIN_NAME = "$$DomainName$$";
    public static final String CUR_DATE = "$$CurrentDate$$";
}
