/*
 * Produces and checks HMAC-based one-time codes: counter-driven (HOTP) and clock-driven (TOTP).
 * Every setting comes from a string map through setConfigs, which falls back to a per-attribute
 * default for missing keys. The generate methods hand the secret bytes and settings to
 * HOTPAlgorithm or TOTPAlgorithm. The isValid methods all route into checkOTP, which regenerates
 * candidate codes around a counter or time step and compares each with the entered code. A TOTP
 * success reports the matched step time, the current time and the observed drift so the caller can
 * pass them back on the next check.
 */
package io.veldevio.mfa.service;

import io.veldevio.mfa.enums.MFAAttributeNames;
import io.veldevio.mfa.enums.MFAType;
import io.veldevio.mfa.hotp.HOTPAlgorithm;
import io.veldevio.mfa.totp.TOTPAlgorithm;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public class MFACodeServiceImpl implements MFACodeService {
	
	/**
	 * Holds a private copy of the attribute map; the setAttr helpers read it, and setConfigs
	 * replaces it.
	 */
	private Map<String, String> _settings = new HashMap<String, String>();
	
	/**
	 * The initial values of these fields are overwritten by setConfigs, which the constructor
	 * always calls, so the attribute defaults decide the real starting values.
	 */
	private int _codeLength = 6;
	private int _minCodeLength = 6;
	private boolean _addChecksum = false;
	/**
	 * When true, a code matching a past step is rejected if the last login step lies within
	 * _totpStepsInWindow steps of the current step.
	 */
	private boolean _enableSameWindowCheck;
	/**
	 * Passed unchanged to HOTPAlgorithm.generateHOTP.
	 */
	private int _truncationOffset = 16;
	/**
	 * HOTP validation tries counters from the given one up to this many steps ahead, inclusive.
	 */
	private int _hotpWinSize = 100;
	private int _totpTimeStepInterval = 30;
	/**
	 * Number of steps checked on each side of the current TOTP step.
	 */
	private int _totpStepsInWindow = 2;
	private int _totpMaxAllowedClockDrift = 3;     // User can drift 3 steps of this setting
	
	private String _sharedSecret;
	private int _minSecretKeyLength = 16;
	
	private String _hmacAlg;
	
	
	
	
	@Override
	public void setConfigs(Map<String, String> attributes) throws InvalidAlgorithmParameterException {
		// Copying into a new map means later changes to the caller's map do not affect the
		// settings, and a null argument leaves an empty map so every attribute takes its default.
		_settings = new HashMap<String, String>();
		
		if (attributes != null)
			_settings.putAll(attributes);
		
		
		// Each value is read as attrName[0] from the map, or attrName[2] when absent; a
		// non-numeric int value aborts the rest of the configuration with an exception.
		_sharedSecret = setAttrStringValue(MFAAttributeNames.SHARED_SECRET);
		_codeLength = setAttrIntValue(MFAAttributeNames.ONE_TIME_PWD_LEN);
		_minCodeLength = setAttrIntValue(MFAAttributeNames.MIN_ONE_TIME_PWD_LEN);
		_minSecretKeyLength = setAttrIntValue(MFAAttributeNames.MIN_SECRET_KEY_LEN);
		_addChecksum = setAttrBooleanValue(MFAAttributeNames.ADD_CHECKSUM_DIGIT);
		_enableSameWindowCheck = setAttrBooleanValue(MFAAttributeNames.ENABLE_SAME_WINDOW_CHECK);
		
		_truncationOffset = setAttrIntValue(MFAAttributeNames.TRUNC_OFF_SET);
		_hotpWinSize = setAttrIntValue(MFAAttributeNames.HOTP_WIN_SIZE);
		
		_totpTimeStepInterval = setAttrIntValue(MFAAttributeNames.TOTP_TIME_STEP_INTERVAL);
		_totpStepsInWindow = setAttrIntValue(MFAAttributeNames.TOTP_STEPS_IN_WINDOW);
		_totpMaxAllowedClockDrift = setAttrIntValue(MFAAttributeNames.MAX_ALLOWED_CLOCK_DRIFT);
		_hmacAlg = setAttrStringValue(MFAAttributeNames.TOTP_HMAC_ALG);		
		
	}
	
	
	@Override
	public String globalSettingsInfo() {
		return MFAAttributeNames.Info();
	}
	
	@Override
	public String globalSettingValues(){
		// The secret is masked: this prints "null" when none is set and asterisks otherwise.
		return "ONE_TIME_PWD_LEN: " + _codeLength + "\n" +
				"MIN_ONE_TIME_PWD_LEN: " + _minCodeLength + "\n" +
				"SHARED_SECRET: " + (_sharedSecret == null ? null : "********") + "\n" +
				"MIN_SECRET_KEY_LEN: " + _minSecretKeyLength + "\n" +
				"ADD_CHECKSUM_DIGIT: " + _addChecksum + "\n" +
				"TRUNC_OFF_SET: " + _truncationOffset + "\n" +
				"HOTP_WIN_SIZE: " + _hotpWinSize + "\n" +
				"TOTP_TIME_STEP_INTERVAL: " + _totpTimeStepInterval + "\n" +
				"TOTP_STEPS_IN_WINDOW: " + _totpStepsInWindow + "\n" +
				"MAX_ALLOWED_CLOCK_DRIFT: " + _totpMaxAllowedClockDrift;
	}
	
	public MFACodeServiceImpl(Map<String, String> settings) throws InvalidAlgorithmParameterException{
		setConfigs(settings);
	}
	
	@Override
	public String generateHOTPCode(String secret, int movingCounter) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException{
		// A blank secret, even one that is only whitespace, is rejected before any length check.
		if (secret == null || secret.trim().length() == 0)
			throw new InvalidKeyException("The secret key is null");
		
		// Length is counted in chars of the string, while the key passed on is getBytes() in the
		// platform default charset.
		validateCommonParameters(_codeLength, secret == null? 0: secret.length());
		return HOTPAlgorithm.generateHOTP(secret.getBytes(), movingCounter, _codeLength, _addChecksum, _truncationOffset);
	}
	
	@Override
	public String generateHOTPCode(int movingCounter) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException{
		return generateHOTPCode(_sharedSecret, movingCounter);
	}
	
	@Override
	public String generateTOTPCode(String secret, long time, String crypto) throws InvalidKeyException, InvalidAlgorithmParameterException{
		if (secret == null || secret.trim().length() == 0)
			throw new InvalidKeyException("The secret key is null");
		
		validateCommonParameters(_codeLength, secret == null? 0: secret.length());
		// The time value is turned to hex as given, with no division by _totpTimeStepInterval, and
		// the caller's crypto name is used instead of _hmacAlg.
		return TOTPAlgorithm.generateTOTP(secret.getBytes(), Long.toHexString(time), Integer.toString(_codeLength), crypto);
	}
	
	@Override
	public  String generateTOTPCode(long time, String crypto) throws InvalidKeyException, InvalidAlgorithmParameterException{
		return generateTOTPCode(_sharedSecret, time, crypto);
	}
	
	
	
	@Override
	public ResultOfCodeCheck isValidHOTPCode(String enteredCode, String secret, long movingCounter) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		
		// returns movingCounter that was validated is a successful validation is found
		return checkOTP (secret, movingCounter, enteredCode, MFAType.HOTP, 0, 0);
		
	}	
	
	@Override
	public ResultOfCodeCheck isValidHOTPCode(String enteredCode, long movingCounter) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		
		// returns movingCounter that was validated is a successful validation is found
		return checkOTP (_sharedSecret, movingCounter, enteredCode, MFAType.HOTP, 0, 0);
		
	}
	
	@Override
	public ResultOfCodeCheck isValidTOTPCode(String enteredCode, String secret, long lastLoginTimeInSeconds, long lastClockDriftInSeconds) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		
		return checkOTP (secret, 0, enteredCode, MFAType.TOTP, lastLoginTimeInSeconds, lastClockDriftInSeconds);
	}
	
	@Override
	public ResultOfCodeCheck isValidTOTPCode(String enteredCode, long lastLoginTimeInSeconds, long lastClockDriftInSeconds) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		
		return checkOTP (_sharedSecret, 0, enteredCode, MFAType.TOTP, lastLoginTimeInSeconds, lastClockDriftInSeconds);
		
	}
	
	
	/**
	 * Shared by all four isValid methods; mfaType picks the branch, and for HOTP the time
	 * arguments are ignored while for TOTP movingCounter is ignored.
	 */
	public ResultOfCodeCheck checkOTP (String secret, long movingCounter, String enteredCode, MFAType mfaType, long lastLoginTimeInSeconds, long lastClockDriftInSeconds) throws InvalidKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		
		if (secret == null || secret.trim().length() == 0)
			throw new InvalidKeyException("The secret key is null");
		
		String otpGen = null;
		
		if (mfaType == MFAType.HOTP) {
			
			// Uses the two-argument length checks plus the window-size check.
			validateHOTPparameters(_codeLength, secret == null? 0: secret.length());
			
			//HOTP
			// let's run the gamut and see if we get a match
			for (int i = 0; i <= _hotpWinSize; i++){
				// Loops i from 0 to _hotpWinSize inclusive, so a window of 100 tries 101 counters;
				// the matched counter is returned for the caller to store.
				otpGen = HOTPAlgorithm.generateHOTP(secret.getBytes(), movingCounter + i, _codeLength, _addChecksum, _truncationOffset);
				
				if (isEqual(otpGen, enteredCode))
					return  new ResultOfCodeCheck(true, (movingCounter + i),0,0,0,"Success");
			}
		} else if (mfaType == MFAType.TOTP){
			// TOTP
			
			validateTOTPparameters(_codeLength, secret == null? 0: secret.length(), lastLoginTimeInSeconds, lastClockDriftInSeconds);
			
			String passLenStr = Integer.toString(_codeLength);
			// Current Unix time in whole seconds.
			long timeInSeconds = ZonedDateTime.now().toInstant().toEpochMilli() / 1000;
			long lastLoginTimeStep = (lastLoginTimeInSeconds / _totpTimeStepInterval);
			// Drift is folded in as whole steps by integer division: at 1,000,000 seconds with a
			// 30-second interval, the step is 33333; a drift of 60 adds 2, giving 33335, while a
			// drift of 59 adds only 1.
			long currentTimeStep =  (timeInSeconds / _totpTimeStepInterval) + (lastClockDriftInSeconds / _totpTimeStepInterval);
			byte[] secretKeyBytes = secret.getBytes();			
			
			// First check if we used the code generated for this window/time step
			if (lastLoginTimeStep == currentTimeStep)
				return  new ResultOfCodeCheck(false, 0,0,0,0,"MFACodeServiceImpl.checkOTP(): Login failed attempting to use the same OTP in same Time Step: " + currentTimeStep);
			
			
			// Getting here means the last login was in a different step; a login in the same step
			// fails before any code is compared.
			otpGen = TOTPAlgorithm.generateTOTP(secretKeyBytes, Long.toHexString(currentTimeStep), passLenStr, _hmacAlg);			  // Generate the OTP
			
			// A null enteredCode throws NullPointerException inside isEqual.
			if (isEqual(otpGen, enteredCode))
				return  new ResultOfCodeCheck(true, 0,(currentTimeStep * _totpTimeStepInterval),timeInSeconds,calculateObservedClockDrift(timeInSeconds, currentTimeStep),"Success: within same time window!");
			
			
			// Computed once, before the loop, from the last login step and the drift-adjusted
			// current step.
			boolean sameWindow = false;
			if (_enableSameWindowCheck)
				sameWindow =  (lastLoginTimeStep >= currentTimeStep - _totpStepsInWindow && lastLoginTimeStep <= currentTimeStep + _totpStepsInWindow);
			
			// Alternates outward: step +1, then -1, then +2, then -2, so nearer steps are matched
			// first.
			for (int curTimeStepOffSet = 1; curTimeStepOffSet <= _totpStepsInWindow; curTimeStepOffSet++){
				// A match here also goes through calculateObservedClockDrift, which throws if the
				// step lies more than _totpMaxAllowedClockDrift steps from the undrifted clock.
				long timeInFutureStep = currentTimeStep + curTimeStepOffSet;
				long timeInPastStep = currentTimeStep - curTimeStepOffSet;
				otpGen = TOTPAlgorithm.generateTOTP(secretKeyBytes, Long.toHexString(timeInFutureStep), passLenStr, _hmacAlg);			  // Generate the OTP for a foward time window
				
				if (isEqual(otpGen, enteredCode))
					return  new ResultOfCodeCheck(true, 0, timeInFutureStep * _totpTimeStepInterval,timeInSeconds,calculateObservedClockDrift(timeInSeconds, timeInFutureStep),"Success: within future time window!");
				
				otpGen = TOTPAlgorithm.generateTOTP(secretKeyBytes, Long.toHexString(timeInPastStep), passLenStr, _hmacAlg);
				
				// A past-step match counts as a replay when the last login was nearby, so it fails
				// instead of succeeding.
				if (isEqual(otpGen, enteredCode) && sameWindow)
						return  new ResultOfCodeCheck(false, 0,0,0,0,"Failed Trying to validate in the same window with a OTP that is older than the current OTP");
					
				if (isEqual(otpGen, enteredCode) && ! sameWindow)
						return  new ResultOfCodeCheck(true, 0,(timeInPastStep * _totpTimeStepInterval),timeInSeconds,calculateObservedClockDrift(timeInSeconds, timeInPastStep),"Success: within past time window!");
					
				
			}
		} else throw new NoSuchAlgorithmException("No OTP algorithm selected");
		
		
		// Reached when no candidate in the HOTP or TOTP range matched.
		return new ResultOfCodeCheck(false, 0,0,0,0,"Failed - Unknown reason");
	}
	
	private void validateHOTPparameters(int passLen, int secretKeyLen) throws InvalidAlgorithmParameterException{
		
		validateCommonParameters(passLen, secretKeyLen);
		
		// Zero is allowed and checks only the given counter.
		if (_hotpWinSize < 0){
			String msg =  "MFACodeServiceImpl.validateHOTPparameters() : Window size is not valid";
			throw new InvalidAlgorithmParameterException(msg);
		}
		
	}
	
	
	/**
	 * Length checks plus a floor of 5 seconds on the step interval, which is also the divisor in
	 * every step calculation.
	 */
	private void validateTOTPparameters(int passLen, int secretKeyLen) throws InvalidAlgorithmParameterException{
		
		validateCommonParameters(passLen, secretKeyLen);
		
		// validations for the time window
		if (_totpTimeStepInterval < 5){
			String msg =  "MFACodeServiceImpl.validateTOTPparameters() : TOTP Time Step Interval cannot be less than 5 seconds (recommanded is 30). Value found: " + _totpTimeStepInterval;
			throw new InvalidAlgorithmParameterException(msg);
		}
	}
	
	
	/**
	 * Adds input checks: the last login time must be non-negative, and the previous drift, in
	 * whole steps, may not exceed the maximum.
	 */
	private void validateTOTPparameters(int passLen, int secretKeyLen, long lastLoginTimeInSeconds, long lastClockDriftInSeconds) throws InvalidAlgorithmParameterException{
		
		validateTOTPparameters(passLen, secretKeyLen);
		
		// Validations for last Login time and last observed drift
		if (lastLoginTimeInSeconds < 0){
			String msg =  "MFACodeServiceImpl.checkOTP(): invalid login time value: " + lastLoginTimeInSeconds;
			throw new InvalidAlgorithmParameterException(msg);
		}
		
		//validate last observed time clock drift
		if ( Math.abs(lastClockDriftInSeconds /  _totpTimeStepInterval) > _totpMaxAllowedClockDrift   ){
			// With a 30-second interval and a maximum of 3, a drift of 119 seconds gives 3 steps
			// and passes, while 120 gives 4 and throws.
			String msg =  "MFACodeServiceImpl.validateTOTPparameters() : TOTP Clock Drift time is greater Maximum Allowed Clock Drift. Value found: " + _totpMaxAllowedClockDrift;
			throw new InvalidAlgorithmParameterException(msg);
		}
	}
	
	
	
	/**
	 * Both limits come from configuration, so setting them to zero disables the checks.
	 */
	private void validateCommonParameters(int passLen, int secretKeyLen) throws InvalidAlgorithmParameterException{
		if (passLen < _minCodeLength){
			String msg =  "MFACodeServiceImpl.validateCommonParameters(): Password length is less than " + _minCodeLength;
			throw new InvalidAlgorithmParameterException(msg);
		}
		
		if (secretKeyLen < _minSecretKeyLength){
			String msg =  "MFACodeServiceImpl.validateCommonParameters(): Secret key length is less than " + _minSecretKeyLength;
			throw new InvalidAlgorithmParameterException(msg);
		}
		
	}
	
	/**
	 * MessageDigest.isEqual compares the byte arrays without stopping at the first differing byte.
	 */
	private boolean isEqual(String str1, String str2){
		   return MessageDigest.isEqual(str1.getBytes(), str2.getBytes());
	}
	
	/**
	 * Returns the drift of a matched step from the real clock, converted to seconds, for the
	 * caller to send back as lastClockDriftInSeconds.
	 */
	private long calculateObservedClockDrift (long timeInSeconds, long timeStep) throws InvalidAlgorithmParameterException{
		
		// For a match at step 33335 when the clock gives 33333, the drift is 2 steps, so 60
		// seconds is returned if the limit is 3 or more.
		long observedClockDrift = timeStep - (timeInSeconds / _totpTimeStepInterval);
		
		//validate last observed time clock drift
		if ( Math.abs(observedClockDrift) > _totpMaxAllowedClockDrift   ){
			String msg =  "MFACodeServiceImpl.calculateObservedClockDrift() : TOTP Clock Drift time is greater than the Maximum Allowed Clock Drift. Value found: " + Math.abs(observedClockDrift);
			throw new InvalidAlgorithmParameterException(msg);
		}
		
		return (observedClockDrift * _totpTimeStepInterval);
	}
	
	
	/**
	 * attrName[0] is the map key and attrName[2] is the fallback string; a null array yields null.
	 */
	private String setAttrStringValue(String[] attrName) {
		if (_settings == null || attrName == null)
			return null;
		
		String val = _settings.get(attrName[0]);
		if (val == null)
			val = attrName[2];
		
		return val;
	}
	
	/**
	 * Same lookup as setAttrStringValue, then parsed with Integer.parseInt; a missing array yields
	 * 0.
	 */
	private int setAttrIntValue(String[] attrName) throws InvalidAlgorithmParameterException{
		if (_settings == null || attrName == null)
			return 0;
		
		String strVal = _settings.get(attrName[0]);
		if (strVal == null)
			strVal = attrName[2];
		
		
		int val = 0;
		try {
			// Fails for a null or non-numeric value, and the exception names the key and the bad
			// text.
			val = Integer.parseInt(strVal);
		} catch (Exception e) {
			throw new InvalidAlgorithmParameterException ("ERROR: " + attrName[0] + " Need to be a number. Found: " + strVal + " - Deails: " + e.getLocalizedMessage());
		}
		return val;
		
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other string, null
	 * included, gives false.
	 */
	private boolean setAttrBooleanValue(String[] attrName) throws InvalidAlgorithmParameterException{
		if (_settings == null || attrName == null)
			return false;
		
		String strVal = _settings.get(attrName[0]);
		if (strVal == null)
			strVal = attrName[2];
		
		
		boolean val = false;
		try {
			val = Boolean.parseBoolean(strVal);
		} catch (Exception e) {
			throw new InvalidAlgorithmParameterException ("ERROR: " + attrName[0] + " Need to be a boolean. Found: " + strVal + " - Deails: " + e.getLocalizedMessage());
		}
		return val;
		
	}

}
