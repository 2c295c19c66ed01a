/*
 * Play Store implementation of BillingServiceProvider, used through one shared instance.
 * doPurchase passes the plan, session id and user name to PlayStorePurchaseActivity as intent
 * extras and keeps the caller's listener in a static field that the activity reports to.
 * retryPurchase resends purchase data that BillingService cached after a failed verification.
 * setProductsDetails runs its own billing helper to fetch store details for a set of plans and
 * passes them to a holder.
 */
package com.velbetec.payments.playstore.utils;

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
import com.velbetec.payments.IProductsDetailsHolder;
import com.velbetec.payments.R;
import com.velbetec.payments.playstore.PlayStorePurchaseActivity;
import com.velbetec.payments.playstore.pojos.InAppBillingResult;

import java.util.ArrayList;
import java.util.List;

public class PlaystoreUtils extends BillingServiceProvider {
    private static final String TAG = "PlaystoreUtils";
    private static final PlaystoreUtils mInstance = new PlaystoreUtils();
    /**
     * Intent extra keys shared with PlayStorePurchaseActivity, which reads the same constants.
     */
    public final static String LMS_SESSION_ID_KEY =
            "LMS_SESSION_ID";
    public final static String PURCHASE_PLAN_KEY =
            "PURCHASE_PLAN_KEY";
    public final static String USER_NAME_KEY =
            "USER_NAME_KEY";
    /**
     * Set by each doPurchase call and read by PlayStorePurchaseActivity. Only one purchase
     * listener exists at a time, so starting a second purchase replaces the first one's listener.
     */
    public static BuyResultListener msListener;

    public static PlaystoreUtils getInstance(){
        return mInstance;
    }

    @Override
    public void doPurchase(Activity activity, PurchasePlan plan, BuyResultListener listener,
            String lmsSessionId, String username)
    {
        Intent i = new Intent(activity, PlayStorePurchaseActivity.class);

        msListener = listener;

        SpLog.d(TAG, "Starting PlayStorePurchaseActivity with purchase plan: %s", plan);
        // The plan goes in its Object array form, which the activity rebuilds with the
        // PurchasePlan constructor.
        i.putExtra(PURCHASE_PLAN_KEY, plan.toObjectArray());
        i.putExtra(LMS_SESSION_ID_KEY, lmsSessionId);
        i.putExtra(USER_NAME_KEY, username);

        activity.startActivity(i);
    }

    /**
     * This will create a payment button to buy the given PurchasePlan using the Playstore.
     */
    @Override
    public View createPurchaseButton(final Activity activity, final PurchasePlan plan, BuyResultListener listener, String lmsSessionId,
            String username, ViewGroup.LayoutParams buttonLP) {
        // The button is built with the application context, while a click still starts the
        // purchase from the given activity.
        final Context appContext = activity.getApplicationContext();
        UiObjectCreator uiMarketCreator = new UiObjectCreator() {
            @Override
            protected Object buildObjectNow(Activity ignored) {
                Button mMarketPaymentButton = new Button(appContext);
                mMarketPaymentButton.setLayoutParams(buttonLP);
                mMarketPaymentButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doPurchase(activity, plan, listener, lmsSessionId, username);
                    }
                });
                mMarketPaymentButton.setText("Buy via Android Playstore");
                return mMarketPaymentButton;
            }
        };
        // createObject returns Object, so the built button is cast back to View.
        return (View) uiMarketCreator.createObject(activity);
    }

    /**
     * In case a purchase is pending because of a failed attempt to send it to the server,
     * you call this method so as to provide the opportunity for such data to be sent through again.
     * @param lmsSessionId - the session id of the user holding the pending purchases
     * @param csvData - the purchase data previously cached locally
     * @return - true in case purchase successfully sent to the server; false else
     */
    @Override
    public boolean retryPurchase(String lmsSessionId, String csvData) {
        boolean retVal = true;
        // csvData must hold at least three @@-separated parts, the third one numeric. For example,
        // "abc@@xyz@@42" gives signed data "abc", signature "xyz" and plan 42. Parsing sits
        // outside the try, so malformed data throws instead of returning false.
        String[] data = csvData.split("@@");
        String signedData = data[0];
        String signature = data[1];
        long planId = Long.parseLong(data[2]);
        // Any exception from the server call is printed and makes the method return false.
        try {
            Purchase.AndroidMarketInAppPurchaseDone(lmsSessionId, signedData, signature, planId);
        } catch (Exception e) {
            e.printStackTrace();
            retVal= false;
        }
        return retVal;
    }
	
	@Override
	public String getStoreUrlForApp(Context ctx) {
		// Formats the store URL resource with this app's package name.
		return ctx.getString(R.string.market_store_url_format, ctx.getPackageName());
	}

	@Override
	public void setProductsDetails(Context ctx, final IProductsDetailsHolder holder, final PurchasePlan[] plans) {
		// This helper only queries products, so its verifyPurchase just returns null.
		final InAppBillingHelper helper = new InAppBillingHelper(ctx, null) {
			@Override
			public PurchaseVerificationResult verifyPurchase(String signedData, String signature) {
				return null;
			}
		};
		final List<String> skus = new ArrayList<String>();
        // SKUs are added in plan order, so skus.get(i) is the id just added for plans[i].
        for (int i = 0; i < plans.length; i++) {
        	skus.add(plans[i].BillerPlanId);
            SpLog.i(TAG, "Adding sku: " + skus.get(i));
        }
		// Setup and the inventory query are both asynchronous, and if either fails the holder is
		// never called.
		helper.startSetup(new InAppBillingHelper.OnInAppBillingSetupFinishedListener() {
			
			@Override
			public void onInAppBillingSetupFinished(InAppBillingResult result) {
				SpLog.i(TAG, "Response Code Of Setup Is: " + String.valueOf(result.getResponse()));
				SpLog.i(TAG, "Message Of Setup Is: " + result.getMessage());				
				if (result.isSuccess()) {
					SpLog.i(TAG, "Setup successful");
					// Getting all available products details for the store
		        	helper.queryInventoryAsync(true, skus, new InAppBillingHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(InAppBillingResult result, Inventory inv) {
							SpLog.i(TAG, "Response Code Of Inventory Is: " + String.valueOf(result.getResponse()));
							SpLog.i(TAG, "Message Of Inventory Is: " + result.getMessage());
							if (result.isSuccess())
							{
								SpLog.i(TAG, "Inventory successful");
								for (String key: inv.getAllSkuDetails().keySet())
								{
									SpLog.i(TAG, "Key is: " + key);
									SpLog.i(TAG, "Got " + inv.getAllSkuDetails().get(key));
								}
								// The holder gets the inventory's whole SKU-to-details map in a
								// single call.
								holder.setProductsDetails(inv.getAllSkuDetails());
							}
						}
					});
				}
				
			}
		});
		
	}
}
