/*
 * Stand-in for the Samsung Plasma library's receipt of a paid item.
 */
package com.samsungapps.plasma;

public class PurchasedItemInformation {
	private final String mItemId;
	private final String mPaymentId;

	PurchasedItemInformation(String itemId, String paymentId) {
		mItemId = itemId;
		mPaymentId = paymentId;
	}

	public String getItemId() {
		return mItemId;
	}

	public String getItemName() {
		return mItemId;
	}

	public String getPaymentId() {
		return mPaymentId;
	}
}
