/*
 * Declares the contract for producing and checking HOTP and TOTP codes and for reporting and
 * applying global settings. Each generate or check operation has two overloads, one taking an
 * explicit secret and one without, and checks return a ResultOfCodeCheck rather than a boolean.
 */
package io.veldevio.mfa.service;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public interface MFACodeService {

    public String globalSettingsInfo();

    public String globalSettingValues();

    public void setConfigs(Map<String, String> config) throws InvalidAlgorithmParameterException;

    /**
     * Generation takes the counter as an int while the HOTP checks take a long, so a long counter
     * must be narrowed before it can be passed here.
     */
    public String generateHOTPCode(String secret, int counter) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException;

    public String generateHOTPCode(int counter) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException;

    /**
     * The HMAC algorithm name is supplied on each call, and the time is a long whose unit the
     * signature leaves to implementations.
     */
    public String generateTOTPCode(String secret, long time, String algorithm)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    public String generateTOTPCode(long time, String algorithm)
            throws InvalidKeyException, InvalidAlgorithmParameterException;

    public ResultOfCodeCheck isValidHOTPCode(String otp, String secret, long moving_counter)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException;

    public ResultOfCodeCheck isValidHOTPCode(String otp, long moving_counter)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException;

    public ResultOfCodeCheck isValidTOTPCode(String otpRcvd, String secret, long timeNow, long timeStepsInWindow)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException;

    public ResultOfCodeCheck isValidTOTPCode(String otpRcvd, long timeNow, long timeStepsInWindow)
            throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException;
}
