/*
 * Passes the two store callbacks it handles straight to the billing provider given at construction
 * and keeps no other state.
 */
package com.velbetec.payments.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.velbetec.common.SpLog;

/**
 * Hands the Amazon store's answers to the provider: the user id and purchase responses.
 */
public class AmazonPurchasingObserver implements PurchasingObserver {
	private static final String TAG = "Amazon";
	private final AmazonBillingServiceProvider mProvider;

	public AmazonPurchasingObserver(Context ctx, AmazonBillingServiceProvider provider) {
		mProvider = provider;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
		// The provider receives the user id exactly as the store reports it.
		mProvider.setUserId(getUserIdResponse.getUserId());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
		SpLog.d(TAG, "Purchase response: " + purchaseResponse.getPurchaseRequestStatus());
		// The status is logged, then the whole response object is passed on.
		mProvider.handlePurchaseResponse(purchaseResponse);
	}
}
