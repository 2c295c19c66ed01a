package com.velbetec.payments.paypal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;

import java.util.ArrayList;

/**
 * Billing provider backed by the PayPal MEP library. All state lives in statics: the environment
 * flag, the init flag, and the activity and listener that ResultDelegate reports to. Every caller
 * shares them.
 */
public class PayPalUtils extends BillingServiceProvider {

    private static final String TAG = "SP_PayPal";
    private static boolean mIsSandbox;
    private static boolean mIsInitialized = false;

    /**
     * Initializes the library with the sandbox or live app ID and records which one was used.
     * createPayPalPayment picks the recipient from that same flag, so the two stay in step.
     */
    private static PayPal getInitializedInstance(Context appContext, boolean sandbox) {
        Resources res = appContext.getResources();
        mIsSandbox = sandbox;
        // environment: 0 for sandbox, 1 for live
        PayPal pp = PayPal.initWithAppID(
                appContext,
                sandbox ? res.getString(R.string.paypal_buy_sandbox_app_id) : res.getString(R.string.paypal_buy_app_id),
                sandbox ? 0 : 1);
        // Locale string such as "en_US" for US English.
        pp.setLanguage(appContext.getResources().getConfiguration().locale.toString());
        pp.setFeesPayer(0);
        pp.setShippingEnabled(true);
        pp.setDynamicAmountCalculationEnabled(false);
        mIsInitialized = true;
        return pp;
    }


    /**
     * These are overwritten on every checkout. ResultDelegate reads them only when PayPal calls
     * back, so results go to whichever activity and listener were set last.
     */
    static Activity mActivity;
    static BuyResultListener mBuyListener;

    static PayPalResultDelegate createPayPalResultDelegate(Activity activity, BuyResultListener listener, String sessionId, PurchasePlan plan)
    {
        mActivity = activity;
        mBuyListener = listener;
        return new ResultDelegate(sessionId, plan);
    }


    /**
     * This always reinitializes. restartIfToggledSandbox is the path that does it only when
     * needed.
     */
    public static void restart(Context appContext, boolean sandbox) {

        getInitializedInstance(appContext, sandbox);
    }

    /**
     * Create a payment request.
     */
    public static PayPalPayment createPayPalPayment(Context appContext, PurchasePlan plan, String lmsUsername) {

        // Create a basic PayPal payment
        PayPalPayment payment = new PayPalPayment();

        // Set the currency type
        payment.setCurrencyType(plan.PlanPriceCurrency);

        // Set the recipient for the payment
        Resources res = appContext.getResources();
        // The recipient follows mIsSandbox, so this must run after initialization for the same
        // environment. Otherwise a sandbox recipient would be paired with a live app ID.
        payment.setRecipient(mIsSandbox ? res.getString(R.string.paypal_buy_sandbox_recipient) : res.getString(R.string.paypal_buy_recipient));

        // Set the payment amount, excluding tax and shipping costs
        payment.setSubtotal(plan.PlanPrice);

        // Set the payment type
        payment.setPaymentType(1);

        payment.setPaymentSubtype(8);

        // create a basic invoice item
        PayPalInvoiceItem item1 = new PayPalInvoiceItem();

        // you must set a name for your item
        item1.setName(plan.PlanName + " #" + Long.toString(plan.PlanId));

        // you may optionally set an ID for your item, this can be useful for
        // keeping track of items on the PayPal backend, or in transaction
        // history
        item1.setID(Long.toString(plan.PlanId));

        // With a quantity of 1, the total equals the unit price, and both equal the subtotal. For
        // a plan named "Gold" with PlanId 42, the item is named "Gold #42" and has ID "42".
        item1.setTotalPrice(plan.PlanPrice);

        item1.setUnitPrice(plan.PlanPrice);

        item1.setQuantity(1);

        // create a list to hold the items
        ArrayList<PayPalInvoiceItem> items = new ArrayList<>();
        items.add(item1);

        // create the invoice data
        PayPalInvoiceData invoice = new PayPalInvoiceData();

        // add the items to the invoice
        invoice.setInvoiceItems(items);

        // set the invoice data
        payment.setInvoiceData(invoice);

        // set the name of the merchant
        payment.setMerchantName(res.getString(R.string.paypal_merchant_name));

        // set the description of the payment
        payment.setMemo(plan.BillerPlanId); // this cannot be modified by the payer

        // set a a custom id (optional)
        payment.setCustomID(lmsUsername);

        // Logs the full payment, including the recipient and the custom ID (the LMS username).
        SpLog.d(TAG,
                "PayPay payment details:\nCost: %s %s\nFor: %s\nTo: %s (%s)\nType: %d, %d\nCustom ID: %s\nIPN: %s",
                payment.getSubtotal().toPlainString(),
                payment.getCurrencyType(),
                payment.getMemo(),
                payment.getMerchantName(),
                payment.getRecipient(),
                payment.getPaymentType(),
                payment.getPaymentSubtype(),
                payment.getCustomID(),
                payment.getIpnUrl());

        return payment;
    }

