/*
 * Drives Amazon in-app purchases through one shared instance. initProvider registers an
 * AmazonPurchasingObserver with PurchasingManager and requests the store user ID, which setUserId
 * later stores and announces to threads blocked in waitInitialize. doPurchase and
 * createPurchaseButton record the plan, listener and LMS session in fields, and doPurchase starts
 * the store request. handlePurchaseResponse routes the store's answer: a success goes to
 * verifyPayment, which reports the purchase to the LMS server on a background thread. Unless the
 * LMS answers 103 or 104, a failure saves "userId@@token@@planId" with an error code in shared
 * preferences, the same text retryPurchase splits and resends.
 */
package com.velbetec.payments.amazon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.payments.R;

import java.net.SocketTimeoutException;

public class AmazonBillingServiceProvider extends BillingServiceProvider {
    public static final String PURCHASE_PLAN_KEY = "PURCHASE_PLAN_KEY";
    public static final String LMS_SESSION_ID_KEY = "LMS_SESSION_ID";
    public static final String USER_NAME_KEY = "USER_NAME_KEY";

    private static final String TAG = "Amazon";
    private PurchasePlan mPlan;
    private String mSessionId;
    private BuyResultListener mListener;
    private ProgressDialog mSpinner;
    /**
     * Created eagerly in the static block, so getInstance never returns null and every caller
     * shares the fields below.
     */
    private static final AmazonBillingServiceProvider mInstance;
    static {
        mInstance = new AmazonBillingServiceProvider();
    }

    public static AmazonBillingServiceProvider getInstance() {
        return mInstance;
    }

    public AmazonPurchasingObserver mObserver;

    /**
     * Lock and condition object for mUserId: initProvider clears the ID and setUserId fills it
     * under this lock, and waitInitialize waits on it.
     */
    private Object mUserIdSync = new Object();
    private String mUserId = null;
    private Context mCtx = null;

    @Override
    public boolean initProvider(Context ctx) {
        mCtx = ctx;
        mObserver = new AmazonPurchasingObserver(ctx, this);
        PurchasingManager.registerObserver(mObserver);
        // Clearing the ID under the lock before asking for a new one makes a later waitInitialize
        // block until the reply to this request arrives, rather than return an older ID.
        synchronized (mUserIdSync) {
            mUserId = null;
            PurchasingManager.initiateGetUserIdRequest();
        }
        return true;
    }

    @Override
    public void waitInitialize() throws SocketTimeoutException {
        synchronized (mUserIdSync) {
            if (mUserId == null) {
                try {
                    mUserIdSync.wait(5000);
                    if (mUserId == null) {
                        throw new SocketTimeoutException();
                    }
                } catch (InterruptedException e) {
                    SpLog.e(TAG, "Interrupted while waiting for user ID", e);
                }
            }
        }
    }

    /**
     * notifyAll wakes every thread blocked in waitInitialize; it has to run while holding the
     * lock, as Object.notifyAll requires the monitor.
     */
    void setUserId(String userId) {
        synchronized (mUserIdSync) {
            mUserId = userId;
            mUserIdSync.notifyAll();
        }
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void doPurchase(Activity activity, PurchasePlan plan, BuyResultListener listener, String lmsSessionId,
            String username) {
        // Each purchase registers a fresh observer and resets the user ID, and mCtx becomes this
        // activity, which verifyPayment later uses for shared preferences.
        initProvider(activity);
        mPlan = plan;
        mListener = listener;
        mSessionId = lmsSessionId;

        // The dialog is only created here; verifyPayment shows it once the store reports success.
        // The store is asked for BillerPlanId, while verifyPayment reports PlanId to the LMS.
        mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, activity, "", activity.getText(R.string.purchase_spinner_text));

        // initiate purchase request
        PurchasingManager.initiatePurchaseRequest(plan.BillerPlanId);
    }

