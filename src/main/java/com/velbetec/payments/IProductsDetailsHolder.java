package com.velbetec.payments;

import com.velbetec.payments.playstore.pojos.SkuDetails;

import java.util.Map;

/**
 * Receives the product details that a provider passes on through setProductsDetails.
 */
public interface IProductsDetailsHolder {
	/*
	 * Set the products details to the given map (Google Play implementation).
	 */
	void setProductsDetails(Map<String, SkuDetails> map);
}
