/*
 * Parses the store's JSON once at construction to get the sku and order id, and keeps the unparsed
 * JSON and the signature alongside them.
 */
package com.velbetec.payments.playstore.pojos;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the signed purchase data and its signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final String mOrderId;
	private final String mOriginalJson;
	private final String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		// optString means a missing productId or orderId does not throw; only malformed JSON does.
		mSku = json.optString("productId");
		mOrderId = json.optString("orderId");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	@Override
	public String toString() {
		return "Purchase(" + mItemType + "): " + mSku + " order " + mOrderId + " " + mOriginalJson + " signature " + mSignature;
	}
}
