/*
 * Base type for billing back ends, plus a static registry of them. initialize builds the registry
 * from resources: it loads each listed class by name and gets its instance through a static getter
 * found by reflection, after which get looks providers up by ID. All instances share the analytics
 * provider stored by initialize. Subclasses supply the purchase and retry logic; the other hooks
 * default to doing nothing or returning false or null. createPurchaseButton wires a button click
 * to doPurchase.
 */
package com.velbetec.payments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.analytics.IAnalyticsProvider;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.PurchasePlan;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

public abstract class BillingServiceProvider {

	public static final String SEPARETOR = "@@";

	private static IAnalyticsProvider mAnalyticsProvider;

	private final static String TAG = "BillingServiceProvider";

	protected ProgressDialog mSpinner;

	/**
	 * Null until initialize runs, so get needs initialize first. Keys are the resource IDs, and a
	 * repeated ID keeps the provider registered last.
	 */
	private static Map<String, BillingServiceProvider> mIdToProvider;

	/**
	 * Initialize the billing service providers
	 */
	public static void initialize(Context ctx, IAnalyticsProvider analyticsProvider) {

		/* Save the analytics provider */
		mAnalyticsProvider = analyticsProvider;

		mIdToProvider = new TreeMap<String, BillingServiceProvider>();

		// Find and instantiate the billing services defined in the
		// billing_service_mapping resource
		Resources res = ctx.getResources();

		TypedArray map = res.obtainTypedArray(R.array.billing_service_mapping);

		// Each array entry is itself a text array: index 0 is the provider ID and index 1 the
		// fully qualified class name.
		for (int i = 0; i < map.length(); ++i) {

			CharSequence[] entry = map.getTextArray(i);

			try {
				final String className = entry[1].toString();

				SpLog.i(TAG, "loading billing service class: %s", className);

				Class<?> providerClass = Class.forName(className);

				String methodName = res.getString(R.string.billing_instance_getter);

				SpLog.d(TAG, "Retrieving biller instance getter: %s", methodName);

				// Every provider uses the same getter name, and the getter takes no arguments;
				// invoke(null) needs it to be static.
				Method getter = providerClass.getMethod(methodName);

				BillingServiceProvider provider = (BillingServiceProvider) getter.invoke(null);

				mIdToProvider.put(entry[0].toString(), provider);

			} catch (ClassNotFoundException e) {

				// A failure here skips only this entry and the loop carries on, so get later
				// returns null for the skipped ID.
				SpLog.e(TAG, "Couldn't find biller class for ID '%s' referenced in payments.xml. Won't be able to use this biller ID. %s", entry[0], e.getMessage());

			} catch (IllegalAccessException e) {

				SpLog.exception(TAG, e);

			} catch (InvocationTargetException e) {

				SpLog.exception(TAG, e);

			} catch (NoSuchMethodException e) {

				SpLog.exception(TAG, e);
			}
		}

		// Releases the TypedArray; this must follow the loop, because the loop reads every entry
		// from it.
		map.recycle();
	}

	/**
	 * Retrieve the billing service provider
	 * 
	 * @param billingServiceId
	 * @return Billing service provided or null if no such provider has been
	 *         registered.
	 */
	public static BillingServiceProvider get(String billingServiceId) {
		return mIdToProvider.get(billingServiceId);
	}

	public boolean initProvider(Context ctx){return false;};
	
	public void waitInitialize() throws SocketTimeoutException {};
	
	public String getStoreUrlForApp(Context ctx){return null;};

	public String getUserId() {
		return null;
	}
	
	public View createPurchaseButton(final Activity activity, final PurchasePlan plan,final BuyResultListener listener,final String lmsSessionId,final String username,final ViewGroup.LayoutParams buttonLP) {

		// The button is created with the application context.
		final Context appContext = activity.getApplicationContext();

		UiObjectCreator uiCreator = new UiObjectCreator() {
			@Override
			protected Object buildObjectNow(Activity activity) {

				// mSpinner is replaced on each button build, so it refers to the dialog made for
				// the most recent button.
				mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, activity, "", activity.getText(R.string.purchase_spinner_text));

				Button button = new Button(appContext);

				button.setLayoutParams(buttonLP);

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This activity is the one passed to buildObjectNow, whose parameter
						// shadows the outer activity.
						doPurchase(activity, plan, listener, lmsSessionId, username);
					}
				});

				return button;
			}
		};

		return (View)uiCreator.createObject(activity);
	}

	/**
	 * Start the process of buying a plan
	 * 
	 * @param plan
	 *            Plan to buy
	 * @param listener
	 *            Listener to receive the buy result.
	 */
	public abstract void doPurchase(Activity activity, PurchasePlan plan, BuyResultListener listener, String lmsSessionId, String username);

	public abstract boolean retryPurchase(String lmsSessionId, String csvData);

	
	public boolean isDummy()
	{
		return false;
	}

	public void showBuyMessage(Activity activity) {
	
	}

	public static boolean getUseSandboxPreferenceValue(Context appContext)
	{
        // Key and default both come from resources; the default applies until a boolean is stored
        // under that key in the default shared preferences.
        final String USE_SANDBOX_KEY = appContext.getResources().getString( R.string.sandbox_use_key );
        final boolean USE_SANDBOX_DEFAULT = appContext.getResources().getBoolean( R.bool.sandbox_use_default );

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

        boolean useSandbox = sp.getBoolean(USE_SANDBOX_KEY, USE_SANDBOX_DEFAULT);
        
		return useSandbox;
	}

	public void cancelSubscription(BuyResultListener listener, String lmsSessionId) {

	}

	public IAnalyticsProvider getAnalyticsProvider() {
		return mAnalyticsProvider;
	}

	public void setProductsDetails(Context ctx,
			IProductsDetailsHolder productsDetailsHolder,
			PurchasePlan[] approvedPlans) 
	{
	}
}
