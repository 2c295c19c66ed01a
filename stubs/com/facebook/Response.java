/*
 * Stand-in for the Facebook SDK 3.x Response of a Graph request: carries its error, if any.
 */
package com.facebook;

public class Response {

	private final FacebookException mError;

	Response(FacebookException error) {
		mError = error;
	}

	public final FacebookException getError() {
		return mError;
	}
}
