/*
 * Buys a plan through carrier billing in two HTTP steps. The first is an authorization request
 * whose 302 redirect carries a one-time code; the second asks the LMS server to make a one-time
 * charge with that code. doPurchase reads its settings on the calling thread and passes them, as
 * four strings, to an AsyncTask that does the network work in the background. The task's Integer
 * result and its stored exception together decide which listener callback is made. retryPurchase
 * does no work and reports false.
 */
package com.velbetec.payments.deutschetelekom;

import android.app.Activity;
import android.os.AsyncTask;

import com.velbetec.common.http.HttpRequest;
import com.velbetec.common.http.HttpResponse;
import com.velbetec.lms.services.EntryPoint;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsResponseBase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An IAP provider for Deutsche Telekom Greece.
 * 
 */
public class GreeceDTBillingServiceProvider extends BillingServiceProvider {

	/**
	 * Single shared instance, created once in the static block below and returned by getInstance.
	 */
	private static final GreeceDTBillingServiceProvider mInstance;

	/**
	 * The {@link GreeceDTBillingServiceProvider} object. {@link GreeceDTBillingServiceProvider} is a
	 * singelton and should be accessed only through this method.
	 */
	public static GreeceDTBillingServiceProvider getInstance() {
		return mInstance;
	}

	static {
		mInstance = new GreeceDTBillingServiceProvider();
	}

	@Override
	public void doPurchase(Activity activity,
			PurchasePlan plan,
			final BuyResultListener listener,
			final String lmsSessionId,
			final String userName) {
		// Resources are read here, before the task starts, and handed to it through execute, so
		// the background code needs no reference to the activity.
		final String sdpUrl = activity.getString(R.string.sdp_authorization_url);
		final String clientId = activity.getString(R.string.client_id);
		final String planId = String.valueOf(plan.PlanId);

		new AsyncTask<String, Void, Integer>() {
			// Set by either catch in doInBackground and read in onPostExecute, where it separates
			// a failure carrying an exception from a plain failure.
			private Exception ex;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				listener.onBuyRequestSent();
			}

			@Override
			protected Integer doInBackground(String... params) {
				try {
					// The order of params must match the order of the arguments passed to execute
					// below: URL, client id, plan id, session id.
					String sdpUrl = params[0];
					String clientId = params[1];
					String planId = params[2];
					String lmsSessionId = params[3];

					// send authorization request

					HttpRequest sdpAuthRequest = new HttpRequest(sdpUrl,
							HttpRequest.RequestMethod.GET);
					sdpAuthRequest.addParam("response_type",
							"code")
							.addParam("client_id",
									clientId)
							.addParam("redirect_uri",
									"https://lms.example");
					sdpAuthRequest.setRequestMethodPropertyValue("application/x-www-form-urlencoded");

					HttpResponse sdpAuthResponse = sdpAuthRequest.execute();

					int responseCode = sdpAuthResponse.getResponseCode();
					// Only a temporary redirect continues; any other status throws and ends in a
					// null result.
					if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						List<String> header = sdpAuthResponse.getHeader("Location");

						String redirectUri = header.get(0);
						String queryParams = new URI(redirectUri).getQuery();

						// Extract the query parameters of the redirect URI.
						String[] paramsKeyValue = queryParams.split("&");
						Map<String, String> redirectUriParams = new HashMap<String, String>();
						String[] kv;
						// Each pair is split on '=', so "code=abc&state=x" gives code→abc and
						// state→x; a pair without '=' makes kv[1] throw, and the general catch
						// turns that into a null result.
						for (int i = 0; i < paramsKeyValue.length; i++) {
							kv = paramsKeyValue[i].split("=");
							redirectUriParams.put(kv[0], kv[1]);
						}

						// If the redirect carries no code, this branch is skipped and the method
						// reaches the final return null, which is reported as onBuyFailed.
						if (redirectUriParams.containsKey("code")) {
							// send one time charge

							String url = EntryPoint.getConfig()
									.getLmsServerAddress()
									+ "/services/velbetec_rest/OneTimeCharge";
							HttpRequest lmsRequest = new HttpRequest(url,
									HttpRequest.RequestMethod.GET);
							lmsRequest.addParam("session_id",
									lmsSessionId)
									.addParam("auth_code",
											redirectUriParams.get("code"))
									.addParam("plan_id",
											planId);

							HttpResponse lmsResponse = lmsRequest.execute();
							// Result code 0 means success
							LmsResponseBase.BasicResponse result = new LmsResponseBase.BasicResponse(lmsResponse.getResponseContent());
							return result.ResultCode;
						}
					}
					else {
						throw new Exception("Unknown response code");
					}
				}
				catch (FailedLmsServiceCallException flsce) {
					ex = flsce;
					// Returns the LMS error code and records the exception, so a nonzero code is
					// reported through onBuyVelbeTecServerFailed.
					return flsce.getLmsErrorCode();
				}
				catch (Exception e) {
					ex = e;
				}
				// Reached after the general catch or when no code came back; a null result always
				// leads to onBuyFailed.
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				listener.onBuyRequestEnd();
				// Zero gives onBuySuccessful; any other code gives onBuyVelbeTecServerFailed when
				// an exception was kept, otherwise onBuyFailed.
				if (result != null) {
					if (result.intValue() == 0) {
						listener.onBuySuccessful();
					}
					else {
						if (ex != null) {
							listener.onBuyVelbeTecServerFailed(ex);
						}
						else {
							listener.onBuyFailed();
						}
					}
				}
				else {
					listener.onBuyFailed();
				}
			}
		}.execute(sdpUrl,
				clientId,
				planId,
				lmsSessionId);
	}

	@Override
	public boolean retryPurchase(String lmsSessionId,
			String csvData) {
		return false;
	}

}
