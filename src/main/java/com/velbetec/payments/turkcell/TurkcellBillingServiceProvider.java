/*
 * Sells a plan through the Turkcell SDK, then records the purchase with the LMS. doPurchase,
 * whether called directly or from the button made by createPurchaseButton, stores the activity,
 * listener, session and plan in fields. It then looks up the SDK asset and calls buyAsset with
 * this object as the callback. The SDK answers through success, error or cancel. success runs
 * verifyPayment, which calls Purchase.Payment off the UI thread. On failure it saves
 * "billingServiceId@@planId" and an error code in the default shared preferences, in the form
 * retryPurchase parses. All callers share one instance, so a new purchase overwrites the fields of
 * the one before.
 */
package com.velbetec.payments.turkcell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;
import com.ttech.turkcellsdk.exception.SdkException;
import com.ttech.turkcellsdk.listener.PurchaseListener;
import com.ttech.turkcellsdk.manager.PurchaseManager;
import com.ttech.turkcellsdk.model.Asset;

public class TurkcellBillingServiceProvider extends BillingServiceProvider implements PurchaseListener{
	
	private static final String TAG = "SP_Turkcell";

	private static final TurkcellBillingServiceProvider mInstance = new TurkcellBillingServiceProvider();
	
	private Activity mActivity;
	private BuyResultListener mBuyListener;
	private String mSessionId;
	private PurchasePlan mPlan;
	public static TurkcellBillingServiceProvider getInstance() {
		return mInstance;
	}
	

    @Override
    public boolean retryPurchase(String lmsSessionId, String csvData) {
        // csvData uses the "@@" format that verifyPayment saves. For example "svc@@42" gives
        // billingServiceId "svc" and planId 42. A missing separator or a non-numeric id throws
        // here, outside the try, to the caller.
        String[] data = csvData.split("@@");
        String billingServiceId = data[0];
        long planId = Long.parseLong(data[1]);
        boolean res = false;
        try {
            // Any exception from the payment call is only printed, and the method returns false.
            res = Purchase.Payment(lmsSessionId, billingServiceId, planId, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;

    }

	/**
	 * Reports the finished purchase to the LMS. It reads mActivity, mSessionId, mPlan and
	 * mBuyListener, which doPurchase sets.
	 */
	public void verifyPayment()
	{
		final Context ctx = mActivity;
		new AsyncTask<Void, Void, Exception>() {

		    ProgressDialog mSpinner;
		    
		     @Override
		     protected void onPreExecute() {
		      // Created in onPreExecute, so the spinner is built and shown on the UI thread before
		      // the background work starts.
		      mSpinner=SpinnerDialogCreator.createSpinnerDialog(0, mActivity,
		          "", mActivity.getText(R.string.purchase_spinner_text));
		      mSpinner.show();
		      
		     }

		    @Override
		    protected Exception doInBackground(Void... params) {
		        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor editor = preferences.edit();
                Exception error = null;
                String data;
                try {
		            waitInitialize();
		            // Payment's return value is ignored, so success here only means the call did
		            // not throw.
		            Purchase.Payment(mSessionId, mActivity.getString(R.string.billing_service_id), mPlan.PlanId, "");
                    // A successful payment clears any saved retry data and error code.
                    if (preferences.contains("com.velbetec.lms.services.PURCHASE_DATA")) {
                        editor.remove("com.velbetec.lms.services.PURCHASE_DATA");
                    }
                    if (preferences.contains("com.velbetec.lms.services.LMS_ERROR_CODE")) {
                        editor.remove("com.velbetec.lms.services.LMS_ERROR_CODE");
                    }
		        } catch (FailedLmsServiceCallException e) {
                    error = e;
                    int errorCode = e.getLmsErrorCode();
                    //save the purchase data to the shared prefs
                    if (errorCode != 104 && errorCode != 103) {
                        // Same "id@@planId" layout that retryPurchase splits, for example
                        // "svc@@42".
                        data = mActivity.getString(R.string.billing_service_id) + "@@" + mPlan.PlanId;
                        editor.putString("com.velbetec.lms.services.PURCHASE_DATA", data);
                        editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", errorCode);
                    }
                    mSpinner.dismiss();
                    e.printStackTrace();
                } catch (Exception e) {
                    //save the purchase data to the shared prefs
                    error = e;
                    data = mActivity.getString(R.string.billing_service_id) + "@@" + mPlan.PlanId;
                    editor.putString("com.velbetec.lms.services.PURCHASE_DATA", data);
                    // -1 marks a failure that carried no LMS error code.
                    editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", -1);
                    mSpinner.dismiss();
                    e.printStackTrace();
                } finally {
                    // Committing in finally saves both the removals from the success path and the
                    // saved retry data from either catch.
                    editor.commit();
                }
		        return error;
		    }

		    @Override
		    protected void onPostExecute(Exception result) {
		        
		         super.onPostExecute(result);
		         mSpinner.dismiss();
                // A non-null result means the store succeeded but recording it with the LMS
                // failed. That goes to onBuyVelbeTecServerFailed, not onBuyFailed.
                if (result != null) {
                    mBuyListener.onBuyVelbeTecServerFailed(result);
                } else {
                    mBuyListener.onBuySuccessful();
		         }
		        
		    }
		}.execute();
	}
	
	/**
	 * Passes this class as the SDK listener. Results arrive in success, error and cancel, which
	 * use mBuyListener, set here from the listener argument. SDK exceptions are only logged, and no
	 * listener is told.
	 */
	@Override
	public void doPurchase(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId, String username) {
		mActivity = activity;
		mBuyListener = listener;
		mSessionId = lmsSessionId;
		mPlan = plan;
		try {
			PurchaseManager purchaseManager = PurchaseManager.newInstance();
			// The asset is looked up by the application id resource and the plan's BillerPlanId.
			Asset asset = purchaseManager.getAssetInfo(activity.getString(R.string.turkcell_application_id), plan.BillerPlanId);
			// Passing this makes the SDK report back through success, error and cancel below.
			purchaseManager.buyAsset(asset, activity, this);    
		} catch (SdkException e) {
			SpLog.exception(TAG, e);
        } catch (Exception e) {
			SpLog.exception(TAG, e);
		}
    }

	@Override
	public View createPurchaseButton(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId, final String username, final ViewGroup.LayoutParams buttonLP) {
        // These fields feed the SDK callbacks; doPurchase sets them again for the plan it buys.
        mActivity = activity;
        mBuyListener = listener;
        mSessionId = lmsSessionId;
        mPlan = plan;
        final Context appContext = activity.getApplicationContext();
        UiObjectCreator ui = new UiObjectCreator() {
            
            @Override
            protected Object buildObjectNow(final Activity activity) {

                Button paymentButton = new Button(appContext);
                paymentButton.setLayoutParams(buttonLP);
                
                paymentButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The click uses the values captured when the button was built. doPurchase
                        // stores them in the fields again, so the last button clicked decides the
                        // state the callbacks see.
                        doPurchase(activity, plan, listener, lmsSessionId, username);
                    }
                });
                return paymentButton;
            }
        };
        
        return (View) ui.createObject(activity);
    }


	@Override
	public void success() {
		// verifyPayment works on the fields from the most recent doPurchase or
		// createPurchaseButton call.
		verifyPayment();
	}

	@Override
	public void error(String description) {
		SpLog.e(TAG, "Turkcell Purchase failed: " + description);
		mBuyListener.onBuyFailed();
	}

	@Override
	public void cancel() {
		SpLog.i(TAG, "Turkcell Purchase canceled.");
		mBuyListener.onBuyFailed();
	}
	
}
