/*
 * Billing provider with no purchase flow: it creates no button, refuses retries and reports itself
 * as dummy. Each concrete subclass must still supply showBuyMessage.
 */
package com.velbetec.payments;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.velbetec.lms.services.PurchasePlan;

public abstract class DummyBillingServiceProvider extends BillingServiceProvider {

	@Override
	public void doPurchase(Activity activity, PurchasePlan plan,
			BuyResultListener listener, String lmsSessionId, String username) {

	}
	@Override
	public View createPurchaseButton(Activity activity, PurchasePlan plan,
			BuyResultListener listener, String lmsSessionId,
			String username, ViewGroup.LayoutParams buttonLP) {
		return null;	
	}
	
	@Override
	public boolean retryPurchase(String lmsSessionId, String csvData) {

		return false;
	}
	/**
	 * Redeclared abstract over the empty base version, so concrete subclasses must implement it.
	 */
	@Override
	public abstract void showBuyMessage(Activity activity);
	@Override
	public  boolean isDummy()
	{
		return true;
	}
}
