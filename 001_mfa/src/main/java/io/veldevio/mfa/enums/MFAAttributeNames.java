/*
 * Holds the configurable MFA settings as string triples: index 0 is the attribute name, 1 is a
 * readable description and 2 is the default value. Every element is text, including numeric and
 * boolean defaults. Other code reads the public static arrays directly, and Info() walks all of
 * them to build a readable report. Info reads the elements at call time, so it shows any element a
 * caller has reassigned. No validation or parsing happens here, so consumers must convert the
 * defaults themselves.
 */
package io.veldevio.mfa.enums;

/**
 * Configurable MFA attributes, each given as {attribute name, description, default value}.
 */
public class MFAAttributeNames {

    // TOTP
    public static String[] TOTP_HMAC_ALG = {"totp_HmacSHA512", "Hashing algorithm to create HMAC", "HmacSHA1"};

    // global
    public static String[] SHARED_SECRET = {
            "sharedSecret",
            "The secret phrase used during HOTP/TOTP generation. It is better to use a different secret per user, " +
                    "but this provided when the client cannot maintain a secret per user",
            "YOUR_SHARED_SECRET"
    };
    /**
     * The default counter is stored as the text "0", so callers must parse it before using it as a
     * numeric counter.
     */
    public static String[] SHARED_HOTP_MOVING_COUNTER = {
            "sharedMovingCounter",
            "The counter used during HOTP generation. It is better to use a different counter per user, " +
                    "but this provided when the client cannot maintain a counter per user",
            "0"
    };
    /**
     * The default length "6" equals the MIN_ONE_TIME_PWD_LEN default below, so an unchanged
     * configuration sits exactly at the minimum; per ADD_CHECKSUM_DIGIT, turning the checksum on
     * would make a 6-digit password 7 characters long.
     */
    public static String[] ONE_TIME_PWD_LEN = {
            "oneTimePwdLength",
            "The length of the generated OTP in digits. Must be 6 digits o" +
                    "r longer according to the RFC.",
            "6"
    };
    /**
     * This is the one array declared final, so the field cannot point to another array, but like
     * the others its three elements can still be overwritten.
     */
    public static final String [] MIN_ONE_TIME_PWD_LEN = {
            "minOneTimePwdLength",
            "The minimum length of the generated OTP in digits. Must be 6" +
                    " digits or longer according to the RFC.",
            "6"
    };
    /**
     * The length is counted in hex characters of 4 bits each, so the default 32 means a key of at
     * least 16 bytes, or 128 bits.
     */
    public static String[] MIN_SECRET_KEY_LEN = {
            "minSecretKeyLength",
            "Minimum Secret Key Length: Number of hexadecimal characters allowed for the" +
                    " Secret Key.",
            "32"
    };
    /**
     * The default text "HOTP" is spelled the same as the MFAType constant HOTP, and the
     * description names HOTP and TOTP as the choices.
     */
    public static String[] ALG_TO_USE = {
            "algorithmToUse",
            "Algorithm to Use (HOTP, TOTP): Choose the algorithm your device uses to generate " +
                    "the OTP.HOTP uses a counter value that is incremented every time a new OTP is generated. " +
                    "TOTP generates a new OTP every few seconds as specified by the time step interval.",
            "HOTP"
    };

    //hotp
    public static String[] HOTP_WIN_SIZE = {
            "hotpWindowSize",
            "HOTP Window Size: The size of the window to resynchronize with the client. This " +
                    "sets the window that the OTP device and the server counter can be out of sync. " +
                    "For example, if the window size is 100 and the servers last successful login was " +
                    "at counter value 2, then the server will accept a OTP from the OTP device " +
                    " that is from device counter 3 to 102.",
            "100"
    };
    /**
     * The boolean default is the capitalised text "False"; Boolean.parseBoolean ignores case and
     * reads it as false, while an exact comparison with "false" would not match.
     */
    public static String[] ADD_CHECKSUM_DIGIT = {
            "addChecksumDigit",
            "This adds a checksum digit to the OTP. This adds a digit to the end of the OTP " +
                    "generated to be used as a checksum to verify the OTP was generated correctly. " +
                    "This is in addition to the actual password length. You should only set this if " +
                    "your device supports it.",
            "False"
    };
    /**
     * This follows the same "False" text convention as ADD_CHECKSUM_DIGIT.
     */
    public static String[] ENABLE_SAME_WINDOW_CHECK = {
            "enableSameWindowCheck",
            "Check if we are in the time window to prevent 2logins within the window using the same OTP",
            "False"
    };
    /**
     * The default offset is the text "16", which, like the other numeric settings, must be parsed
     * by whatever code consumes it.
     */
    public static String[] TRUNC_OFF_SET = {
            "truncOffset",
            "Truncation Offset: This adds an offset to the generation of the OTP." +
                    "This is an option used by the HOTP algorithm that not all devices support. " +
                    "This should be left default unless you know your device uses a offset.",
            "16"
    };