    @Override
    public View createPurchaseButton(Activity activity, final PurchasePlan plan, final BuyResultListener listener,
            final String lmsSessionId, final String username, final ViewGroup.LayoutParams buttonLP) {

        // The fields are set when the button is built and again by doPurchase on each click, with
        // the same captured values.
        mPlan = plan;
        mListener = listener;
        mSessionId = lmsSessionId;

        final Context appContext = activity.getApplicationContext();

        // The button is made with the application context, and its click calls doPurchase with the
        // arguments captured here, so every click starts a new store request.
        UiObjectCreator uiCreator = new UiObjectCreator() {

            @Override
            protected Object buildObjectNow(final Activity activity) {
                mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, activity, "", activity
                        .getText(R.string.purchase_spinner_text));

                Button button = new Button(appContext);
                button.setLayoutParams(buttonLP);
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        doPurchase(activity, plan, listener, lmsSessionId, username);
                    }
                });

                return button;
            }
        };

        return (View) uiCreator.createObject(activity);

    }

    @Override
    public boolean retryPurchase(String lmsSessionId, String csvData) {
        // csvData must follow the "userId@@purchaseToken@@planId" layout that verifyPayment saves;
        // for example "u1@@tok9@@42" gives user u1, token tok9 and plan 42. Fewer than three parts
        // or a non-numeric plan ID throws here, outside the try below.
        String[] data = csvData.split("@@");
        String userId = data[0];
        String purchaseToken = data[1];
        long planId = Long.parseLong(data[2]);

        boolean success = false;
        // Any exception from the LMS call is printed and swallowed, so the caller only sees false.
        try {
            success = Purchase.AmazonInAppPurchaseDone(lmsSessionId, userId, purchaseToken, planId);
        } catch (Exception e) {
            // continue
            e.printStackTrace();
        }

        return success;

    }

    public void verifyPayment(PurchaseResponse purchaseResponse) {
        // Needs a prior doPurchase or createPurchaseButton, since mSpinner, mPlan, mSessionId and
        // mListener are set there.
        final Receipt receipt = purchaseResponse.getReceipt();
        printReceipt(receipt);
        mSpinner.show();
        final Context ctx = mCtx;
        AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {

            @Override
            protected Exception doInBackground(Void... params) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor editor = prefs.edit();
                try {
                    Exception ex = null;

                    // Blocks the background thread until the user ID arrives; a timeout lands in
                    // the generic catch below and is saved with error code -1.
                    AmazonBillingServiceProvider.this.waitInitialize();

                    Purchase.AmazonInAppPurchaseDone(mSessionId, AmazonBillingServiceProvider.this.getUserId(),
                            receipt.getPurchaseToken(), mPlan.PlanId);
                    // remove data from shared state
                    if (prefs.contains("com.velbetec.lms.services.PURCHASE_DATA")) {
                        editor.remove("com.velbetec.lms.services.PURCHASE_DATA");
                    }

                    if (prefs.contains("com.velbetec.lms.services.LMS_ERROR_CODE")) {
                        editor.remove("com.velbetec.lms.services.LMS_ERROR_CODE");
                    }

                    return ex;

                } catch (FailedLmsServiceCallException e) {
                    int errorCode = e.getLmsErrorCode();
                    // Error codes 103 and 104 are not saved for retry; any other LMS error code is
                    // stored with the purchase text so retryPurchase can resend it.
                    if (errorCode != 104 && errorCode != 103) {
                        String dataValue =
                                (new StringBuilder()).append(AmazonBillingServiceProvider.this.getUserId()).append("@@")
                                        .append(receipt.getPurchaseToken()).append("@@").append(mPlan.PlanId)
                                        .toString();
                        editor.putString("com.velbetec.lms.services.PURCHASE_DATA", dataValue);
                        editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", errorCode);
                        editor.commit();

                    }

                    mSpinner.dismiss();
                    e.printStackTrace();
                    return e;

                } catch (Exception e) {
                    // Failures other than an LMS error, such as the user ID timeout, are saved for
                    // retry with error code -1.
                    String dataValue =
                            (new StringBuilder()).append(AmazonBillingServiceProvider.this.getUserId()).append("@@")
                                    .append(receipt.getPurchaseToken()).append("@@").append(mPlan.PlanId).toString();
                    editor.putString("com.velbetec.lms.services.PURCHASE_DATA", dataValue);

                    editor.putInt("com.velbetec.lms.services.LMS_ERROR_CODE", -1);

                    mSpinner.dismiss();

                    e.printStackTrace();

                    return e;

                } finally {
                    // Commits the editor on every path, which is what makes the removals on
                    // success take effect.
                    editor.commit();
                }

            }

            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);

                mSpinner.dismiss();
                if (null == result) {
                    mListener.onBuySuccessful();
                } else {
                    mListener.onBuyVelbeTecServerFailed(result);
                }

            }

        };

        task.execute();

    }

    public void handlePurchaseResponse(PurchaseResponse purchaseResponse) {
        // SUCCESSFUL goes on to server verification, FAILED and INVALID_SKU report onBuyFailed,
        // and any other status returns without calling the listener.
        switch (purchaseResponse.getPurchaseRequestStatus()) {
        case SUCCESSFUL:
            verifyPayment(purchaseResponse);
            break;
        case FAILED:
        case INVALID_SKU:
            mListener.onBuyFailed();
            break;
        default:
            break;

        }
    }

    // Print the given parameter's contents to debug out.
    private void printReceipt(Receipt receipt) {
        SpLog.v(
                TAG,
                String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s", receipt.getItemType(),
                        receipt.getSku(), receipt.getSubscriptionPeriod()));

    }

    @Override
    public String getStoreUrlForApp(android.content.Context ctx) {
        // Fills the store URL format resource with this app's package name.
        return ctx.getString(R.string.amazon_store_url_format, ctx.getPackageName());
    }
}