    /**
     * Builds the payment on a worker thread, then builds and starts the checkout intent on the UI
     * thread. The PayPal singleton is not initialized here; doPurchase and createPurchaseButton do
     * that through restartIfToggledSandbox.
     */
    public static void startPayPalPayment(final PurchasePlan plan, final Activity currentActivity, final BuyResultListener listener, final String sessionId, final String lmsUsername) {
        // start a new thread
        new Thread() {
            // overriding the run method allows
            // you to run processes on this thread
            public void run() {
                // use the PayPal singleton
                final PayPal pp = PayPal.getInstance();

                // create a new payment
                final PayPalPayment payment = createPayPalPayment(currentActivity, plan, lmsUsername);

                currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Creating the delegate here sets mActivity and mBuyListener just before
                        // checkout starts.
                        Intent checkoutIntent = pp.checkout(payment, currentActivity,
                                createPayPalResultDelegate(currentActivity, listener, sessionId, plan));
                        currentActivity.startActivity(checkoutIntent);
                    }
                });
            }
        }.start();
    }

    /**
     * Single shared provider instance. The payment state it uses is static.
     */
    private static final PayPalUtils mInstance = new PayPalUtils();

    public static PayPalUtils getInstance() {
        return mInstance;
    }

    @Override
    public void doPurchase(Activity activity, PurchasePlan plan, BuyResultListener listener, String lmsSessionId,
                           String username)
    {
        restartIfToggledSandbox(activity.getApplicationContext());
        startPayPalPayment(plan, activity, listener, lmsSessionId, username);
    }

    @Override
    public View createPurchaseButton(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId,
                                     final String username, final ViewGroup.LayoutParams buttonLP)
    {
        final Context appContext = activity.getApplicationContext();
        // Brings the library in line with the sandbox preference before the button is built, and
        // initializes it on first use.
        restartIfToggledSandbox(appContext);
        final PayPal pp = PayPal.getInstance();
        UiObjectCreator uiPpCreator = new UiObjectCreator() {

            @Override
            protected Object buildObjectNow(final Activity activity) {
                // A click goes through doPurchase, which rechecks the sandbox preference.
                CheckoutButton launchSimplePayment = pp.getCheckoutButton(appContext, 1, 0);
                launchSimplePayment.setLayoutParams(buttonLP);
                launchSimplePayment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PayPalUtils.this.doPurchase(activity, plan, listener, lmsSessionId, username);
                    }
                });
                return launchSimplePayment;
            }
        };

        return (CheckoutButton) uiPpCreator.createObject(activity);
    }

    @Override
    public boolean retryPurchase(String lmsSessionId, String csvData) {
        boolean purchaseSuccess = false;
        // csvData is expected as "<payKey>@@<planId>". Splitting and parsing happen outside the
        // try. A string without "@@", or with a non-numeric plan ID, throws to the caller. Only
        // verification errors are caught, and those yield false.
        String[] csvDataParts = csvData.split("@@");
        String payPalPayKey = csvDataParts[0];
        long planId = Long.parseLong(csvDataParts[1]);
        try {
            purchaseSuccess = PayPalWebCalls.verifyPayPalPayment(lmsSessionId, payPalPayKey, planId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return purchaseSuccess;
    }

    protected void restartIfToggledSandbox(Context appContext) {
        boolean useSandboxMode = getUseSandboxPreferenceValue(appContext);

        String logMessage;
        // mIsSandbox starts false. On a first call with sandbox off, only the !mIsInitialized
        // check triggers initialization.
        if (useSandboxMode != mIsSandbox || !mIsInitialized) {
            logMessage = "Use Paypal sandbox = " + useSandboxMode + ", used to be " + mIsSandbox;
            SpLog.d(TAG, logMessage);
            mIsSandbox = useSandboxMode;
            restart(appContext, mIsSandbox);
        }
    }
}
