/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1) entry point. Answers go to the registered
 * observer on the main thread. The user is one Amazon account per run. Every purchase fails
 * (unpaid).
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	private static final String USER_ID = "amzn1.account." + UUID.randomUUID();
	private static volatile PurchasingObserver sObserver;

	private PurchasingManager() {
	}

	public static void registerObserver(PurchasingObserver observer) {
		sObserver = observer;
	}

	public static String initiateGetUserIdRequest() {
		final String requestId = UUID.randomUUID().toString();
		final PurchasingObserver observer = sObserver;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(USER_ID));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		final PurchasingObserver observer = sObserver;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}
}
