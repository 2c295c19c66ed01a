/*
 * Stand-in for the BlueVia Android SDK's REST client base: its mode and close().
 */
package com.bluevia.android.rest.commons.client;

public abstract class AbstractRestClient {

	public enum Mode {
		LIVE, SANDBOX
	}

	protected AbstractRestClient(Mode mode) {
	}

	public void close() {
	}
}
