/*
 * Pairs a user id with a list of MFARegData entries for JSON output; null fields, including a null
 * list, are omitted.
 */
package net.veldevio.iv.mfa.api.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserMFARegResponse {

	private String userid;
	/**
	 * The constructor and setter store the caller's list reference, so later changes to that list
	 * show up when the object is serialised.
	 */
	private List<MFARegData> devices;

	public UserMFARegResponse(String userid, List<MFARegData> devices) {
		this.userid = userid;
		this.devices = devices;
	}

	public UserMFARegResponse() {
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public List<MFARegData> getDevices() {
		return devices;
	}

	public void setDevices(List<MFARegData> devices) {
		this.devices = devices;
	}
}
