/*
 * Stand-in for the Play Store app's in-app billing service (API 3), bound by InAppBillingHelper
 * with the action com.android.vending.billing.InAppBillingService.BIND in package
 * com.android.vending. Under Robolectric nothing resolves that intent: a test's (or the
 * launcher's) own setup registers onBind's binder for it with
 * ShadowApplication.setComponentNameAndServiceForBindServiceForIntent.
 * It knows the prices given to setProduct. Every purchase comes back unpaid (the buyer cancels on
 * the buy screen, BuyActivity) unless a test's own call to setPaid(true) makes the buyer pay.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {

	static volatile boolean sPaid;
	private static final Map<String, String[]> sProducts = new HashMap<String, String[]>();

	/** Only a test may call this: makes the buyer pay on the buy screen (both billing APIs). */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/** The store's product list: title and formatted price of a sku. */
	public static synchronized void setProduct(String sku, String title, String price) {
		sProducts.put(sku, new String[] { title, price });
	}

	static String sign(String data) {
		try {
			return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
			}

			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle response = new Bundle();
				ArrayList<String> details = new ArrayList<String>();
				synchronized (InAppBillingService.class) {
					for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
						String[] product = sProducts.get(sku);
						if (product == null) {
							// a product the store does not sell
							response.putInt("RESPONSE_CODE", 4);
							return response;
						}
						try {
							details.add(new JSONObject().put("productId", sku).put("type", type).put("title", product[0])
									.put("description", product[0]).put("price", product[1]).toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				response.putInt("RESPONSE_CODE", 0);
				response.putStringArrayList("DETAILS_LIST", details);
				return response;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("packageName", packageName)
						.putExtra("sku", sku).putExtra("payload", developerPayload);
				Bundle response = new Bundle();
				response.putInt("RESPONSE_CODE", 0);
				response.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, buy,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				return response;
			}
		};
	}
}
