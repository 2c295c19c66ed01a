/*
 * Supplies a billing provider whose doPurchase does nothing and whose retryPurchase returns false
 * for any session and data, so no purchase is ever started or resent here.
 */
package com.velbetec.payments.alipay;

import android.app.Activity;

import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;

public class AliPayBillingServiceProvider extends BillingServiceProvider {

	@Override
	public void doPurchase(Activity activity, PurchasePlan plan,
			BuyResultListener listener, String lmsSessionId, String username) {
	}

	@Override
	public boolean retryPurchase(String lmsSessionId, String csvData) {
		return false;
	}

}
