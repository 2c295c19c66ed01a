/*
 * Stand-in for the PayPal MEP library's payment screen: the buyer cancels, unless a test's own
 * call to PayPal.setPaid(true) makes the buyer pay; the delegate hears the outcome.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PayPalResultDelegate delegate = (PayPalResultDelegate) getIntent().getSerializableExtra("delegate");
		if (PayPal.sPaid) {
			delegate.onPaymentSucceeded("AP-" + UUID.randomUUID(), "COMPLETED");
		} else {
			delegate.onPaymentCanceled("CANCELED");
		}
		finish();
	}
}
