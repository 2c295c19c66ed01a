/*
 * Stand-in for the PayPal MEP library's checkout button: a plain button labelled "PayPal".
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		setText("PayPal");
	}
}
