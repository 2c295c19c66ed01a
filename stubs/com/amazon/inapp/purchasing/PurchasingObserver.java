/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1) observer interface: the two answers that
 * PurchasingManager gives.
 */
package com.amazon.inapp.purchasing;

public interface PurchasingObserver {

	void onGetUserIdResponse(GetUserIdResponse getUserIdResponse);

	void onPurchaseResponse(PurchaseResponse purchaseResponse);
}
