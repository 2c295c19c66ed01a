/*
 * Provides the Android Market billing path. doPurchase stores the caller's listener in a static
 * field and starts MarketBuyingActivity with the plan, session id and username as extras, and that
 * activity reports back through the stored listener. createPurchaseButton builds a button whose
 * click calls doPurchase. retryPurchase resends saved purchase data to the LMS service, and
 * getStoreUrlForApp fills the store link format with the app's package name.
 */
package com.velbetec.payments.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.common.SpLog;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;

public class MarketUtils extends BillingServiceProvider
{
	private static final String TAG = "MarketUtils";
	
	public static final String PURCHASE_PLAN_KEY = "PURCHASE_PLAN_KEY";
	public static final String LMS_SESSION_ID_KEY = "LMS_SESSION_ID";
	public static final String USER_NAME_KEY = "USER_NAME_KEY";
	
	/**
	 * Overwritten by each doPurchase call, so only the listener of the latest purchase receives
	 * results.
	 */
	public static BuyResultListener msListener;
	
	private static final MarketUtils mInstance = new MarketUtils();
	
	public static MarketUtils getInstance() { return mInstance; }
	
	@Override
	public void doPurchase(Activity activity, PurchasePlan plan, BuyResultListener listener, String lmsSessionId, String username)
	{
		Intent intent = new Intent(activity, MarketBuyingActivity.class);
		msListener = listener;
		SpLog.d(TAG, "Starting MarketBuyingActivity with purchase plan: %s", plan);
		intent.putExtra(PURCHASE_PLAN_KEY, plan.toObjectArray());
		intent.putExtra(LMS_SESSION_ID_KEY, lmsSessionId);
		intent.putExtra(USER_NAME_KEY, username);
			
		activity.startActivity(intent);
	}
	
	 @Override
	public View createPurchaseButton(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId, final String username, final ViewGroup.LayoutParams buttonLP)
	{
		final Context appContext = activity.getApplicationContext();
		
		// Captures the application context for the Button and the calling activity for doPurchase.
		UiObjectCreator uiMarketCreator = new UiObjectCreator() {
			@Override
			protected Object buildObjectNow(final Activity activity) {
				Button marketPaymentButton = new Button(appContext);
				marketPaymentButton.setLayoutParams(buttonLP);
				marketPaymentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						doPurchase(activity, plan, listener, lmsSessionId, username);
					}
				});
				marketPaymentButton.setText("Buy via Android Market");
				return marketPaymentButton;
			}
		};
		
		return (View)uiMarketCreator.createObject(activity);
	}
	
	 
	 @Override
	public boolean retryPurchase(String lmsSessionId, String csvData)
	{
		boolean result = true;
		// Expected form "signedData@@signature@@planId", e.g. "d@@s@@12" gives plan 12; fewer
		// parts or a non-numeric id throws before the try, so that exception reaches the caller
		// instead of returning false.
		String[] data = csvData.split("@@");
		
		String signedData = data[0];
		String signature = data[1];
		long planId = Long.parseLong(data[2]);
		
		try
		{
		 	Purchase.AndroidMarketInAppPurchaseDone(lmsSessionId,
		 											signedData,
		 											signature, 
		 											planId);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure in the LMS call turns into a false return after the stack trace is
			// printed.
			result = false;
		}
		
		return result;
	}
	 
	 @Override
	public String getStoreUrlForApp(Context ctx)
	{
		 // The package name fills the placeholder in the market_store_url_format resource.
		 return ctx.getString(R.string.market_store_url_format, ctx.getPackageName());
	}
	 
}
