package com.velbetec.payments.playstore.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether a purchase was verified, and the exceptions met while verifying it. Unverified until
 * setVerified(true).
 */
public class PurchaseVerificationResult {
	private boolean mVerified;
	private final List<Exception> mExceptions = new ArrayList<Exception>();

	public void setVerified(boolean verified) {
		mVerified = verified;
	}

	public boolean isVerified() {
		return mVerified;
	}

	public void addException(Exception e) {
		mExceptions.add(e);
	}

	public List<Exception> getExceptions() {
		return mExceptions;
	}
}
