package com.velbetec.payments.bluevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;

/**
 * An IAP provider for Bluevia.
 * 
 */
public class BlueViaUtils extends BillingServiceProvider {

	/**
	 * Keys for sending data to {@link BlueViaPurchaseActivity}.
	 */
	public static final String PURCHASE_PLAN_KEY = "PURCHASE_PLAN_KEY",
			LMS_SESSION_ID = "LMS_SESSION_ID",
			IS_SANDBOX_KEY = "IS_SANDBOX_KEY";

	/**
	 * The {@link BlueViaUtils} instance object.
	 */
	private static final BlueViaUtils mInstance;

	/**
	 * Holds the listener of the latest purchase request. Each doPurchase or createPurchaseButton
	 * call replaces it, so only one pending listener is kept for all callers.
	 */
	static BuyResultListener msListener;

	/**
	 * The {@link BlueViaUtils} instance object. {@link BlueViaUtils} is a
	 * singelton and should be accessed only through this method.
	 */
	public static BlueViaUtils getInstance() {
		return mInstance;
	}

	static {
		mInstance = new BlueViaUtils();
		msListener = null;
	}

	@Override
	public void doPurchase(Activity activity,
			PurchasePlan plan,
			BuyResultListener listener,
			String lmsSessionId,
			String userName) {
		Intent purchaseActivity = new Intent(activity,
				BlueViaPurchaseActivity.class);
		// The plan travels as the array from toObjectArray, so whatever reads PURCHASE_PLAN_KEY
		// must rebuild it using the same layout.
		purchaseActivity.putExtra(PURCHASE_PLAN_KEY,
				plan.toObjectArray());
		purchaseActivity.putExtra(LMS_SESSION_ID,
				lmsSessionId);
		// The sandbox flag is read from the preference on each purchase, so a changed setting
		// applies to the next purchase.
		purchaseActivity.putExtra(IS_SANDBOX_KEY,
				getUseSandboxPreferenceValue(activity));
		msListener = listener;
		// start a new activity
		activity.startActivity(purchaseActivity);
	}

	@Override
	public boolean retryPurchase(String lmsSessionId,
			String csvData) {
		// Example: "tx1@@code1@@42" gives transactionID "tx1", linkedChargeCode "code1" and planID
		// 42. Parsing is done before the try. Fewer than three parts or a non-numeric plan id
		// throws to the caller instead of returning false.
		boolean responseOK = false;
		// Data format: transactionId@@linkedChargeCode@@planId
		String[] parts = csvData.split("@@");

		String transactionID = parts[0];
		String linkedChargeCode = parts[1];
		long planID = Long.parseLong(parts[2]);

		// Any failure of the server call is printed and turned into a false result.
		try {
			//Send the transaction ID and The linked charge codes to the LMS Server.
			responseOK = Purchase.BlueInAppPurchaseDone(lmsSessionId,
					transactionID,
					linkedChargeCode,
					planID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return responseOK;
	}

	@Override
	public View createPurchaseButton(final Activity activity,
			final PurchasePlan plan,
			final BuyResultListener listener,
			final String lmsSessionId,
			final String userName,
			final ViewGroup.LayoutParams buttonLP) {
		final Context appContext = activity.getApplicationContext();
		// Stored now as well as on click, because the click calls doPurchase, which stores it
		// again.
		msListener = listener;
		UiObjectCreator<View> uiCreator = new UiObjectCreator<View>() {

			@Override
			protected View buildObjectNow(Activity activity) {
				Button paymentButton = new Button(appContext);
				//Set LayoutParams of Button.
				paymentButton.setLayoutParams(buttonLP);
				paymentButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doPurchase(activity,
								plan,
								listener,
								lmsSessionId,
								userName);
					}
				});
				//Set the button text.
				paymentButton.setText(R.string.blue_via_buy_button_text);
				return paymentButton;
			}
		};
		return uiCreator.createObject(activity)	;
	}
}
