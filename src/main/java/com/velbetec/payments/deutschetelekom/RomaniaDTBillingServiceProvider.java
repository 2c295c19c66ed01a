/*
 * Subscribes to a plan through carrier billing. An authorization request returns a 302 redirect
 * with a one-time code, and that code is sent with the session and plan id to the LMS Subscribe
 * service. Both network steps run in the background method of an AsyncTask; onPreExecute and
 * onPostExecute tell the listener when the request starts and ends, and how it turned out.
 * cancelSubscription sends only the session id to the Unsubscribe service in its own task and maps
 * the outcome onto the same listener callbacks. retryPurchase does no work and reports false.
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
 * An IAP provider for Deutsche Telekom Romania.
 * 
 */
public class RomaniaDTBillingServiceProvider extends BillingServiceProvider {

	/**
	 * Single shared instance, created once in the static block and returned by getInstance.
	 */
	private static final RomaniaDTBillingServiceProvider mInstance;

	/**
	 * The {@link RomaniaDTBillingServiceProvider} object. {@link RomaniaDTBillingServiceProvider} is a
	 * singelton and should be accessed only through this method.
	 */
	public static RomaniaDTBillingServiceProvider getInstance() {
		return mInstance;
	}

	static {
		mInstance = new RomaniaDTBillingServiceProvider();
	}

	@Override
	public void doPurchase(Activity activity,
			PurchasePlan plan,
			final BuyResultListener listener,
			final String lmsSessionId,
			final String userName) {
		String sdpUrl = activity.getString(R.string.sdp_authorization_url);
		String clientId = activity.getString(R.string.client_id);
		// These three values and the session id reach the task through execute, in the order that
		// doInBackground reads them from params.
		String planId = String.valueOf(plan.PlanId);
		
		//Creates a new anonymous AsyncTask with String as input, Void as partial progress and Integer as result.
		new AsyncTask<String, Void, Integer>() {
			private Exception ex;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				listener.onBuyRequestSent();
			}

			@Override
			protected Integer doInBackground(String... params) {
				// Stays null unless the LMS answered or raised its own exception; onPostExecute
				// always reports null as onBuyFailed.
				Integer result = null;
				String sdpUrl = params[0];
				String clientId = params[1];
				String planId = params[2];
				String lmsSessionId = params[3];
				
				try {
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
					// Any status other than a temporary redirect throws below, so only a 302
					// reaches the code lookup.
					if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						List<String> header = sdpAuthResponse.getHeader("Location");

						String redirectUri = header.get(0);
						String queryParams = new URI(redirectUri).getQuery();

						// Extract the query parameters of the redirect URI.
						String[] paramsKeyValue = queryParams.split("&");
						Map<String, String> redirectUriParams = new HashMap<String, String>();
						String[] kv;
						for (int i = 0; i < paramsKeyValue.length; i++) {
							kv = paramsKeyValue[i].split("=");
							// For example, the query "code=abc&state=x" maps code to abc and state
							// to x; a pair without '=' makes kv[1] throw, and the general catch
							// leaves result null.
							redirectUriParams.put(kv[0], kv[1]);
						}

						// Without a code, the Subscribe request is skipped and result stays null.
						if (redirectUriParams.containsKey("code")) {
							// send subscribe request

							String url = EntryPoint.getConfig()
									.getLmsServerAddress()
									+ "/services/velbetec_rest/Subscribe";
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
							LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(lmsResponse.getResponseContent());
							result = response.ResultCode;
						}
					}
					else {
						throw new Exception("Unknown response code");
					}
				}
				catch (FailedLmsServiceCallException flsce) {
					ex = flsce;
					// The LMS error code becomes the result and the exception is kept, so a
					// nonzero code is reported through onBuyVelbeTecServerFailed.
					result = flsce.getLmsErrorCode();
				}
				catch (Exception e) {
					// The exception is kept but result stays null, so onPostExecute reports
					// onBuyFailed rather than onBuyVelbeTecServerFailed.
					ex = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				listener.onBuyRequestEnd();
				// Zero leads to onBuySuccessful; a nonzero code leads to onBuyVelbeTecServerFailed
				// if an exception was kept, otherwise to onBuyFailed.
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

	/**
	 * Unlike the task in doPurchase, this one has no onPreExecute, and its onPostExecute does not
	 * call onBuyRequestEnd, so the listener gets only the outcome callback.
	 */
	@Override
	public void cancelSubscription(final BuyResultListener listener,
			final String lmsSessionId) {
		//Creates a new anonymous AsyncTask with no input, Void as partial progress and Integer as result.
		new AsyncTask<Void, Void, Integer>() {
			private Exception ex;

			@Override
			protected Integer doInBackground(Void... params) {
				// Null until the Unsubscribe response is parsed or the LMS exception supplies its
				// error code.
				Integer result = null;
				try {
					// send unsubscribe

					String url = EntryPoint.getConfig()
							.getLmsServerAddress()
							+ "/services/velbetec_rest/Unsubscribe";
					HttpRequest lmsRequest = new HttpRequest(url,
							HttpRequest.RequestMethod.GET);
					lmsRequest.addParam("session_id",
							lmsSessionId);

					HttpResponse lmsResponse = lmsRequest.execute();
					// Result code 0 means success
					LmsResponseBase.BasicResponse response = new LmsResponseBase.BasicResponse(lmsResponse.getResponseContent());
					result = response.ResultCode;
				}
				catch (FailedLmsServiceCallException flsce) {
					ex = flsce;
					result = flsce.getLmsErrorCode();
				}
				catch (Exception e) {
					ex = e;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Integer result) {
				// Same mapping as in doPurchase: zero is success, a nonzero code with a kept
				// exception is a server failure, and anything else is onBuyFailed.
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
		}.execute();
	}

}
