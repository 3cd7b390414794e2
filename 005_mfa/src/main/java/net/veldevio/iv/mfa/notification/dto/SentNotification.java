package net.veldevio.iv.mfa.notification.dto;

import java.util.List;

/**
 * The push server's answer to a send: one result per registration id, in the order they were sent.
 */
public class SentNotification {

	private int success;
	private int failure;
	private List<Result> results;

	public int getSuccess() {
		return success;
	}

	public int getFailure() {
		return failure;
	}

	public List<Result> getResults() {
		return results;
	}

	public static class Result {

		private String error;
		private String deviceId;
		private boolean success;

		public String getError() {
			return error;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}
	}
}
