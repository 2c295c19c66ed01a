/*
 * Stand-in for the BlueVia SDK's OAuth token.
 */
package com.bluevia.android.rest.oauth.data;

public class Token {
	private final String mToken;
	private final String mSecret;

	public Token(String token, String secret) {
		mToken = token;
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public String getSecret() {
		return mSecret;
	}
}
