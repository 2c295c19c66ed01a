/*
 * Reacts to the outcome of a purchase flow started elsewhere with a chosen plan and a parent
 * activity. A successful buy restarts the application, first marking that login should be shown if
 * the buyer used default credentials. A failed or silent buy shows a popup or just ends,
 * optionally finishing the parent. A server-side failure offers two choices: retry with the
 * purchase data kept in default shared preferences, or report to support by automatic feedback and
 * an e-mail intent. All popups and finishes are posted to the parent's UI thread, and the parent
 * must implement IDialogHolder for the casts to succeed.
 */
package com.velbetec.speechtrainer.sp.ui.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.velbetec.common.ApplicationDetails;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Feedback;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.BuyResultListener;
import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.sp.utilities.VelbeTecUtils;
import com.velbetec.speechtrainer.ui.helpers.IDialogHolder;

public class PurchaseHandler implements BuyResultListener {
    private static final String TAG = "PurchaseHandler";

    /**
     * Activity that hosts popups, supplies strings and intents, and is finished when
     * mCloseParentAfter is set.
     */
    protected Activity mParent;
    protected PurchasePlan mSelectedPurchasePlan;
    /**
     * When true, failure and silent-finish paths finish the parent; the success path ignores it
     * because it restarts the application.
     */
    protected boolean mCloseParentAfter;
    private VelbeTecUtils mSpUtils;

    public PurchaseHandler(Activity parent, PurchasePlan selectedPlan) {
        this(parent, selectedPlan, false);
    }

    public PurchaseHandler(Activity parent, PurchasePlan selectedPlan, boolean closeParentAfter) {
        mParent = parent;
        mSelectedPurchasePlan = selectedPlan;
        mCloseParentAfter = closeParentAfter;
        mSpUtils = new VelbeTecUtils(parent.getApplicationContext());
    }

    @Override
    public void onBuyRequestSent() {
    }

    @Override
    public void onBuyRequestEnd() {
    }

    @Override
    public void onBuySuccessful() {
        if (SpTrainerApplication.getUserData().isDefaultCredentials()) {
            /*
             * The user bought without logging in: set the "show login" flag so the login screen
             * appears after the application is restarted.
             */
            SpLog.i(TAG, "Purchase successful - user did not login so next time app runs, show login screen");
            // commit() writes synchronously, so the flag is stored before restart() runs below.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mParent.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(SpMainActivity.SHOW_LOGIN_KEY, true).commit();
        }
        SpTrainerApplication.restart();
    }

