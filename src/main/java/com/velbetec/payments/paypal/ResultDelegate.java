package com.velbetec.payments.paypal;

import com.paypal.android.MEP.PayPalResultDelegate;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.PurchasePlan;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.xml.sax.SAXException;

/**
 * Receives PayPal checkout results. It stores only the plan ID and session ID. The activity and
 * listener are read from PayPalUtils statics when a callback arrives, and every outcome is
 * delivered on that activity's UI thread.
 */
class ResultDelegate implements PayPalResultDelegate, Serializable {


    private static final long serialVersionUID = -334102299550653417L;
    private final long mPlanId;
    private String mSessionId;
    private final static String TAG = "SP_PayPal";


    public ResultDelegate(String sessionId, PurchasePlan plan) {
        mPlanId = plan.PlanId;
        mSessionId = sessionId;
    }

    /**
     * Called when the PayPal payment was canceled.
     */
    public void onPaymentCanceled(String paymentStatus) {
        // payment was canceled anywhere in the flow
        // or no payment was taken. this can happen in
        // the simplified mobile flow if the user closes
        // the browser window before completion.

        SpLog.w(TAG, "PayPal payment canceled. paymentStatus:"+paymentStatus);
        PayPalUtils.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                PayPalUtils.mBuyListener.onBuyFailed();
            }
        });

    }

    /**
     * Invoked when a PayPal payment has failed.
     *
     * @param paymentStatus  Payment status code.
     * @param payKey  The pay key that corresponds to the failed transaction.
     */
    public void onPaymentFailed(String paymentStatus, String correlationID,
                                String payKey, String errorID, String errorMessage) {
        SpLog.w(TAG, String.format("PayPal payment failed!. paymentStatus: %s, correlationID: %s, payKey: %s, errorID: %s, errorMessage: %s",
                paymentStatus, correlationID, payKey, errorID, errorMessage));
        PayPalUtils.mActivity.runOnUiThread(new Runnable() {
            public void run() {
                PayPalUtils.mBuyListener.onBuyFailed();
            }
        });
    }

    /**
     * Invoked when a PayPal payment has finished successfully.
     *
     * @param payKey  The pay key that corresponds to the completed transaction.
     * @param paymentStatus  Payment status code.
     */
    public void onPaymentSucceeded(final String payKey, final String paymentStatus) {
        SpLog.i(TAG, String.format("PayPal payment success!. paymentStatus: %s, payKey: %s", paymentStatus, payKey));

        // Verification calls the LMS, so it runs on its own thread and posts only the final result
        // to the UI thread.
        new Thread() {
            // overriding the run method allows
            // you to run processes on this thread
            public void run() {
                boolean success = false;
                Exception failReason = null;
                final long startQueryTime = System.currentTimeMillis();
                // poll the LMS for up to 30 seconds until the pay key is approved
                while (!success && (System.currentTimeMillis() < (30 * 1000) + startQueryTime)) {
                    try {
                        try {
                            // An interrupted sleep is ignored, and the check runs at once.
                            Thread.sleep(2500);
                        }
                        catch (InterruptedException e) {
                        }
                        success = PayPalWebCalls.verifyPayPalPayment(mSessionId, payKey, mPlanId);
                    }
                    catch (FailedLmsServiceCallException e) {
                        SpLog.w(TAG, "Error verifying key '%s': %s", payKey, e.getLmsErrorCode());
                        SpLog.exception(TAG, e);
                        // failReason keeps the last exception thrown. A later pass that returns
                        // false without throwing does not clear it. It stays null if no pass ever
                        // threw.
                        failReason = e;
                    }
                    catch (IOException e) {
                        SpLog.e(TAG, "Error connecting to LMS:", e);
                        failReason = e;
                    }
                    catch (SAXException e) {
                        SpLog.e(TAG, "Error parsing LMS result:", e);
                        failReason = e;
                    }
                }
                final boolean passSuccess = success;
                final Exception passFailReason = failReason;
                PayPalUtils.mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (passSuccess) {
                            PayPalUtils.mBuyListener.onBuySuccessful();
                        }
                        else {
                            String logMessage = failedLMSTransactionSummary(payKey, paymentStatus, passFailReason, mPlanId);
                            PayPalUtils.mBuyListener.onBuyVelbeTecServerFailed(passFailReason, logMessage);
                        }
                    }
                });
            }
        }.start();
    }

    private String failedLMSTransactionSummary(String payKey, String paymentStatus,
                                               Exception failReason, long planId) {
        // Locale.ENGLISH keeps the plan ID in ASCII digits whatever the device locale is.
        return String.format(Locale.ENGLISH,
                "********\nPaypal transaction details:\nPlan ID: %d\nPayment status: %s\nPayment key: %s\nFailure reason: %s\n********\n",
                planId, paymentStatus, payKey, failReason);
    }

}
