/*
 * Stand-in for the Samsung Plasma library's purchase ticket: what the seller's server needs to
 * verify the purchase with the store.
 */
package com.samsungapps.plasma;

public class PurchaseTicket {
	private final String mPurchaseId;

	PurchaseTicket(String purchaseId) {
		mPurchaseId = purchaseId;
	}

	public String getPurchaseId() {
		return mPurchaseId;
	}

	/** The stand-in store has no verification server: the .invalid name never resolves. */
	public String getVerifyUrl() {
		return "https://plasma.invalid/verify";
	}

	public String getParam1() {
		return mPurchaseId;
	}

	public String getParam2() {
		return "";
	}

	public String getParam3() {
		return "";
	}
}