    //totp
    public static String[] TOTP_TIME_STEP_INTERVAL = {
            "totpTimeStepInterval",
            "TOTP Time Step Interval: The TOTP time step in seconds that the OTP " +
                    "device uses to generate the OTP.This is the time interval that one " +
                    "OTP is valid for. For example, if the time step is 30 seconds, then a new " +
                    "OTP will be generated every 30 seconds. This makes a single OTP valid for only 30 seconds.",
            "30"
    };

    /**
     * With the defaults, 2 steps on either side plus the current step gives 5 time steps checked,
     * and at 30 seconds per step that yields the 2*30+29 = 89 seconds of drift the description
     * gives.
     */
    public static String[] TOTP_STEPS_IN_WINDOW = {
            "totpTimeStepsInWindow",
            "TOTP Time Steps: The number of time steps to check before and after receiving a OTP. " +
                    "This is the number of time step intervals to check the received OTP against " +
                    "both forward in time and back in time. For example, with 2 time steps and a " +
                    "time step interval of 30 seconds the server will allow a clock drift between " +
                    "client and server of 89 seconds. (2-30 second steps and 29 seconds for the interval " +
                    "that the OTP arrived in)",
            "2"
    };

    /**
     * The default 3 is above the default TOTP_STEPS_IN_WINDOW value of 2, which meets the rule in
     * its own description; raising that window to 3 or more would mean raising this too.
     */
    public static String[] MAX_ALLOWED_CLOCK_DRIFT = {
            "maxAllowedClockDrift",
            "Maximum Allowed Clock Drift: Number of time steps a client is allowed to get out of sync " +
                    "with the server before manual resynchronisation is required. " +
                    "This should be greater than the TOTP Time Steps value. As this " +
                    "checks the time drift over multiple requests it needs to be greater " +
                    "than the value specified in TOTP Time Steps.",
            "3"
    };

