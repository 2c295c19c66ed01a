/*
 * Call order matters: startSetup binds and fills mService, launchPurchaseFlow needs that
 * connection and records the request code and listener, and handleActivityResult consumes them
 * when the buy screen returns. queryInventoryAsync uses the same connection from a worker thread.
 * dispose unbinds and forgets the connection and any pending purchase listener. Outcomes are
 * reported to listeners as InAppBillingResult values rather than thrown.
 */
package com.velbetec.payments.playstore.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.velbetec.common.SpLog;
import com.velbetec.payments.playstore.pojos.InAppBillingResult;
import com.velbetec.payments.playstore.pojos.Purchase;
import com.velbetec.payments.playstore.pojos.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3): binds it, launches the buy screen,
 * reads its result and queries product details. Subclasses say how a purchase is verified.
 * Negative result codes are the helper's own: -1001 remote exception, -1002 bad response,
 * -1003 verification failed, -1004 buy screen could not start, -1005 user cancelled,
 * -1006 unknown purchase response, -1008 unknown error.
 */
public abstract class InAppBillingHelper {

	private static final String TAG = "SP InAppBillingHelper";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	/**
	 * 0 and 3 are the store's own codes, reused when the helper reports success or a service that
	 * cannot be bound.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int SEND_INTENT_FAILED = -1004;
	private static final int USER_CANCELLED = -1005;
	private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;
	private static final int UNKNOWN_ERROR = -1008;

	public interface OnInAppBillingSetupFinishedListener {
		void onInAppBillingSetupFinished(InAppBillingResult result);
	}

	public interface OnInAppBillingPurchaseFinishedListener {
		void onInAppBillingPurchaseFinished(InAppBillingResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(InAppBillingResult result, Inventory inv);
	}

	protected final Context mContext;
	private boolean mDebugLog;
	private String mDebugTag = TAG;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code and listener of the single purchase awaiting its activity result; a new
	 * launch replaces them.
	 */
	private int mRequestCode;
	private OnInAppBillingPurchaseFinishedListener mPurchaseListener;

	/**
	 * The application context is kept, so binding does not hold on to the caller's activity.
	 */
	public InAppBillingHelper(Context ctx, String base64PublicKey) {
		// The key is not used: purchases are verified by verifyPurchase.
		mContext = ctx.getApplicationContext();
	}

	/**
	 * Verifies the signed purchase data that the store returned.
	 */
	public abstract PurchaseVerificationResult verifyPurchase(String signedData, String signature);

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	private void logDebug(String message) {
		if (mDebugLog) {
			SpLog.d(mDebugTag, message);
		}
	}

	/**
	 * Binds the billing service and checks that it sells in-app items. The listener hears the
	 * outcome once the service connects, or at once when it cannot be bound.
	 */
	public void startSetup(final OnInAppBillingSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// Each call creates a new connection that replaces the previous one in mServiceConn.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = IInAppBillingService.Stub.asInterface(binder);
				// A null interface here is reported as billing unavailable.
				if (mService == null) {
					listener.onInAppBillingSetupFinished(new InAppBillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// The store's answer, 0 when in-app items are supported, is passed to the
					// listener as the result code.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onInAppBillingSetupFinished(new InAppBillingResult(response,
							response == RESULT_OK ? "Setup successful." : "In-app billing is not supported."));
				} catch (RemoteException e) {
					listener.onInAppBillingSetupFinished(new InAppBillingResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		// When binding fails, the listener hears at once and there is no connection to unbind
		// later.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onInAppBillingSetupFinished(new InAppBillingResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null) {
			// Only a connection that was made is unbound, so dispose after a failed setup does not
			// call unbindService.
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Example: an Integer or Long of 7 gives 7, an absent code or a null bundle gives 0, and a
	 * value of any other type gives -1008.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		// The store leaves the code out when it is OK.
		return code instanceof Number ? ((Number) code).intValue() : (code == null ? RESULT_OK : UNKNOWN_ERROR);
	}

	/**
	 * Opens the store's buy screen for the sku. Its answer comes back to the activity's
	 * onActivityResult, which must hand it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnInAppBillingPurchaseFinishedListener listener, String payload) {
		logDebug("Launching purchase flow for " + sku);
		try {
			// The payload is sent to the store together with the sku.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
			int response = getResponseCode(buyIntentBundle);
			// A non-zero code from getBuyIntent goes to the listener with no purchase, and no
			// pending state is recorded.
			if (response != RESULT_OK) {
				listener.onInAppBillingPurchaseFinished(new InAppBillingResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only once a buy intent exists, so handleActivityResult ignores results for
			// launches that failed before this point.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onInAppBillingPurchaseFinished(new InAppBillingResult(SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onInAppBillingPurchaseFinished(new InAppBillingResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Reads the buy screen's answer and tells the purchase listener. A paid purchase is verified
	 * first (verifyPurchase may call the network, so this runs off the main thread).
	 * @return false when the result is not the purchase's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with another request code, or arriving when no purchase is pending, are left to
		// the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnInAppBillingPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before any callback, so a second result with the same request
		// code returns false.
		mPurchaseListener = null;
		if (data == null) {
			listener.onInAppBillingPurchaseFinished(new InAppBillingResult(BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		// Both the activity result and the bundle's code must be OK before the purchase data is
		// read.
		if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase;
			try {
				// Purchase data that cannot be parsed is reported as -1008, and verifyPurchase is
				// not called.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			} catch (Exception e) {
				listener.onInAppBillingPurchaseFinished(new InAppBillingResult(UNKNOWN_ERROR, "Failed to read purchase data."), null);
				return true;
			}
			PurchaseVerificationResult verification = verifyPurchase(purchaseData, signature);
			// A null verification counts as failed; the failed result still carries the purchase
			// and the verification object.
			if (verification == null || !verification.isVerified()) {
				InAppBillingResult result = new InAppBillingResult(VERIFICATION_FAILED, "Purchase verification failed.");
				result.setVerificationResult(verification);
				listener.onInAppBillingPurchaseFinished(result, purchase);
			} else {
				listener.onInAppBillingPurchaseFinished(new InAppBillingResult(RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onInAppBillingPurchaseFinished(new InAppBillingResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onInAppBillingPurchaseFinished(new InAppBillingResult(USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onInAppBillingPurchaseFinished(new InAppBillingResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Queries the store's details of the skus on a worker thread; the listener hears the result on
	 * the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The handler is bound to the main looper, so the listener runs on the main thread
		// whichever thread called.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				InAppBillingResult result;
				try {
					// With querySkuDetails false, no store call is made and the listener gets an
					// empty inventory with code 0.
					int response = querySkuDetails ? querySkuDetails(inv, moreSkus) : RESULT_OK;
					result = new InAppBillingResult(response, response == RESULT_OK ? "Inventory refresh successful." : "Error querying prices of items.");
				} catch (RemoteException e) {
					result = new InAppBillingResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (RuntimeException e) {
					result = new InAppBillingResult(BAD_RESPONSE, "Error parsing product details.");
				}
				final InAppBillingResult finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}).start();
	}

	private int querySkuDetails(Inventory inv, List<String> skus) throws RemoteException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		// A bundle without DETAILS_LIST is an error even when its code reads OK, in which case
		// -1002 is returned.
		if (!details.containsKey("DETAILS_LIST")) {
			int response = getResponseCode(details);
			return response != RESULT_OK ? response : BAD_RESPONSE;
		}
		// Each JSON entry becomes one SkuDetails in the inventory.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			inv.addSkuDetails(SkuDetails.create(ITEM_TYPE_INAPP, json));
		}
		return RESULT_OK;
	}
}
