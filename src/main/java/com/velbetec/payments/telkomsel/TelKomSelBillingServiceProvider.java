/*
 * Charges a subscription by texting a fixed short code instead of calling a billing server.
 * doPurchase takes a service code out of the plan description and sends a "REG" message. A
 * one-shot broadcast receiver turns the radio's send status into onBuySuccessful or onBuyFailed.
 * cancelSubscription sends "UNREG" and reports success as soon as the send call returns without
 * throwing, with no send-status check. retryPurchase always returns false, and one shared instance
 * serves all callers through getInstance.
 */
package com.velbetec.payments.telkomsel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;

public class TelKomSelBillingServiceProvider  extends BillingServiceProvider {
    private static final String TAG = "SP_TelKomSelBillingServiceProvider";
    private static final String SMS_CHARGE_REQUEST_NUMBER = "99697";

    private static final TelKomSelBillingServiceProvider mInstance = new TelKomSelBillingServiceProvider();
    public static TelKomSelBillingServiceProvider getInstance() {
        return mInstance;
    }

    @Override
    public void doPurchase(final Activity activity, final PurchasePlan plan, final BuyResultListener listener,
                           final String lmsSessionId, String username) {
        SpLog.i(TAG, "about to send sms to %s about subscription purchase %s", SMS_CHARGE_REQUEST_NUMBER, plan.PlanName);
        try {
            // Takes the text after the first "service_code" and strips ">" and "</". For example
            // "<service_code>ABC</service_code>" splits into "<", ">ABC</", ">", and index 1
            // becomes "ABC". If the marker is missing, index 1 throws, and the catch below reports
            // onBuyFailed.
            String serviceCode = plan.PlanDescription.split("service_code")[1].replace(">", "").replace("</", "");

            SmsManager smsManager = SmsManager.getDefault();
            //The SMS format is: REG <service code> <session id> <plan id>
            String message = String.format("REG %s %s %d", serviceCode, lmsSessionId, plan.PlanId);
            String SENT = "sent";
            final Activity a = activity;

            Intent sentIntent = new Intent(SENT);

            /* Create Pending Intents*/
            PendingIntent sentPI = PendingIntent.getBroadcast(
                    activity.getApplicationContext(), 0, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The receiver is registered before the send so the status broadcast cannot arrive
            // unheard. It listens for the same "sent" action that sentPI fires.
            activity.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The platform sets RESULT_OK when the message left the device. Every other
                    // code, such as a radio or service error, counts as a failed purchase.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK: {
                            if (listener != null)
                                listener.onBuySuccessful();
                            break;
                        }
                        default: {
                            if (listener != null)
                                listener.onBuyFailed();
                        }
                    }
                    // Unregisters after the first status, so each purchase gets exactly one
                    // callback and the receiver does not outlive the send.
                    a.unregisterReceiver(this);
                }
            }, new IntentFilter(SENT));

            //Sending SMS
            smsManager.sendTextMessage(
                    SMS_CHARGE_REQUEST_NUMBER, null, message, sentPI, null);
            // The outcome comes later from the receiver, so this return skips the failure report
            // below.
            return;
        } catch (Exception e) {
            SpLog.e(TAG, "error while sending sms to %s about subscription", e, SMS_CHARGE_REQUEST_NUMBER);
        }
        // Reached only when something in the try threw.
        if (listener != null)
            listener.onBuyFailed();
    }

    @Override
    public boolean retryPurchase(String lmsSessionId, String csvData) {
        return false;
    }

    @Override
    public void cancelSubscription(BuyResultListener listener, String lmsSessionId) {

        SpLog.i(TAG, "about to send sms to %s about unsubscription", SMS_CHARGE_REQUEST_NUMBER);
        try {
            SmsManager smsManager = SmsManager.getDefault();
            // No sent intent is passed, so the success reported below only means sendTextMessage
            // did not throw.
            smsManager.sendTextMessage(
                    SMS_CHARGE_REQUEST_NUMBER, null, "UNREG", null, null);
            if (listener != null)
                listener.onBuySuccessful();
            return;
        } catch (Exception e) {
            SpLog.e(TAG, "error while sending sms to %s about unsubscription", e, SMS_CHARGE_REQUEST_NUMBER);
        }
        if (listener != null)
            listener.onBuyFailed();
    }

}
