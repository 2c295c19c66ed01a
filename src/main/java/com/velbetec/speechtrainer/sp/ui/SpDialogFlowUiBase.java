/*
 * Provides the shared speech-recognition dialogs for exercise screens, and blocks worker threads
 * while they wait for the user. startASRConnectionTest and onFailedRecognition post dialogs to the
 * UI thread and then wait on a local lock object until a button, cancel or show-failure handler
 * calls notifyAll. checkThereIsConnection waits for the recognizer channel and, if it is not
 * connected, rebuilds the channel's connections while showing a spinner held in mProgresDialog.
 * The user's choice after a failed recognition passes back through the mUserSelection field.
 * Successful and failed recognitions are also reported to analytics under the unit's id.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.mrcp.CompletionCause;
import com.velbetec.speechtrainer.mrcp.FailedRecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.SuccessRecognizeOptionResponse;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;

abstract public class SpDialogFlowUiBase extends SpExerciseActivityBase
        implements DialogFlowUi {

    /**
     * Spinner shown while connections are rebuilt; it is shared between the show and dismiss
     * runnables that checkThereIsConnection posts.
     */
    private ProgressDialog mProgresDialog;

    /**
     * Written by the failed-recognition button handlers on the UI thread and read by the thread
     * blocked in onFailedRecognition after it wakes.
     */
    private UserSelection mUserSelection;

    public SpDialogFlowUiBase() {
        super();
    }

    /**
     * Returns true only when the channel reports Connected. In every other state it shows an error
     * dialog and returns false once the user dismisses it. The caller must be on a worker thread:
     * on the UI thread, wait() would block the thread that has to deliver the click.
     */
    @Override
    public boolean startASRConnectionTest() {
        boolean isConnected = false;
        RecognizerChannelState connectionState = checkThereIsConnection();
        if (connectionState != RecognizerChannelState.Connected) {
            //there is a problem - need to check what
            final Object waiter = new Object();
            // The monitor is held before the dialog is posted, so the UI-thread notifyAll cannot
            // run until wait() has released it, and no wake-up is lost.
            synchronized (waiter) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //error connecting
                        int[] textIds =
                                getErrorMessageForConnectionState(connectionState);
                        AlertDialog.Builder dialog = null;
                        dialog =
                                new AlertDialog.Builder(SpDialogFlowUiBase.this).setTitle(textIds[0])
                                        .setMessage(textIds[1])
                                        .setOnCancelListener(
                                                new DialogInterface.OnCancelListener() {

                                                    @Override
                                                    public void onCancel(DialogInterface dialog) {
                                                        //resume session
                                                        dialog.dismiss();
                                                        synchronized (waiter) {
                                                            waiter.notifyAll();
                                                        }
                                                    }
                                                }).setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                synchronized (waiter) {
                                                    waiter.notifyAll();
                                                }
                                            }
                                        });
                        // BadTokenException means the activity window can no longer host a dialog;
                        // it is logged and the waiting thread is released.
                        try {
                            // Each of the three exits (OK, cancel, failed show) notifies the
                            // waiter; without that the calling thread would never resume.
                            dialog.show();
                        } catch (WindowManager.BadTokenException bte) {
                            SpLog.exception(getTag(), bte);
                            synchronized (waiter) {
                                waiter.notifyAll();
                            }
                        }
                    }
                });
                try {
                    // Returns after any dismissal. An interrupt also ends the wait, and the method
                    // still returns false.
                    waiter.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //ok - continue
            }
        } else if (connectionState == RecognizerChannelState.Connected) {
            isConnected = true;
        }
        return isConnected;
    }

    /**
     * Waits briefly for the recognizer connection; if it is not connected,
     * recreates the connections and waits again while a progress dialog is shown.
     *
     * @return the resulting connection state
     */
    private RecognizerChannelState checkThereIsConnection() {
        // The first wait is short (50, in the same units as the 15 * 1000 wait below), so an
        // existing connection is confirmed without delay.
        RecognizerChannelState connectionState =
                RecognizerChannelProvider.getChannel().waitForConnection(50);
        if (connectionState != RecognizerChannelState.Connected) {
            // The show and dismiss runnables are queued on the UI thread in that order, so dismiss
            // always runs after show has been attempted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mProgresDialog = PopupsCreator.createSpinnerDialog(SpDialogFlowUiBase.this,
                                getText(R.string.error_connecting_title),
                                getText(R.string.error_connection_error_try_to_reconnect));
                        mProgresDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        SpLog.exception(getTag(), e);
                    }
                }
            });

            // Connections are rebuilt from this worker thread while the spinner is up, and the
            // result of the longer wait becomes the returned state.
            RecognizerChannelProvider.getChannel().recreateConnections();
            connectionState =
                    RecognizerChannelProvider.getChannel().waitForConnection(15 * 1000); //wait 15 second for connection
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The null check covers the case where creating the spinner threw, which
                        // leaves nothing to dismiss.
                        if (mProgresDialog != null) {
                            mProgresDialog.dismiss();
                            mProgresDialog = null;
                        }
                    } catch (WindowManager.BadTokenException e) {
                        SpLog.exception(getTag(), e);
                    }
                }
            });
        }
        return connectionState;
    }

    /**
     * Return the respective message ID (Title, desc) for specific
     * connection state
     *
     * @param connectionState
     * @return the respective message ID (Title, desc) for specific
     * connection state
     */
    private int[] getErrorMessageForConnectionState(RecognizerChannelState connectionState) {
        // Maps a state to a {title, message} pair of string resource ids; startASRConnectionTest
        // reads index 0 as the title and index 1 as the body.
        int[] textIds;
        switch (connectionState) {
            case Connected:
                // Callers reach this only after ruling out Connected, so this branch signals
                // misuse.
                throw new RuntimeException(
                        "This is not possible! There is no error message for Connected state!!");
            case NetworkError:
                textIds = new int[] {
                        R.string.error_unable_to_connect_cause_network_error_title,
                        R.string.error_unable_to_connect_cause_network_error_text
                };
                break;
            case NoLicenseError:
                textIds = new int[] { R.string.error_oops_title,
                        R.string.no_license_for_speaking_text };
                break;
            case NoSessionKeyError:
                textIds = new int[] { R.string.error_oops_title,
                        R.string.no_license_for_speaking_no_session };
                break;
            // Disconnected and any state not listed here share the generic "unable to connect"
            // message.
            case Disconnected:
            default:
                textIds =
                        new int[] { R.string.error_oops_title, R.string.error_unable_to_connect };
                break;
        }
        return textIds;
    }

    /**
     * Blocks the calling worker thread until the user picks RETRY, SKIPPED or CANCELLED, and
     * returns that choice. For example, MrcpCantRecognize offers skip, retry and tips. Tips opens
     * a second dialog whose only button yields RETRY.
     */
    @Override
    public UserSelection onFailedRecognition(final FailedRecognizeOptionResponse actualResponse) {
        final Object selectorWaiter = new Object();
        // Holding selectorWaiter while the dialog is built ensures no button handler can notify
        // before wait() is reached.
        synchronized (selectorWaiter) {
            String lessonId = String.valueOf(getUnit().Metadata.Id);
            SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionFailedToRecognize, lessonId, null);

            CharSequence errorTitle
                    = getApplicationContext().getText(R.string.error_recognition_title);
            CharSequence errorBody;
            // button flags: 2 = cancel, 4 = skip, 8 = retry, 16 = tips
            int buttons;
            switch (actualResponse.getCompletionCause()) {
                case MrcpNoInputTimeout:
                    errorBody = getApplicationContext().getText(
                            R.string.error_connection_error_try_again_network_no_input_error);
                    buttons = AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG | AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG;
                    break;
                case MrcpCantRecognize:
                    errorBody = getApplicationContext().getText(
                            R.string.error_connection_error_try_again_recognize_error);
                    buttons = AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG | AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG | AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG;
                    break;
                default:
                    errorBody = getApplicationContext().getText(
                            R.string.error_connection_error_try_again_unknown_error);
                    buttons = AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG | AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG | AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG;
                    break;
            }
            showAlertDialog(R.drawable.ic_launcher, errorTitle, errorBody,
                    new AlertDialogButtonListener() {
                        @Override
                        public void onAlertDialogButtonPressed(final int buttonType) {
                            // The listener receives the flag of the pressed button, so the cases
                            // compare against the same flags that were combined into buttons.
                            switch (buttonType) {
                                case AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG:
                                    // Tips does not notify; the caller stays blocked until the
                                    // follow-up dialog's retry button resolves the choice.
                                    showAlertDialog(
                                            getApplicationContext().getText(R.string.tips_title),
                                            getApplicationContext().getText(
                                                    R.string.recognize_error_tips),
                                            new AlertDialogButtonListener() {
                                                @Override
                                                public void onAlertDialogButtonPressed(
                                                        int buttonType) {
                                                    // Any button in the tips dialog yields RETRY, since
                                                    // it is the only button offered there.
                                                    synchronized (selectorWaiter) {
                                                        mUserSelection = UserSelection.RETRY;
                                                        selectorWaiter.notifyAll();
                                                    }
                                                }
                                            },
                                            AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG);
                                    break;
                                case AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG:
                                    mUserSelection = UserSelection.SKIPPED;
                                    synchronized (selectorWaiter) {
                                        selectorWaiter.notifyAll();
                                    }
                                    break;
                                case AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG:
                                    mUserSelection = UserSelection.RETRY;
                                    synchronized (selectorWaiter) {
                                        selectorWaiter.notifyAll();
                                    }
                                    break;
                                case AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG:
                                    mUserSelection = UserSelection.CANCELLED;
                                    synchronized (selectorWaiter) {
                                        selectorWaiter.notifyAll();
                                    }
                                    break;
                            }
                        }
                    }, buttons);
            try {
                selectorWaiter.wait();
            } catch (InterruptedException e) {
                SpLog.exception(getTag(), e);
            }
        }
        // Returns the last value stored in the field by a button handler.
        return mUserSelection;
    }

    @Override
    public void onRecognitionSuccessful(SuccessRecognizeOptionResponse actualResponse) {
        String lessonId = String.valueOf(getUnit().Metadata.Id);
        // The sentence score is cast to long as the analytics value for the recognized event.
        SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionRecognized, lessonId, (long)actualResponse.getSentenceScore());
    }

    @Override
    public void showAlertDialog(CharSequence title, CharSequence question,
                                AlertDialogButtonListener alertDialogButtonListener, int buttons) {
        // Fills in the launcher icon and delegates to the icon-taking overload.
        showAlertDialog(R.drawable.ic_launcher, title, question, alertDialogButtonListener,
                buttons);
    }
}
