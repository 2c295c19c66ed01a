/*
 * ResponseHandler drives this class. Billing support and purchase state changes are posted to the
 * handler given at construction, while request responses and the buy-page start are called
 * directly on the caller's thread. Subclasses implement the four abstract callbacks.
 */
package com.velbetec.payments.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.velbetec.common.SpLog;

/**
 * Receives the Market's answers for an activity. Billing support and purchase states arrive on
 * the handler's thread; request responses arrive on the main thread.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "SP PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(MarketBillingConstants.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, MarketBillingConstants.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			MarketBillingConstants.ResponseCode responseCode);

	/**
	 * Starts the Market's buy page from the observer's activity; if sending fails, the failure is
	 * only logged and no callback reports it.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			SpLog.e(TAG, "error starting the buy page", e);
		}
	}

	void postBillingSupported(final boolean supported) {
		// post queues the call on the handler's thread and returns at once, so the caller does not
		// wait for the subclass.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final MarketBillingConstants.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
