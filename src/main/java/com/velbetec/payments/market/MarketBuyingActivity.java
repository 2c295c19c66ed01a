/*
 * Drives an Android Market in-app purchase for one plan and reports the result through the
 * listener that MarketUtils.doPurchase stored. onCreate reads the plan, session id and username
 * from the intent extras, creates a billing service and an observer on a UI-thread handler,
 * registers the observer with ResponseHandler and checks billing support. When the observer learns
 * that billing is supported, it sends the purchase request with a JSON payload and shows a
 * spinner. Purchase state callbacks dismiss the spinner, call the listener and finish the
 * activity. The observer is registered between onStart and onStop, and onDestroy dismisses the
 * spinner and unbinds the service.
 */
package com.velbetec.payments.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketBuyingActivity extends Activity {
	
	private static final String TAG = "SP MarketBuyingActivity";
	
	private Handler mHandler;
	private BillingService mBillingService;
	
	private PurchasePlan mPlanToBuy;
	private String mLmsSessionId;
	private String mUsername;
	
	private MyPurchaseObserver mPurchaseObserver;
	private ProgressDialog mProgressDialog;

    private final static int DIALOG_CANNOT_CONNECT_ID = 1;
    private final static int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private final static String DB_INITIALIZED = "db_initialized";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The plan arrives as the Object[] that MarketUtils.doPurchase builds with
		// plan.toObjectArray(), and is rebuilt into a PurchasePlan here.
		mPlanToBuy = new PurchasePlan((Object[])getIntent().getSerializableExtra(MarketUtils.PURCHASE_PLAN_KEY));
		mLmsSessionId = getIntent().getStringExtra(MarketUtils.LMS_SESSION_ID_KEY);
		mUsername = getIntent().getStringExtra(MarketUtils.USER_NAME_KEY);
		
		 // Create a handler on the UI thread that we'll use when handling
        // messages received from the Android Market application.
        mHandler = new Handler();

        mPurchaseObserver = new MyPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        ResponseHandler.register(mPurchaseObserver, mLmsSessionId, mPlanToBuy);

        // Only a false return is handled here, with a dialog that finishes the activity on
        // dismiss; the purchase itself starts from MyPurchaseObserver.onBillingSupported.
        if(!mBillingService.checkBillingSupported())
        {
        	showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	 protected String getAnalyticsPageName()
	 {
	   return "market_buying";
	 }
	
	/**
     * We use this to switch between purchase plans. Called on calls to startActivity() from <code>doPurchase</code>
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	if (intent != null)
    	{	
    		SpLog.d(TAG, "onNewIntent was called with new purchase plan");
    		// Only the plan is replaced; the session id and username from the first intent stay in
    		// use, and no new purchase request is sent here.
    		mPlanToBuy = new PurchasePlan((Object[])intent.getSerializableExtra(MarketUtils.PURCHASE_PLAN_KEY));
    	}
    }
	
	public void onUserClickedBuyButton()
	{
		// Payload sent with the purchase request, e.g.
		// {"user":"u","plan_id":5,"biller_plan_id":"x"}; JSONObject.put with a null value removes
		// the key, so a null username leaves "user" out.
		JSONObject jObject = new JSONObject();
		try
		{
			jObject.put("user", mUsername);
			jObject.put("plan_id", mPlanToBuy.PlanId);
			jObject.put("biller_plan_id", mPlanToBuy.BillerPlanId);
		}
		catch (JSONException e)
		{
			// Should never happen.
			e.printStackTrace();
		}		
		// The spinner is dismissed on a failed request below, in the observer's response and state
		// callbacks, or in onDestroy.
		mProgressDialog = SpinnerDialogCreator.createSpinnerDialog(0, this, "", getText(R.string.purchase_spinner_text));
		mProgressDialog.show();
		if (!mBillingService.requestPurchase(mPlanToBuy.BillerPlanId, jObject.toString()))
		{
			mProgressDialog.dismiss();
			showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
		}
	}
	
	/**
	 * getPreferences is private to this activity, so DB_INITIALIZED is set only by a RESULT_OK
	 * restore response here; until then, every supported-billing callback asks for a restore.
	 */
	private void restoreDatabase() {
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized)
        {
            mBillingService.restoreTransactions();
        }
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Paired with unregister in onStop, so the observer is registered only while the activity
		// is started.
		ResponseHandler.register(mPurchaseObserver, mLmsSessionId, mPlanToBuy);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
        ResponseHandler.unregister(mPurchaseObserver);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Dismissing here keeps the spinner from staying attached to a destroyed activity window.
		if (mProgressDialog != null) mProgressDialog.dismiss();
		
		if (mBillingService != null) mBillingService.unbind();
	}
	
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Both known ids set finishOnDismiss, so closing either dialog, including with its OK
        // button, ends the activity; an unknown id returns null.
        boolean finishOnDismiss = false;
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_CANNOT_CONNECT_ID:
            dialog = createDialog(R.string.market_cannot_connect_title, R.string.market_cannot_connect_message);
            finishOnDismiss = true;
            break;
        case DIALOG_BILLING_NOT_SUPPORTED_ID:
            dialog = createDialog(R.string.market_billing_not_supported_title, R.string.market_billing_not_supported_message);
            finishOnDismiss = true;
            break;
        }
        if (finishOnDismiss)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    finish();
                }
            });
        }

        return dialog;
    }

    private String replaceLanguageAndRegion(String str)
    {
        // Example: with locale en_US, "/%lang%/%region%/" becomes "/en/us/"; strings without
        // either token are returned unchanged.
        if (str.contains("%lang%") || str.contains("%region%"))
        {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    private Dialog createDialog(int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion(getString(R.string.market_help_url));
		final Uri helpUri = Uri.parse(helpUrl);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId).setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.market_learn_more_button,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int i)
							{
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								startActivity(intent);
							}
						});
		return builder.create();
	}
    
    /**
     * Observer built with the activity's UI-thread handler; it starts the purchase once billing is
     * confirmed and turns final purchase states into listener calls.
     */
    private class MyPurchaseObserver extends PurchaseObserver
    {
    	public MyPurchaseObserver(Handler handler)
    	{
    		super(MarketBuyingActivity.this, handler);
    	}
    	
    	@Override
        public void onBillingSupported(boolean supported) {
            SpLog.d(TAG, "supported: " + supported);
            if (supported) {
                // The purchase request follows at once, without waiting for the restore response.
                restoreDatabase();
                
                onUserClickedBuyButton();
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                finish();
            }
        }
    	
    	@Override
        public void onPurchaseStateChange(MarketBillingConstants.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload)
    	{
            SpLog.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            // The spinner is dismissed for every state, but only PURCHASED, CANCELED and
            // NOT_VERIFIED call the listener and finish; other states leave the activity open.
            if (mProgressDialog != null) mProgressDialog.dismiss();
            
            // TODO: change callbacks to receive more info about what went wrong
            if (purchaseState == MarketBillingConstants.PurchaseState.PURCHASED)
            {
            	// msListener is the static listener set by the most recent MarketUtils.doPurchase
            	// call.
            	MarketUtils.msListener.onBuySuccessful();
            	finish();
            }
            else if (purchaseState == MarketBillingConstants.PurchaseState.CANCELED)
            {
            	MarketUtils.msListener.onBuyFailed();
            	finish();
            }
            else if(purchaseState == MarketBillingConstants.PurchaseState.NOT_VERIFIED)
            {
            	// NOT_VERIFIED passes a null exception to the server-failure callback.
            	MarketUtils.msListener.onBuyVelbeTecServerFailed(null);
            	finish();
            }
            
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, MarketBillingConstants.ResponseCode responseCode)
        {
            SpLog.d(TAG, request.mProductId + ": " + responseCode);
            // RESULT_OK only means the request was sent; the outcome arrives later through
            // onPurchaseStateChange.
            if (responseCode == MarketBillingConstants.ResponseCode.RESULT_OK)
            {
                SpLog.d(TAG, "purchase was successfully sent to server");
            }
            else if (responseCode == MarketBillingConstants.ResponseCode.RESULT_USER_CANCELED)
            {
                SpLog.d(TAG, "user canceled purchase");
                if (mProgressDialog != null) mProgressDialog.dismiss();
            }
            else
            {
                // Cancel and other failure codes dismiss the spinner but neither call the listener
                // nor finish the activity.
                SpLog.d(TAG, "purchase failed");
                if (mProgressDialog != null) mProgressDialog.dismiss();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                MarketBillingConstants.ResponseCode responseCode)
        {
            if (responseCode == MarketBillingConstants.ResponseCode.RESULT_OK)
            {
                SpLog.d(TAG, "completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
            else
            {
                SpLog.d(TAG, "RestoreTransactions error: " + responseCode);
                // A failed restore finishes the activity, even when a purchase request was already
                // sent after restoreDatabase.
                finish();
            }
        }
    }
	
}
