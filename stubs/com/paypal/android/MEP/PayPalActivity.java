/*
 * Stand-in for the PayPal MEP library's payment screen: the buyer cancels, and the delegate hears
 * it.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra("delegate");
		delegate.onPaymentCanceled("CANCELED");
		finish();
	}
}
