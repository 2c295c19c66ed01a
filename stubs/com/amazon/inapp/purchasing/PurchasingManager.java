/*
 * Stand-in for the Amazon In-App Purchasing SDK (v1) entry point. Answers go to the registered
 * observer on the main thread. The user is one Amazon account per run. Every purchase fails
 * (unpaid) unless a test's own call to setPaid(true) makes the buyer pay.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	private static final String USER_ID = "amzn1.account." + UUID.randomUUID();
	private static volatile PurchasingObserver sObserver;
	private static volatile boolean sPaid;

	private PurchasingManager() {
	}

	/** Only a test may call this. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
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
				observer.onGetUserIdResponse(new GetUserIdResponse(requestId, USER_ID));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = UUID.randomUUID().toString();
		final PurchasingObserver observer = sObserver;
		final boolean paid = sPaid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				observer.onPurchaseResponse(paid
						? new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, UUID.randomUUID().toString()))
						: new PurchaseResponse(requestId, PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			}
		});
		return requestId;
	}
}
