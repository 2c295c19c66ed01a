/*
 * All state is static and guarded by the class lock; register sets the observer, session and plan
 * that later callbacks use, and callbacks are dropped while no observer is registered.
 * purchaseResponse verifies on its own thread, saves retryable failures to the default shared
 * preferences, then posts each purchase state to the observer.
 */
package com.velbetec.payments.market;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.playstore.utils.security.Security;

import java.util.List;

/**
 * Hands the Market's answers to the registered observer. Purchase states are verified with the
 * VelbeTec server for the registered session and plan; a purchase the server could not confirm
 * is kept ("signedData@@signature@@planId") for MarketUtils.retryPurchase, except when the
 * server refused it (104, 103).
 */
public class ResponseHandler {
	private static PurchaseObserver sObserver;
	private static String sLmsSessionId;
	private static PurchasePlan sPlan;

	public static synchronized void register(PurchaseObserver observer, String lmsSessionId, PurchasePlan plan) {
		sObserver = observer;
		sLmsSessionId = lmsSessionId;
		sPlan = plan;
	}

	/**
	 * Only the registered observer can clear itself, so a stale observer unregistering after a
	 * newer register leaves the newer one in place.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sObserver != null) {
			sObserver.postBillingSupported(supported);
		}
	}

	static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sObserver != null) {
			sObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, MarketBillingConstants.ResponseCode responseCode) {
		if (sObserver != null) {
			sObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request, MarketBillingConstants.ResponseCode responseCode) {
		if (sObserver != null) {
			sObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	/**
	 * Verifies the signed purchase states on a worker thread (the server is called) and posts
	 * each state to the observer.
	 */
	static synchronized void purchaseResponse(final Context context, final String signedData, final String signature) {
		// Session and plan are read under the lock before the thread starts, so a later register
		// does not change what this verification uses.
		final String sessionId = sLmsSessionId;
		final PurchasePlan plan = sPlan;
		new Thread() {
			@Override
			public void run() {
				List<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature, sessionId, plan);
				// A null list posts nothing to the observer.
				if (purchases == null) {
					return;
				}
				for (Security.VerifiedPurchase vp : purchases) {
					if (vp.ex != null && vp.purchaseState == com.velbetec.payments.playstore.utils.PurchaseState.NOT_VERIFIED) {
						int errorCode = vp.ex instanceof FailedLmsServiceCallException ? ((FailedLmsServiceCallException) vp.ex).getLmsErrorCode() : -1;
						// Example: a server refusal with code 104 stores nothing, while an
						// exception that is not an LMS failure gives -1 and is stored for retry. A
						// later stored failure overwrites the earlier entry.
						if (errorCode != 104 && errorCode != 103) {
							SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
							editor.putString("com.velbetec.lms.services.PURCHASE_DATA", signedData + "@@" + signature + "@@" + plan.PlanId);
							editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", errorCode);
							editor.commit();
						}
					}
					// The lock is taken again for each post because the thread runs outside the
					// synchronized method.
					synchronized (ResponseHandler.class) {
						if (sObserver != null) {
							// The quantity reported is 1 for every purchase, and states are mapped
							// between the two enums by name.
							sObserver.postPurchaseStateChange(MarketBillingConstants.PurchaseState.valueOf(vp.purchaseState.name()),
									vp.productId, 1, vp.purchaseTime, vp.developerPayload);
						}
					}
				}
			}
		}.start();
	}
}
