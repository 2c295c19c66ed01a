/*
 * Stand-in for the PayPal MEP library's entry point. checkout() returns the intent of the
 * library's payment screen (PayPalActivity), which reports to the delegate: cancelled, unless a
 * test's own call to setPaid(true) makes the buyer pay.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static PayPal sInstance;
	static volatile boolean sPaid;
	private final String mAppId;
	private final int mServer;
	private String mLanguage;
	private int mFeesPayer;
	private boolean mShippingEnabled;
	private boolean mDynamicAmountCalculationEnabled;

	private PayPal(String appId, int server) {
		mAppId = appId;
		mServer = server;
	}

	/** Only a test may call this. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static synchronized PayPal initWithAppID(Context context, String appId, int server) {
		sInstance = new PayPal(appId, server);
		return sInstance;
	}

	public static synchronized PayPal getInstance() {
		return sInstance;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public void setFeesPayer(int feesPayer) {
		mFeesPayer = feesPayer;
	}

	public void setShippingEnabled(boolean shippingEnabled) {
		mShippingEnabled = shippingEnabled;
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
		mDynamicAmountCalculationEnabled = enabled;
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/** The delegate travels in the intent, so it must be Serializable. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate delegate) {
		return new Intent(context, PayPalActivity.class).putExtra("delegate", (java.io.Serializable) delegate);
	}
}
