/*
 * Runs one Play Store purchase as a screen with no layout of its own. It reads the plan, session
 * id and user name from the launching intent, builds a BillingService and, once setup succeeds,
 * starts the purchase flow with a spinner shown. The store's answer comes back through
 * onActivityResult and is handed to the billing service on a background thread. It ends in
 * mPurchaseFinishedListener, which reports to the static listener held by PlaystoreUtils and
 * closes the activity. PlaystoreUtils.doPurchase must set that listener before this activity
 * starts.
 */
package com.velbetec.payments.playstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.R;
import com.velbetec.payments.playstore.pojos.InAppBillingResult;
import com.velbetec.payments.playstore.pojos.Purchase;
import com.velbetec.payments.playstore.utils.BillingService;
import com.velbetec.payments.playstore.utils.InAppBillingHelper;
import com.velbetec.payments.playstore.utils.PlaystoreUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStorePurchaseActivity extends Activity {
	/**
	 * Spinner shown from purchaseItem until a result arrives. It is dismissed in onActivityResult,
	 * on failure and in onDestroy, so it never outlives the activity window.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Dialog id for the cannot-connect dialog; onCreateDialog also handles id 3.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private final static String TAG = "SP PlayStorePurchaseActivity";

	private PurchasePlan mPlanToBuy;
	private BillingService mBillingService;
	private String mLmsSessionId;
	private String mUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The plan arrives as an Object array extra, built by PurchasePlan.toObjectArray in
		// PlaystoreUtils.doPurchase, and is rebuilt here.
		mPlanToBuy = new PurchasePlan((Object[]) getIntent().getSerializableExtra(PlaystoreUtils.PURCHASE_PLAN_KEY));
		mLmsSessionId = getIntent().getStringExtra(PlaystoreUtils.LMS_SESSION_ID_KEY);
		mUsername = getIntent().getStringExtra(PlaystoreUtils.USER_NAME_KEY);
		// The service is bound to this session id and plan, which it uses when verifying the
		// purchase and when caching it for a retry.
		mBillingService = new BillingService(this, mLmsSessionId, mPlanToBuy);
		mBillingService.enableDebugLogging(true, TAG);

		// Setup is asynchronous; only a successful result moves on to purchaseItem.
		mBillingService.startSetup(new InAppBillingHelper.OnInAppBillingSetupFinishedListener() {
			@Override
			public void onInAppBillingSetupFinished(InAppBillingResult result) {
				SpLog.d(TAG, "Setup finished.");
				if (result.isSuccess()) {
					Log.d(TAG, "Setup successful.");
					purchaseItem();
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected String getAnalyticsPageName() {
		return "PlayStore Purchase";
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			SpLog.d(TAG, "onNewIntent was called with new purchase plan");
			mPlanToBuy = new PurchasePlan(
					(Object[]) intent.getSerializableExtra(PlaystoreUtils.PURCHASE_PLAN_KEY));
		}
	}

	public void purchaseItem() {

		String billerPlanId;
		// With the sandbox preference on, the store's fixed test product id replaces the plan's
		// biller id. The payload still records the real plan id.
		if (BillingServiceProvider.getUseSandboxPreferenceValue(this)) {
			billerPlanId = "android.test.purchased";
		} else {
			billerPlanId = mPlanToBuy.BillerPlanId;
		}
		// Developer payload sent with the purchase, shaped like {"user":..., "plan_id":...,
		// "biller_plan_id":...}. A JSONException is only printed, and the payload goes out with
		// whatever fields were already added.
		JSONObject devPayload = new JSONObject();
		try {
			devPayload.put("user", mUsername);
			devPayload.put("plan_id", mPlanToBuy.PlanId);
			devPayload.put("biller_plan_id", billerPlanId);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		mProgressDialog = SpinnerDialogCreator.createSpinnerDialog(
				0, this, "", getText(R.string.purchase_spinner_text));
		mProgressDialog.show();

		// Request code 1 and the listener go to the helper. The store's reply arrives in
		// onActivityResult, which routes it back to the helper.
		mBillingService.launchPurchaseFlow(this, billerPlanId, 1, mPurchaseFinishedListener, devPayload.toString());

	}

	/**
	 * Final step of each purchase that reaches the store. Success and the -1005, 7 and -1003
	 * failure codes finish the activity, while any other failure code only logs and dismisses the
	 * spinner.
	 */
	private InAppBillingHelper.OnInAppBillingPurchaseFinishedListener mPurchaseFinishedListener = new InAppBillingHelper.OnInAppBillingPurchaseFinishedListener() {
		@Override
		public void onInAppBillingPurchaseFinished(InAppBillingResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			int responseCode  = result.getResponse();
			if (result.isFailure()) {
				// user canceled
				if (responseCode  == -1005) {
					SpLog.d(TAG, "user canceled purchase");
					PlaystoreUtils.msListener.onBuyFailed();
					finish();
				} else if (responseCode  == 7) {
					// silently close the current activity, you already own
					// this.
					finish();
				// verification failed
				}else if (responseCode  == -1003) {
					// The first exception recorded during verification is reported through
					// onBuyVelbeTecServerFailed; if there is none, the failure is a plain
					// onBuyFailed.
					if (result.getVerificationResult() != null &&
							result.getVerificationResult().getExceptions().size() > 0) {
						PlaystoreUtils.msListener.onBuyVelbeTecServerFailed(
								(Exception) result.getVerificationResult().getExceptions().get(0));
					} else {
						PlaystoreUtils.msListener.onBuyFailed();
					}
					finish();
				} else
				{
					SpLog.d(TAG, "purchase failed");
				}

				if (mProgressDialog != null)
					mProgressDialog.dismiss();
			} else {
				SpLog.d(TAG, "purchase was successfully sent to server");
				PlaystoreUtils.msListener.onBuySuccessful();

				finish();
			}
		}
	};

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The spinner closes as soon as the store returns, before the result is processed.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		// handleActivityResult runs on an AsyncTask worker thread rather than the UI thread, and
		// its boolean return value is ignored.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return mBillingService.handleActivityResult(requestCode, resultCode, data);
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		// The null check covers an onCreate that threw before the service was built.
		if (mBillingService != null)
			mBillingService.dispose();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the ids matched below set hasListener, so an unknown id returns null without
		// touching the dialog.
		boolean hasListener = false;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID: {
			dialog = createDialog(R.string.market_cannot_connect_title,
					R.string.market_cannot_connect_message);
			hasListener = true;
			break;
		}
		// billing not supported
		case 3: {
			dialog = createDialog(R.string.market_billing_not_supported_title,
					R.string.market_billing_not_supported_message);
			hasListener = true;
			break;
		}
		}
		if (hasListener) {
			// Dismissing either dialog, through OK or Learn more, reports a failed buy and closes
			// the activity.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PlaystoreUtils.msListener.onBuyFailed();
					finish();
				}
			});
		}
		return dialog;
	}

	/**
	 * Fills the %lang% and %region% placeholders from the default locale, lower-cased. For
	 * example, with locale en_US, ".../%lang%_%region%" becomes ".../en_us". Strings without
	 * either placeholder come back unchanged.
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase(
					locale));
			str = str.replace("%region%", locale.getCountry().toLowerCase(
					locale));
		}
		return str;
	}

	private Dialog createDialog(int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion(getString(R.string.market_help_url));
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is not cancelable, so Back cannot close it. OK just dismisses it, and Learn
		// more opens the localised help URL.
		builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning)
		.setMessage(messageId).setCancelable(false).setPositiveButton(android.R.string.ok, null)
		.setNegativeButton(R.string.market_learn_more_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
				startActivity(intent);
			}
		});
		return builder.create();
	}
}
