/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1) receipt of a paid purchase.
 */
package com.amazon.inapp.purchasing;

public class Receipt {
	private final String mSku;
	private final String mPurchaseToken;

	Receipt(String sku, String purchaseToken) {
		mSku = sku;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() {
		return mSku;
	}

	public String getItemType() {
		return "ENTITLED";
	}

	/** Null: the stand-in sells no subscriptions. */
	public String getSubscriptionPeriod() {
		return null;
	}

	public String getPurchaseToken() {
		return mPurchaseToken;
	}
}