    @Override
    public void onBuyFailed() {
        // Copied into a final local so the anonymous Runnable and listener can read it.
        final boolean closeParent = mCloseParentAfter;
        // Dialogs must be shown on the UI thread, so the popup is posted there whichever thread
        // delivers this callback.
        mParent.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // -1 is passed as the popup's button argument; the parent is finished only once
                // the user closes the popup and only if closeParent was set.
                PopupsCreator.showPopup((IDialogHolder) mParent, mParent.getText(R.string.buy_canceled_title),
                        mParent.getText(R.string.buy_canceled_message), -1,
                        new PopupsCreator.OnPopupClosedListener() {
                            @Override
                            public void onPopupClosed(int buttonId) {
                                if (closeParent) {
                                    mParent.finish();
                                }

                            }
                        });
            }
        });
        SpLog.i(TAG, "Buy failed");
    }

    @Override
    public void onBuySilentFinish() {
        SpLog.i(TAG, "Buy silently finished");
        final boolean closeParent = mCloseParentAfter;
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (closeParent) {
                    mParent.finish();
                }
            }
        });

    }

    @Override
    public void onBuyVelbeTecServerFailed(Exception e) {
        // Passing null for extra makes the overload below fall back to the exception's message.
        onBuyVelbeTecServerFailed(e, null);
    }

    @Override
    public void onBuyVelbeTecServerFailed(Exception e, String extra) {
        // A caller-supplied extra wins; otherwise the exception message is used, and both may end
        // up null.
        if (extra == null && e != null) {
            extra = e.getMessage();
        }
        boolean shouldSendAutomaticMail = true;
        // Any exception other than FailedLmsServiceCallException, and a null one, leaves automatic
        // mail enabled.
        if (e != null && e instanceof FailedLmsServiceCallException) {
            /**
             * Don't send automatic mail if the LMS error code is 104.
             */
            shouldSendAutomaticMail = (((FailedLmsServiceCallException) e).getLmsErrorCode() != 104);
        }

        // Fields and computed values are frozen into finals here because the nested Runnable and
        // listener run later on the UI thread.
        final boolean sendAutoMail = shouldSendAutomaticMail;
        final String emailMsg = extra;
        final Intent intent = mParent.getIntent();
        final boolean closeParent = mCloseParentAfter;
        final VelbeTecUtils utils = mSpUtils;
        mParent.runOnUiThread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // The icon can be overridden through an int extra on the parent's launching
                // intent; without it the launcher icon is used.
                int msgIconId = intent.getIntExtra("KEY_PROGRESS_WINK_NORMAL_ID", R.drawable.ic_launcher);
                PopupsCreator.showPopup((IDialogHolder) mParent, msgIconId, mParent
                                .getString(R.string.error_lms_purchase),
                        mParent.getString(R.string.lms_failed_updating_purchase), -2, new PopupsCreator.OnPopupClosedListener() {
                    @SuppressWarnings("boxing")
                    @Override
                    public void onPopupClosed(int buttonId) {

                        // Button id 1 takes the retry path; any other id takes the support-report
                        // path. The two labels are passed at the end of showPopup.
                        if (buttonId == 1) {
                            BillingServiceProvider biller = BillingServiceProvider.get(SpTrainerApplication.getBranding().getBillingServiceId(mParent));
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mParent.getApplicationContext());
                            // Stored purchase data drives the retry; when the key is absent
                            // nothing is retried and the popup simply closes.
                            String csvData = preferences.getString("com.velbetec.lms.services.PURCHASE_DATA", null);

                            if (csvData != null) {
                                boolean succeded = biller.retryPurchase(
                                        TrainerApplication.getLmsConnector().getUserData().getCurrentLmsSessionId(),
                                        csvData);
                                // The stored data and error code are cleared only after a
                                // successful retry, so a failed retry leaves them for another
                                // attempt. The retry path never finishes the parent.
                                if (succeded) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    if (preferences.contains("com.velbetec.lms.services.PURCHASE_DATA")) {
                                        editor.remove("com.velbetec.lms.services.PURCHASE_DATA");
                                    }

                                    if (preferences.contains("com.velbetec.lms.services.LMS_ERROR_CODE")) {
                                        editor.remove("com.velbetec.lms.services.LMS_ERROR_CODE");
                                    }
                                    editor.commit();
                                }
                            }
                        } else {
                            ApplicationDetails details = TrainerApplication.getApplicationDetails();
                            String subject = String.format(mParent.getString(R.string.purchase_error) + " " +
                                            mParent.getString(R.string.support_subject, mParent.getText(R.string.app_name),
                                                    details.getApplicationVersionName(), "Android", details.getVendorId()));

                            String to = mParent.getString(R.string.support_email);

                            StringBuffer body = new StringBuffer();
                            // The report body carries the plan id, biller plan id, the error text
                            // chosen above and the LMS user data summary.
                            body.append(mParent.getString(R.string.lms_failed_purchase_mail,
                                    Long.toString(mSelectedPurchasePlan.PlanId), mSelectedPurchasePlan.BillerPlanId, emailMsg))
                                    .append(TrainerApplication.getLmsConnector().getUserData().getUserDataSummary());


                            Uri logcatFileUri = ChewbaccaUncaughtExceptionHandler.getLogcatFile();

                            if (sendAutoMail) {
                                // For the automatic feedback the logcat text is appended inline,
                                // with newlines turned into <br/> line breaks; the manual e-mail
                                // attaches the file instead.
                                String logcatBody = utils.getLogcatFileContent();
                                try {
                                    String feedbackMail = body.toString() + logcatBody.toString().replace("\n", "<br/>");
                                    Feedback.feedback(TrainerApplication.getLmsConnector().getUserData().getCurrentLmsSessionId(), to,
                                            subject, feedbackMail);
                                } catch (Exception e) {
                                    // Any failure while building or sending automatic feedback is
                                    // only logged, so the e-mail intent below is still offered.
                                    SpLog.e(TAG, "Error sending auto mail");
                                    e.printStackTrace();
                                }
                            }
                            Intent sendMail = new Intent();
                            sendMail.setAction(Intent.ACTION_SEND);
                            sendMail.setType("message/rfc822");
                            sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{
                                    mParent.getString(R.string.support_email)});
                            sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
                            sendMail.putExtra(Intent.EXTRA_TEXT, body.toString());
                            // Attaches the logcat file by URI so the user's mail app can include
                            // it.
                            sendMail.putExtra(Intent.EXTRA_STREAM, logcatFileUri);

                            SpLog.i(TAG, "Will send purchase_failed_report using " + sendMail);
                            try {
                                mParent.startActivity(sendMail);
                            } catch (ActivityNotFoundException e1) {
                                // No activity can handle ACTION_SEND with this type, so the user
                                // is told with a toast instead.
                                Toast.makeText(mParent.getApplicationContext(), "Unable to send report via e-mail!",
                                        Toast.LENGTH_LONG).show();
                            }
                            // The parent is finished after the mail intent is launched or refused,
                            // only on the support path.
                            if (closeParent) {
                                mParent.finish();
                            }
                        }
                    }
                }, mParent.getString(R.string.retry), mParent.getString(R.string.support));

            }
        });
    }
}
