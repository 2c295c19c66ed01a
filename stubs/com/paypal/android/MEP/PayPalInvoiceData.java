/*
 * Stand-in for the PayPal MEP library's invoice.
 */
package com.paypal.android.MEP;

import java.util.ArrayList;

public class PayPalInvoiceData {
	private ArrayList<PayPalInvoiceItem> mItems;

	public void setInvoiceItems(ArrayList<PayPalInvoiceItem> items) {
		mItems = items;
	}
}
