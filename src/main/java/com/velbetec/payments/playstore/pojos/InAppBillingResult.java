package com.velbetec.payments.playstore.pojos;

import com.velbetec.payments.playstore.utils.PurchaseVerificationResult;

/**
 * Outcome of an in-app billing operation: the store's response code (0 is success) or one of
 * InAppBillingHelper's own negative codes, with a message. A failed verification carries the
 * verification result.
 */
public class InAppBillingResult {
	private final int mResponse;
	private final String mMessage;
	private PurchaseVerificationResult mVerificationResult;

	public InAppBillingResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public PurchaseVerificationResult getVerificationResult() {
		return mVerificationResult;
	}

	public void setVerificationResult(PurchaseVerificationResult verificationResult) {
		mVerificationResult = verificationResult;
	}

	@Override
	public String toString() {
		return "InAppBillingResult: " + mResponse + " " + mMessage;
	}
}
