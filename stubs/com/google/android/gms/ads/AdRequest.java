/*
 * Stand-in for Google Play services' ads AdRequest and its Builder: holds the test devices.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdRequest {

	/** The error every stand-in load ends with: no ad to fill the slot. */
	public static final int ERROR_CODE_NO_FILL = 3;

	private final List<String> mTestDevices;

	private AdRequest(List<String> testDevices) {
		mTestDevices = Collections.unmodifiableList(testDevices);
	}

	public static final class Builder {
		private final List<String> mTestDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			mTestDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(mTestDevices));
		}
	}
}
