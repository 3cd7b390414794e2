/*
 * Outcome of a code check: validity and the MFA type as text, both set once in the constructor.
 */
package net.veldevio.iv.mfa.api.responses;

public class VerifyCodeResponse {

	private boolean valid;
	private String mfatype;

	public VerifyCodeResponse(boolean valid, String mfatype) {
		this.valid = valid;
		this.mfatype = mfatype;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMfatype() {
		return mfatype;
	}
}
