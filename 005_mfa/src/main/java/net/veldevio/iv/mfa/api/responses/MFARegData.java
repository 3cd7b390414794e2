/*
 * Holds one MFA entry (id, type, code and renderer) as a plain bean for JSON; Jackson leaves any
 * field that is null out of the output.
 */
package net.veldevio.iv.mfa.api.responses;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MFARegData {

	private String mfaId;
	private String mfatype;
	private String code;
	private String renderer;

	public MFARegData(String mfaId, String mfatype, String code, String renderer) {
		this.mfaId = mfaId;
		this.mfatype = mfatype;
		this.code = code;
		this.renderer = renderer;
	}

	/**
	 * Jackson uses this no-argument constructor, together with the setters, to build the object
	 * when reading JSON.
	 */
	public MFARegData() {
	}

	public String getMfaId() {
		return mfaId;
	}

	public void setMfaId(String mfaId) {
		this.mfaId = mfaId;
	}

	public String getMfatype() {
		return mfatype;
	}

	public void setMfatype(String mfatype) {
		this.mfatype = mfatype;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getRenderer() {
		return renderer;
	}

	public void setRenderer(String renderer) {
		this.renderer = renderer;
	}
}
