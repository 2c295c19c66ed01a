/*
 * Stand-in for the Play Store's buy screen, started through the PendingIntent that the billing
 * services hand out. The buyer cancels unless a test's own call to InAppBillingService.setPaid(true)
 * makes the buyer pay. API 3: the answer is this activity's result. API 2: the order is kept by
 * MarketBillingService and announced by broadcast.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		boolean paid = InAppBillingService.sPaid;
		String packageName = request.getStringExtra("packageName");
		JSONObject order = new JSONObject();
		try {
			order.put("orderId", UUID.randomUUID().toString()).put("packageName", packageName)
					.put("productId", request.getStringExtra("sku")).put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", paid ? 0 : 1).put("developerPayload", request.getStringExtra("payload"));
			if (request.hasExtra("requestId")) {
				MarketBillingService.addOrder(this, packageName, request.getLongExtra("requestId", -1), order);
			} else if (paid) {
				String data = order.put("purchaseToken", UUID.randomUUID().toString()).toString();
				setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
						.putExtra("INAPP_DATA_SIGNATURE", InAppBillingService.sign(data)));
			} else {
				setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		finish();
	}
}
