/*
 * Runs a BlueVia payment in three background phases, each held in mTask and started from the
 * previous phase's onPostExecute or the WebView callback. Phase 1 creates the payment client,
 * fetches a request token and loads its verification page in the WebView. When a finished page's
 * URL contains "/success/", the verifier taken from it starts phase 2, which gets an access token,
 * makes the payment and polls its status until it leaves PENDING. Only a SUCCESS status leads to
 * phase 3, which reports the transaction to the LMS and, on failure, saves retry data in shared
 * preferences. Each outcome finishes the activity and calls BlueViaUtils.msListener.
 */
package com.velbetec.payments.bluevia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bluevia.android.rest.commons.client.AbstractRestClient;
import com.bluevia.android.rest.oauth.data.RequestToken;
import com.bluevia.android.rest.oauth.data.Token;
import com.bluevia.android.rest.payment.client.BlueviaPaymentClient;
import com.bluevia.android.rest.payment.data.PaymentResult;
import com.bluevia.android.rest.payment.data.PaymentStatus;
import com.bluevia.android.rest.payment.data.ServiceInfo;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.R;

public class BlueViaPurchaseActivity extends Activity {

	private static final String TAG = "BlueViaPurchaseActivity";
	private WebView mWebView;
	private PurchasePlan mPlan;
	/**
	 * Created in phase 1, then used and closed by phase 2, so it lives across the two tasks.
	 */
	BlueviaPaymentClient mPaymentClient;
	AbstractRestClient.Mode mMode;
	/**
	 * Price in hundredths of the currency unit, as sent to BlueVia.
	 */
	private int mBlueViaAmount;
	private String mBlueViaCurrency;
	/**
	 * Filled by phase 1; its token and secret feed the access token request in phase 2.
	 */
	RequestToken mRequestToken;
	private ProgressDialog mSpinner;
	private String mLmsSessionId;

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluevia_purchase_activity);

		mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, this, "",
				getText(R.string.purchase_spinner_text));
		mSpinner.show();

		mWebView = (WebView) findViewById(R.id.web_view);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);

		ViewCompat.setLayerType(mWebView,
				ViewCompat.LAYER_TYPE_SOFTWARE, null);

		// Watches each page the verification flow loads; the spinner stays up while a page is
		// loading.
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				SpLog.d(TAG, "Started loading page: %s", url);
				mSpinner.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				mSpinner.dismiss();

				// Reads the view's current URL rather than the callback argument, and checks it
				// for the success path only when it is not null.
				String url2 = view.getUrl();
				if (url2 != null) {
					SpLog.d(TAG, "Finished loading page: %s", url2);
					String matchStr = "/success/";
					if (url2.contains(matchStr) ) {

						String[] parts = url2.split("/");
						String verifier = parts[7];
						SpLog.d(TAG, "Got verifier: %s", verifier);
						// Stops and hides the page before phase 2, so nothing more from the
						// WebView is shown.
						view.stopLoading();
						view.setVisibility(View.INVISIBLE);
						phase2_getAccessToken(verifier);
					}
				} else {
					super.onPageFinished(view, url);
				}

			}

		});

		// The plan arrives as a serialized Object array; both extra keys match the constant values
		// declared in AmazonBillingServiceProvider.
		mPlan = new PurchasePlan((Object[]) getIntent().getSerializableExtra(
				"PURCHASE_PLAN_KEY"));
		// Rounds up to whole hundredths; for example a price of 0.125 gives 12.5, which becomes
		// 13.
		mBlueViaAmount = (int) Math.ceil(mPlan.PlanPrice.doubleValue() * 100);
		mBlueViaCurrency = mPlan.PlanPriceCurrency;
		mLmsSessionId = getIntent().getStringExtra(
				"LMS_SESSION_ID");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Boolean isSandbox = getIntent().getBooleanExtra(
				"IS_SANDBOX_KEY", false);
		// Without the extra the mode is LIVE; each resume runs phase 1 again and fetches a new
		// request token.
		mMode = isSandbox ? AbstractRestClient.Mode.SANDBOX
				: AbstractRestClient.Mode.LIVE;
		phase1_getRequestToken();
	}

	// ~ Private methods
	// --------------------------------------------------------------------------------------------
	private AsyncTask<Void, Void, Void> mTask;

	private void phase1_getRequestToken() {

		mSpinner.show();

		mTask = new AsyncTask<Void, Void, Void>() {

			Exception mError;

			@Override
			protected Void doInBackground(Void... params) {
				try {
					SpLog.d(TAG, "Creating client in mode: %s",
							mMode.toString());

					// The client key and secret come from string resources.
					mPaymentClient = new BlueviaPaymentClient(
							getApplicationContext(),
							mMode,
							getApplicationContext().getString(
									R.string.bluevia_testing_key), 
									getApplicationContext().getString(R.string.bluevia_testing_secret));

					ServiceInfo servicInfo = new ServiceInfo(
							mPlan.BillerPlanId, mPlan.PlanName);

					// requestToken is an object which has token and secret
					// received from BlueVia
					mRequestToken = mPaymentClient.getRequestToken(
							mBlueViaAmount, mBlueViaCurrency, servicInfo);

				} catch (Exception e) {
					// The error is kept for onPostExecute, which finishes the activity and reports
					// onBuyFailed.
					mSpinner.dismiss();
					SpLog.exception(TAG, e);
					mError = e;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Post execute code. Load the callback url in a WebView to
				// display the BlueVia acceptance page

				mSpinner.dismiss();
				super.onPostExecute(result);

				// An exception and a missing token both end the purchase as a buy failure.
				if (mError != null) {
					finish();
					BlueViaUtils.msListener.onBuyFailed();

				} else if (mRequestToken == null) {
					finish();
					BlueViaUtils.msListener.onBuyFailed();

				} else {
					mSpinner.show();
					// Loading the verification URL hands control to the WebViewClient, which
					// starts phase 2.
					Uri verificationUri = Uri.parse(mRequestToken
							.getVerificationUrl());
					mWebView.loadUrl(verificationUri.toString());
				}

			}

		};

		mTask.execute();
	}

	private void phase2_getAccessToken(final String verifier) {

		mSpinner.show();
		mTask = new AsyncTask<Void, Void, Void>() {

			Exception mError;
			PaymentResult mResult;
			Token mToken;

			protected Void doInBackground(Void... params) {

				try {
					String token = mRequestToken.getToken();
					String secret = mRequestToken.getSecret();

					mToken = mPaymentClient.getAccessToken(token, secret,
							verifier);

					mResult = mPaymentClient.payment(mBlueViaAmount,
							mBlueViaCurrency);

					PaymentStatus status;

					// Checks the transaction status every 1500 ms, with no limit on attempts,
					// until it is no longer PENDING; an interrupt returns at once without setting
					// mError.
					while (true) {
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return null;
						}

						status = mPaymentClient.getPaymentStatus(mResult
								.getTransactionId());
						SpLog.d(TAG, "Got payment status :%s",
								status.getTransactionStatus());

						if (status.getTransactionStatus() != PaymentStatus.TransactionStatusType.PENDING)
							break;

					}

					// Copies the final status onto mResult, which onPostExecute checks for
					// SUCCESS.
					mResult.setTransactionStatus(status.getTransactionStatus());
					mResult.setTransactionStatusDescription(status
							.getTransactionStatusDescription());

				} catch (Exception e) {

					mSpinner.dismiss();
					e.printStackTrace();
					mError = e;
				} finally {

					// The client is closed after this phase whether or not it succeeded.
					mPaymentClient.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				mSpinner.dismiss();
				// *******Validate success*******
				if (mError != null) {
					finish();
					BlueViaUtils.msListener.onBuyFailed();
				} else if (mToken == null) {
					finish();
					BlueViaUtils.msListener.onBuyFailed();
				} else {
					if (mResult != null) {
						if (mResult.getTransactionStatus() == PaymentStatus.TransactionStatusType.SUCCESS) {
							phase3_getApprovePayment(mResult);

						} else {
							finish();
							BlueViaUtils.msListener.onBuyFailed();
						}

					} else {
						finish();
						BlueViaUtils.msListener.onBuyFailed();
					}

				}
			}
		};
		mTask.execute();
	}

	private void phase3_getApprovePayment(final PaymentResult result) {

		mSpinner.show();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		mTask = new AsyncTask<Void, Void, Void>() {

			Exception mError;

			@Override
			protected Void doInBackground(Void... params) {

				SharedPreferences.Editor editor = prefs.edit();

				try {
					// Reports the transaction ID together with both plan IDs to the LMS.
					Purchase.BlueInAppPurchaseDone(mLmsSessionId,
							result.getTransactionId(), mPlan.BillerPlanId,
							mPlan.PlanId);

					// remove data from shared state
					if (prefs.contains("com.velbetec.lms.services.PURCHASE_DATA")) {
						editor.remove("com.velbetec.lms.services.PURCHASE_DATA");
					}

					if (prefs.contains("com.velbetec.lms.services.LMS_ERROR_CODE")) {
						editor.remove("com.velbetec.lms.services.LMS_ERROR_CODE");
					}

				} catch (FailedLmsServiceCallException e) {
					int errorCode = e.getLmsErrorCode();
					// Error codes 103 and 104 save nothing; other codes store
					// "transactionId@@billerPlanId@@planId" with the code, a different layout from
					// the text the Amazon provider saves.
					if (errorCode != 104 && errorCode != 103) {

						String dataValue = new StringBuilder()
								.append(result.getTransactionId()).append("@@")
								.append(mPlan.BillerPlanId).append("@@")
								.append(mPlan.PlanId).toString();

						editor.putString("com.velbetec.lms.services.PURCHASE_DATA",
								dataValue);
						editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE",
								errorCode);

					}

					mSpinner.dismiss();
					e.printStackTrace();
					mError = e;

				} catch (Exception e) {

					// Any other exception is saved for retry with error code -1.
					String dataValue = new StringBuilder()
							.append(result.getTransactionId()).append("@@")
							.append(mPlan.BillerPlanId).append("@@")
							.append(mPlan.PlanId).toString();

					editor.putString("com.velbetec.lms.services.PURCHASE_DATA", dataValue);

					editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", -1);

					mSpinner.dismiss();

					e.printStackTrace();

					mError = e;

				}
				// Runs after both catch blocks, so the removals or saved data are committed on
				// every path that catches.
				editor.commit();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				mSpinner.dismiss();

				// A server failure is reported through onBuyVelbeTecServerFailed, apart from
				// the payment failures, which use onBuyFailed.
				if (mError != null) {

					finish();
					BlueViaUtils.msListener
							.onBuyVelbeTecServerFailed(mError);
				} else {
					finish();
					BlueViaUtils.msListener.onBuySuccessful();
				}
			}
		};

		mTask.execute();
	}

}
