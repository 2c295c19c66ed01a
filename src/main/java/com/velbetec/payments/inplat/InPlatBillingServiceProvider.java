/*
 * Sends an in-platform purchase to the LMS Purchase service off the UI thread and reports the
 * outcome to a BuyResultListener. doPurchase runs Purchase.MegaphonePurchase in an AsyncTask's
 * background step, which records the success flag, LMS error code, exception and a retry flag in
 * the task's own fields. onPostExecute then reads those fields on the UI thread and calls exactly
 * one listener callback. Failures flagged for retry first store the session id and plan id in the
 * default shared preferences, and retryPurchase always returns false.
 */
package com.velbetec.payments.inplat;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;

import java.io.IOException;

import org.xml.sax.SAXException;

public class InPlatBillingServiceProvider extends BillingServiceProvider
{
	private static final String TAG = "SP_MegaphoneBillingServiceProvider";
	
	/**
	 * Eagerly created shared instance; it holds no per-purchase state because each call keeps its
	 * state inside its own AsyncTask.
	 */
	private static final InPlatBillingServiceProvider mInstance = new InPlatBillingServiceProvider();
	
	public static InPlatBillingServiceProvider getInstance() { return mInstance; }
	
	@Override
	public void doPurchase(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId, final String username)
	{
		new AsyncTask<Void, Void, Void>() {

			// These fields are written in doInBackground and read in onPostExecute, which
			// AsyncTask runs after the background step finishes.
			boolean success = false;
			boolean saveForRetry = false;
			// Stays -1 unless an LMS service exception supplies a code, so -1 is what gets stored
			// for SAX, I/O or other failures.
			int errorCode = -1;
			Exception ex = null;
			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				try
				{
					success = Purchase.MegaphonePurchase(lmsSessionId, plan.PlanId);
				}
				catch(FailedLmsServiceCallException e)
				{
					errorCode = e.getLmsErrorCode();					
					success = false;
					// LMS error codes 104 and 103 are not saved for retry and go to
					// onBuyVelbeTecServerFailed. Every other LMS code, and any parse, I/O or
					// other exception, is saved for retry.
					saveForRetry = errorCode == 104 || errorCode == 103 ? false : true;
					SpLog.exception(TAG, e);
					ex = e;
				}
				catch(SAXException e)
				{
					success = false;
					saveForRetry = true;
					SpLog.exception(TAG, e);
					ex = e;
				}
				catch (IOException e)
				{
					success = false;
					saveForRetry = true;
					SpLog.exception(TAG, e);
					ex = e;
				} 
				catch(Exception e)
				{
					success = false;
					saveForRetry = true;
					SpLog.exception(TAG, e);
					ex = e;
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void unused)
			{
				// If MegaphonePurchase returns false without throwing, saveForRetry stays false,
				// so onBuyVelbeTecServerFailed gets a null exception.
				if (!success && saveForRetry)
				{
					// Example: session "abc" and plan 7 give "abc@@7"; String.valueOf turns a null
					// session id into "null" instead of throwing.
					String data = String.valueOf(lmsSessionId) + "@@" +
									String.valueOf(plan.PlanId);

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("com.velbetec.lms.services.PURCHASE_DATA", data);
					editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", errorCode);
					// commit writes synchronously before onBuyFailed runs, so the retry data is
					// already saved when the listener is called.
					editor.commit();
					
					listener.onBuyFailed();
				}
				else if (!success && !saveForRetry)
				{
					listener.onBuyVelbeTecServerFailed(ex);
				}
				else if (success)
				{
					listener.onBuySuccessful();
				}
				

			}

		}.execute();
		
	}
	
	@Override
	public boolean retryPurchase(String lmsSessionId, String csvData)
	{
		// there's actually no retry for inplat
		return false;
	}

}
