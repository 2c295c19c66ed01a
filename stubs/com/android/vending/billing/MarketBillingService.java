/*
 * Stand-in for the Android Market app's billing service (API 2), bound by
 * payments.market.BillingService with the action com.android.vending.billing.MarketBillingService.BIND
 * in package com.android.vending. Under Robolectric a test's (or the launcher's) own setup registers
 * onBind's binder for that intent. It answers by broadcast to the calling package, as the Market
 * does: RESPONSE_CODE for each request, IN_APP_NOTIFY for each order of the buy screen (BuyActivity),
 * PURCHASE_STATE_CHANGED with the signed orders. Orders are unpaid (cancelled) unless a test's own
 * call to InAppBillingService.setPaid(true) makes the buyer pay.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {

	private static long sNextId = 1;
	private static final Map<String, JSONObject> sOrders = new HashMap<String, JSONObject>();

	private static synchronized long nextId() {
		return sNextId++;
	}

	private static Intent responseCode(String packageName, long requestId, int code) {
		return new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
				.putExtra("request_id", requestId).putExtra("response_code", code);
	}

	static void addOrder(Context ctx, String packageName, long requestId, JSONObject order) throws JSONException {
		String notifyId = String.valueOf(nextId());
		order.put("notificationId", notifyId);
		synchronized (sOrders) {
			sOrders.put(notifyId, order);
		}
		ctx.sendBroadcast(responseCode(packageName, requestId, 0));
		ctx.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
				.putExtra("notification_id", notifyId));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IMarketBillingService.Stub() {
			@Override
			public Bundle sendBillingRequest(Bundle request) {
				String method = request.getString("BILLING_REQUEST");
				String packageName = request.getString("PACKAGE_NAME");
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 0);
				if ("CHECK_BILLING_SUPPORTED".equals(method)) {
					return response;
				}
				long requestId = nextId();
				response.putLong("REQUEST_ID", requestId);
				if ("REQUEST_PURCHASE".equals(method)) {
					Intent buy = new Intent(MarketBillingService.this, BuyActivity.class).putExtra("packageName", packageName)
							.putExtra("sku", request.getString("ITEM_ID")).putExtra("payload", request.getString("DEVELOPER_PAYLOAD"))
							.putExtra("requestId", requestId);
					response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(MarketBillingService.this, (int) requestId, buy,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
					String data;
					try {
						JSONArray orders = new JSONArray();
						synchronized (sOrders) {
							for (String notifyId : request.getStringArray("NOTIFY_IDS")) {
								if (sOrders.containsKey(notifyId)) {
									orders.put(sOrders.get(notifyId));
								}
							}
						}
						data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
					} catch (JSONException e) {
						throw new IllegalStateException(e);
					}
					sendBroadcast(responseCode(packageName, requestId, 0));
					sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
							.putExtra("inapp_signed_data", data).putExtra("inapp_signature", InAppBillingService.sign(data)));
				} else if ("RESTORE_TRANSACTIONS".equals(method)) {
					// the stand-in keeps no orders of earlier runs to restore
					sendBroadcast(responseCode(packageName, requestId, 0));
				} else {
					response.putInt("RESPONSE_CODE", 5);
				}
				return response;
			}
		};
	}
}
