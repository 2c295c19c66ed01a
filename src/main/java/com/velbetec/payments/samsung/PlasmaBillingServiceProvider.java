/*
 * Runs Samsung Plasma in-app purchases for a plan and reports the outcome to a BuyResultListener.
 * doPurchase, called directly or from the button built by createPurchaseButton, stores the
 * listener, session, plan and a fresh transaction ID in fields of the one shared instance, then
 * asks Plasma to buy the item. Plasma calls back onPurchaseItemInitialized with a ticket and
 * onPurchaseItemFinished with the result. On success, verifyPayment reports the payment and ticket
 * to the LMS server on a background thread. If that fails, it saves a "@@"-joined record in shared
 * preferences so retryPurchase can resend it later.
 */
package com.velbetec.payments.samsung;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;

import java.util.ArrayList;

public class PlasmaBillingServiceProvider extends BillingServiceProvider implements PlasmaListener {	
	private static final String TAG = "SP_Plasma";
	
	/**
	 * Set by onPurchaseItemInitialized; verifyPayment reads its verify URL, three params and
	 * purchase ID.
	 */
	private PurchaseTicket ticket;
	/**
	 * Compared against each Plasma callback's ID; replaced every time doPurchase or
	 * createPurchaseButton runs, so only the latest purchase is accepted.
	 */
	private int mTransactionId;
	private PurchasePlan mPlan;
	private String mSessionId;

	/**
	 * Lock object used for synchronized access to the transaction ID
	 */
	private static final Object mTransactionIdMonitor = new Object();
	/**
	 * Eagerly created single instance, so every caller shares the purchase fields below.
	 */
	private static final PlasmaBillingServiceProvider mInstance = new PlasmaBillingServiceProvider();
	
	
	/**
	 * Provides a singleton instance for the static provider
	 * @return singleton instance for BillingServiceProvider
	 */
	public static PlasmaBillingServiceProvider getInstance() {
		return mInstance;
	}
	
