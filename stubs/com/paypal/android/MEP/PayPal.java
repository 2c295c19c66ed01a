/*
 * Stand-in for the PayPal MEP library's entry point. checkout() returns the intent of the
 * library's payment screen (PayPalActivity), which reports a cancelled payment to the delegate.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal sInstance;

	public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
		sInstance = new PayPal();
		return sInstance;
	}

	public static synchronized PayPal getInstance() {
		return sInstance;
	}

	public void setLanguage(String language) {
	}

	public void setFeesPayer(int feesPayer) {
	}

	public void setShippingEnabled(boolean shippingEnabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/** The delegate travels in the intent, so it must be Serializable. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		return new Intent(context, PayPalActivity.class).putExtra("delegate", (java.io.Serializable) delegate);
	}
}