    /**
     * Builds the report by concatenation: each of the 14 arrays gets its constant label, then its
     * name, description and default lines, then a "---" separator, all framed by header and footer
     * rules. The order here is set by hand and differs from declaration order, and a new array
     * appears only if it is also added to this expression.
     */
    public static String Info() {
        String info = "=======  MFAAttributeNames Enumeration ============\n" +
                "SHARED_SECRET\n" +
                "Attribute Name: " + SHARED_SECRET[0] + "\n" +
                "Attribute Description: " + SHARED_SECRET[1] + "\n" +
                "Attribute Default Value: " + SHARED_SECRET[2] + "\n" +
                "---\n" +
                "SHARED_HOTP_MOVING_COUNTER\n" +
                "Attribute Name: " + SHARED_HOTP_MOVING_COUNTER[0] + "\n" +
                "Attribute Description: " + SHARED_HOTP_MOVING_COUNTER[1] + "\n" +
                "Attribute Default Value: " + SHARED_HOTP_MOVING_COUNTER[2] + "\n" +
                "---\n" +
                "ONE_TIME_PWD_LEN\n" +
                "Attribute Name: " + ONE_TIME_PWD_LEN[0] + "\n" +
                "Attribute Description: " + ONE_TIME_PWD_LEN[1] + "\n" +
                "Attribute Default Value: " + ONE_TIME_PWD_LEN[2] + "\n" +
                "---\n" +
                "MIN_ONE_TIME_PWD_LEN\n" +
                "Attribute Name: " + MIN_ONE_TIME_PWD_LEN[0] + "\n" +
                "Attribute Description: " + MIN_ONE_TIME_PWD_LEN[1] + "\n" +
                "Attribute Default Value: " + MIN_ONE_TIME_PWD_LEN[2] + "\n" +
                "---\n" +
                "MIN_SECRET_KEY_LEN\n" +
                "Attribute Name: " + MIN_SECRET_KEY_LEN[0] + "\n" +
                "Attribute Description: " + MIN_SECRET_KEY_LEN[1] + "\n" +
                "Attribute Default Value: " + MIN_SECRET_KEY_LEN[2] + "\n" +
                "---\n" +
                "ALG_TO_USE\n" +
                "Attribute Name: " + ALG_TO_USE[0] + "\n" +
                "Attribute Description: " + ALG_TO_USE[1] + "\n" +
                "Attribute Default Value: " + ALG_TO_USE[2] + "\n" +
                "---\n" +
                "HOTP_WIN_SIZE\n" +
                "Attribute Name: " + HOTP_WIN_SIZE[0] + "\n" +
                "Attribute Description: " + HOTP_WIN_SIZE[1] + "\n" +
                "Attribute Default Value: " + HOTP_WIN_SIZE[2] + "\n" +
                "---\n" +
                "ADD_CHECKSUM_DIGIT\n" +
                "Attribute Name: " + ADD_CHECKSUM_DIGIT[0] + "\n" +
                "Attribute Description: " + ADD_CHECKSUM_DIGIT[1] + "\n" +
                "Attribute Default Value: " + ADD_CHECKSUM_DIGIT[2] + "\n" +
                "---\n" +
                "TRUNC_OFF_SET\n" +
                "Attribute Name: " + TRUNC_OFF_SET[0] + "\n" +
                "Attribute Description: " + TRUNC_OFF_SET[1] + "\n" +
                "Attribute Default Value: " + TRUNC_OFF_SET[2] + "\n" +
                "---\n" +
                "TOTP_STEPS_IN_WINDOW\n" +
                "Attribute Name: " + TOTP_STEPS_IN_WINDOW[0] + "\n" +
                "Attribute Description: " + TOTP_STEPS_IN_WINDOW[1] + "\n" +
                "Attribute Default Value: " + TOTP_STEPS_IN_WINDOW[2] + "\n" +
                "---\n" +
                "TOTP_TIME_STEP_INTERVAL\n" +
                "Attribute Name: " + TOTP_TIME_STEP_INTERVAL[0] + "\n" +
                "Attribute Description: " + TOTP_TIME_STEP_INTERVAL[1] + "\n" +
                "Attribute Default Value: " + TOTP_TIME_STEP_INTERVAL[2] + "\n" +
                "---\n" +
                "MAX_ALLOWED_CLOCK_DRIFT\n" +
                "Attribute Name: " + MAX_ALLOWED_CLOCK_DRIFT[0] + "\n" +
                "Attribute Description: " + MAX_ALLOWED_CLOCK_DRIFT[1] + "\n" +
                "Attribute Default Value: " + MAX_ALLOWED_CLOCK_DRIFT[2] + "\n" +
                "---\n" +
                "ENABLE_SAME_WINDOW_CHECK\n" +
                "Attribute Name: " + ENABLE_SAME_WINDOW_CHECK[0] + "\n" +
                "Attribute Description: " + ENABLE_SAME_WINDOW_CHECK[1] + "\n" +
                "Attribute Default Value: " + ENABLE_SAME_WINDOW_CHECK[2] + "\n" +
                "---\n" +
                "TOTP_HMAC_ALG\n" +
                "Attribute Name: " + TOTP_HMAC_ALG[0] + "\n" +
                "Attribute Description: " + TOTP_HMAC_ALG[1] + "\n" +
                "Attribute Default Value: " + TOTP_HMAC_ALG[2] + "\n" +
                "---\n" +
                "===================================================\n";
        // A new string is built on each call, so the report always matches the array contents at
        // that moment.
        return info;
    }
}