	/**
	 * Returns the stored counter and saves counter + 1, so the first call gives 0 and the next 1,
	 * and IDs keep rising across restarts. The monitor stops two callers from reading the same
	 * value. mCtx must already be set, which both callers do just before calling.
	 */
	private int getUniqueTransactionId() {
		String key = mCtx.getResources().getString(R.string.samsung_transaction_id_key);
        synchronized (mTransactionIdMonitor) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mCtx);
            int res = sp.getInt(key, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key, res + 1);
            editor.commit();
            return res;
        }
	}

    private BuyResultListener mBuyListener;
	
	@Override
	public void doPurchase(Activity activity,
			PurchasePlan plan, 
			BuyResultListener listener, 
			String lmsSessionId,
			String username) {
		mBuyListener = listener;
		mCtx = activity.getApplicationContext();
		mTransactionId = getUniqueTransactionId();
		mSessionId = lmsSessionId;
		mPlan = plan;
		// Only created here; verifyPayment shows it once the purchase succeeds.
		mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, activity, "", activity.getText(R.string.purchase_spinner_text));
		
		Plasma plasma = new Plasma(activity.getResources().getString(R.string.samsung_item_group_id), activity);
	    plasma.setPlasmaListener(this);
	    // The sandbox flag is applied to this Plasma object before the purchase request is sent.
	    determineIfSandbox(activity, plasma);		
	    plasma.requestPurchaseItem(mTransactionId, plan.BillerPlanId);
	}
	
	private ProgressDialog mSpinner;
	private Context mCtx;

	@Override
	public View createPurchaseButton(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId, final String username, final ViewGroup.LayoutParams buttonLP) {
		final Context appContext = activity.getApplicationContext();
		mBuyListener = listener;
		mCtx = appContext;
		// A transaction ID is drawn here too, but a click runs doPurchase, which draws another and
		// overwrites these fields.
		mTransactionId = getUniqueTransactionId();
		mSessionId = lmsSessionId;
		mPlan = plan;
		
		UiObjectCreator uiObjectCreator = new UiObjectCreator() {
			@Override
			protected Object buildObjectNow(final Activity activity) {
				mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, activity, "", activity
						.getText(R.string.purchase_spinner_text));

				Button paymentButton = new Button(appContext);
				paymentButton.setLayoutParams(buttonLP);
				
				paymentButton.setOnClickListener(new View.OnClickListener() {
			
					@Override
					public void onClick(View arg0) {
						doPurchase(activity, plan, listener, lmsSessionId, username);
					}

				});

				return paymentButton;
			}
		};

		return (View) uiObjectCreator.createObject(activity);
	}
	
	@Override
	public boolean retryPurchase(String lmsSessionId, String csvData) {
		// Expects paymentId@@planId@@verifyUrl@@purchaseId as written by verifyPayment; for
		// example "p1@@42@@u@@t9" gives plan ID 42 and purchase ID "t9".
		String[] dataArray = csvData.split("@@");
		boolean isSucceeded = false;
		String paymentId = dataArray[0];
		long planId = Long.parseLong(dataArray[1]);
		String verifyUrl = (dataArray[2]);
		String purchaseId = (dataArray[3]);
		try {
			// Any exception from the server call is reported as a false result rather than thrown.
			isSucceeded = Purchase.SamsungInAppPurchaseDone(lmsSessionId, paymentId, planId, verifyUrl, purchaseId);
		} catch (Exception e) {
			isSucceeded = false;
			e.printStackTrace();
		}
		return isSucceeded;
	}

	@Override
	public String getStoreUrlForApp(final Context context) {
		return context.getString(R.string.samsung_store_url_format, context.getPackageName());
	}

	@Override
	public void onItemInformationListReceived(int transactionId, int mResultType, ArrayList<ItemInformation> itemInformationList) {

	}

	/**
	 * Checks the global preferences for developer flag (Samsung Plasma sandbox vs real) and apply it to
	 * the Plasma object.
	 * 
	 * @param context context used to read the preferences
	 * @param mPlasma the Plasma object to configure
	 */
	private void determineIfSandbox(Context context, Plasma mPlasma) {
		boolean useSandbox = getUseSandboxPreferenceValue(context);
		SpLog.d(TAG, "Use Plasma sandbox = "+useSandbox+".");
	    // 1 selects the sandbox, 0 the real store.
	    mPlasma.setDeveloperFlag(useSandbox ? 1 : 0);
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int resultType, final PurchasedItemInformation receipt2) {
		// Drops callbacks for any other transaction, such as a late result for an earlier purchase
		// that a newer one has replaced.
		if (transactionId != mTransactionId) {
			SpLog.w(TAG, "Current transaction ID is %s but received %s.", mTransactionId, transactionId);
			return;
		}
		switch (resultType) {
		// Only result type 0 counts as success; every other value goes to onBuyFailed.
		case 0: // success
			verifyPayment(transactionId, receipt2);
	    	break;
		default:
			SpLog.i(TAG, "Purchase unsuccessful - status " + resultType);
			mBuyListener.onBuyFailed();
			break;
		}
	}

	private void printReceipt(PurchasedItemInformation receipt) {
		SpLog.v(TAG, String.format("Plasma purchase complete: ItemName: %s ItemID: %s PaymentID: %s", receipt.getItemName(), receipt.getItemId(),
				receipt.getPaymentId()));
	}
	
	public void verifyPayment(int transactionId, final PurchasedItemInformation receipt) {

		printReceipt(receipt);
		mSpinner.show();
    	
		// Captured so the background thread reads the context held when verification began.
		final Context ctx = mCtx;
	    	new AsyncTask<Void, Void, Exception>() {
	    		@Override
	    		protected Exception doInBackground(Void... params) {
	    			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
	    			SharedPreferences.Editor editor = preferences.edit();
	    			String verifyUrl = "";
	    			//try 1 time to verify the purchase; on failure store the data for a later retry
	    			try {
			    		waitInitialize();
			    		// The URL is built before the server call so a failure stores it in the
			    		// retry record; a failure before this line leaves it empty in the record.
			    		verifyUrl = ticket.getVerifyUrl() + "?param1=" + ticket.getParam1() + "&param2=" + ticket.getParam2() + "&param3=" + ticket.getParam3();
						Purchase.SamsungInAppPurchaseDone(mSessionId, receipt.getPaymentId(), mPlan.PlanId, verifyUrl, ticket.getPurchaseId());
						// After a successful report, any pending retry record and its error code
						// are cleared.
						if(preferences.contains("com.velbetec.lms.services.PURCHASE_DATA"))
		    				editor.remove("com.velbetec.lms.services.PURCHASE_DATA");
						if(preferences.contains("com.velbetec.lms.services.LMS_ERROR_CODE"))
		    				editor.remove("com.velbetec.lms.services.LMS_ERROR_CODE");
					} catch (FailedLmsServiceCallException e1) {
						// LMS error codes 103 and 104 store no retry record; any other code stores
						// the record and that code.
						int errorCode = e1.getLmsErrorCode();
						// no retry for error codes 104 and 103
						if(errorCode != 104 && errorCode != 103){
			    			String paramData = receipt.getPaymentId() + "@@" +mPlan.PlanId + "@@" + verifyUrl + "@@" + ticket.getPurchaseId();
			    			editor.putString("com.velbetec.lms.services.PURCHASE_DATA", paramData);
			    			editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", errorCode);
						}
						mSpinner.dismiss();
	    				e1.printStackTrace();
	    				return e1;
					} catch (Exception e) {
			    		// Non-LMS failures are saved for retry with error code -1.
			    		String paramData = receipt.getPaymentId() + "@@" + mPlan.PlanId + "@@" + verifyUrl + "@@" + ticket.getPurchaseId();
		    			editor.putString("com.velbetec.lms.services.PURCHASE_DATA", paramData);
		    			editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", -1);
		    			mSpinner.dismiss();
	    				e.printStackTrace();
	    				return e;
					} finally{
						// Commits on every path, including the early returns from the catch
						// blocks.
						editor.commit();
					}
	    			return null;
	    		}

	    		@Override
	    		protected void onPostExecute(Exception e){
	    			super.onPostExecute(e);
	    			mSpinner.dismiss();
	    			if(null != e){
	    				mBuyListener.onBuyVelbeTecServerFailed(e);
	    			} else{//success
						mBuyListener.onBuySuccessful();
					}
	    		}
	    	}.execute();
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int resultType, ArrayList<PurchasedItemInformation> purchasedItemInformationList) {

	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int resultType, PurchaseTicket purchaseTicket) {
		// Kept for verifyPayment, which builds the verify URL and retry record from it.
		ticket = purchaseTicket;
	}
}
