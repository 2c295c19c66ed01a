/*
 * Every public request becomes a BillingRequest, whose runRequest either sends it over the bound
 * service or binds first and queues it in mPendingRequests until onServiceConnected drains the
 * queue. A request that returns a request id stays in mSentRequests until the matching
 * RESPONSE_CODE broadcast removes it and calls its responseCodeReceived. The receiver is
 * registered with the first bind and dropped by unbind, so broadcasts are handled only in between.
 * setContext must run before any request, because the package name, the receiver and the binding
 * all go through that context.
 */
package com.velbetec.payments.market;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.velbetec.common.SpLog;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Client of the Android Market billing service (API 2), working in the context given to
 * setContext. Requests go out through the bound service; the Market answers by broadcast
 * (response codes, purchase notifications, signed purchase states), received here while bound
 * and handed to ResponseHandler.
 */
public class BillingService extends ContextWrapper implements ServiceConnection {
	private static final String TAG = "SP MarketBillingService";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	/**
	 * Supplies the nonce that restore and purchase-information requests carry.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Null means not connected; runRequest then binds instead of sending.
	 */
	private IMarketBillingService mService;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Keyed by the request id the Market returned; ids of -1 are not stored.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	private BroadcastReceiver mReceiver;

	/**
	 * The wrapper has no base context until setContext attaches one.
	 */
	public BillingService() {
		super(null);
	}

	public void setContext(Context context) {
		attachBaseContext(context);
	}

	abstract class BillingRequest {
		/** Sends the request now when bound, else once the service connects. */
		boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			// The request is queued only when binding starts; if bindService returns false, the
			// request is dropped and the caller gets false.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			try {
				long requestId = run();
				if (requestId >= 0) {
					mSentRequests.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				SpLog.exception(TAG, e);
				// Forgetting the broken connection makes the next runRequest bind again.
				mService = null;
				return false;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 2);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		/** @return the request id the Market answers under, or -1 when no answer follows */
		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(MarketBillingConstants.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			// The billing-supported answer comes in this synchronous bundle, so nothing is stored
			// to wait for a broadcast.
			ResponseHandler.checkBillingSupportedResponse(response.getInt("RESPONSE_CODE") == MarketBillingConstants.ResponseCode.RESULT_OK.ordinal());
			return -1;
		}

		@Override
		protected void responseCodeReceived(MarketBillingConstants.ResponseCode responseCode) {
			// Reached when the queued check could not be sent after connecting, which is reported
			// as unsupported.
			ResponseHandler.checkBillingSupportedResponse(false);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			if (mDeveloperPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			if (pendingIntent == null) {
				// Without a buy intent, the bundle's code is reported at once; for example, a code
				// of 4 maps to RESULT_ITEM_UNAVAILABLE and an out-of-range code maps to
				// RESULT_ERROR.
				responseCodeReceived(MarketBillingConstants.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
				return -1;
			}
			// The empty Intent serves as the fill-in intent for the buy page.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			// The request id ties the later RESPONSE_CODE broadcast to this purchase.
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void responseCodeReceived(MarketBillingConstants.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", RANDOM.nextLong());
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}

		@Override
		protected void responseCodeReceived(MarketBillingConstants.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", RANDOM.nextLong());
			// One notification id per request, taken from a single IN_APP_NOTIFY broadcast.
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}
	}

	/** @return false when the request could not be sent */
	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	private boolean bindToMarketBillingService() {
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (ACTION_RESPONSE_CODE.equals(action)) {
						// Removing the entry means a repeated broadcast for the same id finds
						// nothing; a missing id defaults to -1, which is not among the stored
						// keys.
						BillingRequest request = mSentRequests.remove(intent.getLongExtra("request_id", -1));
						if (request != null) {
							// A missing code falls back to RESULT_ERROR's ordinal.
							request.responseCodeReceived(MarketBillingConstants.ResponseCode.valueOf(
									intent.getIntExtra("response_code", MarketBillingConstants.ResponseCode.RESULT_ERROR.ordinal())));
						}
					} else if (ACTION_IN_APP_NOTIFY.equals(action)) {
						new GetPurchaseInformation(new String[] { intent.getStringExtra("notification_id") }).runRequest();
					} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
						// The signed data and signature are passed on as received; verification
						// happens in ResponseHandler.
						ResponseHandler.purchaseResponse(context.getApplicationContext(), intent.getStringExtra("inapp_signed_data"),
								intent.getStringExtra("inapp_signature"));
					}
				}
			};
			IntentFilter filter = new IntentFilter(ACTION_RESPONSE_CODE);
			filter.addAction(ACTION_IN_APP_NOTIFY);
			filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
			// the Market is another app
			registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		}
		return bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IMarketBillingService.Stub.asInterface(binder);
		BillingRequest request;
		// Requests run in the order they were queued.
		while ((request = mPendingRequests.poll()) != null) {
			// A null binder or a RemoteException turns into RESULT_SERVICE_UNAVAILABLE for that
			// request.
			if (mService == null || !request.runIfConnected()) {
				request.responseCodeReceived(MarketBillingConstants.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException when nothing is bound, so unbind can
			// be called more than once.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// was not bound
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		mService = null;
	}
}
