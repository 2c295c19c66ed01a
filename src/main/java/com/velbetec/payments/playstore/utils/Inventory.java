package com.velbetec.payments.playstore.utils;

import com.velbetec.payments.playstore.pojos.SkuDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's product details found by an inventory query, keyed by sku.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	void addSkuDetails(SkuDetails details) {
		mSkuDetails.put(details.getSku(), details);
	}

	public Map<String, SkuDetails> getAllSkuDetails() {
		return mSkuDetails;
	}
}
