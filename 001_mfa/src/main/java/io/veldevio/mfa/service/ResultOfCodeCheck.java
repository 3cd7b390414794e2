/*
 * Holds the outcome of one OTP check: whether it passed, a feedback message, and the values the
 * caller should keep for the next check. Failed checks carry zeros in every numeric field. A HOTP
 * success fills only movingCounter, and a TOTP success fills the three time fields.
 */
package io.veldevio.mfa.service;

public class ResultOfCodeCheck {
	boolean isValid = false;
	long movingCounter;
	/**
	 * For a TOTP success this holds the matched step multiplied by the interval, a time in seconds
	 * rather than a step number.
	 */
	long currentTimeStep;
	long lastLoginTimeInSeconds;
	/**
	 * The observed drift in seconds; together with lastLoginTimeInSeconds it matches the arguments
	 * of isValidTOTPCode for the next call.
	 */
	long lastClockDriftInSeconds;
	String feedback;
	
	
	public ResultOfCodeCheck (boolean isValid, long movingCounter, long currentTimeStep, long lastLoginTimeInSeconds, long lastClockDriftInSeconds, String feedback){
		this.isValid = isValid;
		this.movingCounter = movingCounter;
		this.currentTimeStep = currentTimeStep;
		this.lastLoginTimeInSeconds = lastLoginTimeInSeconds;
		this.lastClockDriftInSeconds = lastClockDriftInSeconds;
		this.feedback = feedback;
	}
	
	public long getCurrentTimeStep() {
		return currentTimeStep;
	}
	public void setCurrentTimeStep(long currentTimeStep) {
		this.currentTimeStep = currentTimeStep;
	}


	public long getMovingCounter() {
		return movingCounter;
	}


	public void setMovingCounter(long movingCounter) {
		this.movingCounter = movingCounter;
	}


	public boolean isValid() {
		return isValid;
	}


	public String getFeedback() {
		return feedback;
	}


	public void setFeedback(String feedback) {
		this.feedback = feedback;
	}


	public long getLastClockDriftInSeconds() {
		return lastClockDriftInSeconds;
	}


	public void setLastClockDriftInSeconds(long lastClockDriftInSeconds) {
		this.lastClockDriftInSeconds = lastClockDriftInSeconds;
	}


	public long getLastLoginTimeInSeconds() {
		return lastLoginTimeInSeconds;
	}


	public void setLastLoginTimeInSeconds(long lastLoginTimeInSeconds) {
		this.lastLoginTimeInSeconds = lastLoginTimeInSeconds;
	}
}
