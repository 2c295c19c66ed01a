/*
 * Stand-in for the BlueVia SDK's OAuth request token with the page where the buyer approves.
 */
package com.bluevia.android.rest.oauth.data;

public class RequestToken extends Token {
	private final String mVerificationUrl;

	public RequestToken(String token, String secret, String verificationUrl) {
		super(token, secret);
		mVerificationUrl = verificationUrl;
	}

	public String getVerificationUrl() {
		return mVerificationUrl;
	}
}
