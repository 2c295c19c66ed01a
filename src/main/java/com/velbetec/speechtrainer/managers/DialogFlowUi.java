/*
 * Defines the calls a dialog flow makes on its screen: playing media with subtitles, showing,
 * highlighting and clearing the user's answer options, showing sentence scores, signalling
 * recording state, reporting recognition results and raising alert dialogs. Many of these steps
 * take an OnOperationCompletedListener, so the flow hands the screen the work and continues from
 * that callback. getApplicationContext and getWindowToken let the flow reach the screen's context
 * and window.
 */
package com.velbetec.speechtrainer.managers;

import android.content.Context;
import android.os.IBinder;

import com.velbetec.speechtrainer.mrcp.FailedRecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.SuccessRecognizeOptionResponse;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Subtitle;

public interface DialogFlowUi {

    public interface AlertDialogButtonListener {

        /**
         * Button flags are distinct powers of two, so several can be combined with bitwise OR; for
         * example OK | RETRY = 1 | 8 = 9.
         */
        public static final int BUTTON_ID_OK_FLAG = 1;

        public static final int BUTTON_ID_CANCEL_FLAG = 1 << 1;

        public static final int BUTTON_ID_SKIP_FLAG = 1 << 2;

        public static final int BUTTON_ID_RETRY_FLAG = 1 << 3;

        public static final int BUTTON_ID_TIPS_FLAG = 1 << 4;

        public void onAlertDialogButtonPressed(int buttonId);
    }

    /** The UserSelection enum indicates the user's choice following
     * a failed recognition event.
     * 
     */
    public enum UserSelection {
        
        /** Used to indicate that the flow was cancelled */
        CANCELLED,
        
        /** Used to indicate that the user chose to skip the
         * current recording.
         */
        SKIPPED,
        
        /** Used to indicate that the user chose to retry.
         */
        RETRY
    };

    public void showMedia(Media media, Subtitle[] subtitles, final int sentenceIndex,
            final int userOptionIndex, MediaProgressNotification notification, OnOperationCompletedListener listener);

    public void doneFlow(boolean tryAgainFlag);

    public void notifyRecordingReady();
    
    public void notifyRecordingDone();

    public void runForMe(Runnable runnable);

    public void showUserOptions(DialogNodeUserSide[] options, OnOperationCompletedListener listener);

    /**
     * The returned UserSelection tells the flow whether to retry, skip the recording or cancel.
     */
    public UserSelection onFailedRecognition(FailedRecognizeOptionResponse response);

    public void clearUserOptions(OnOperationCompletedListener listener);

    public void showSentenceScore(int sentenceIndex, OnOperationCompletedListener listener);
    
    public void highlightUserOption(int userSelection, OnOperationCompletedListener listener);
    
    public void onRecognitionSuccessful(SuccessRecognizeOptionResponse response);

    public void setKeepScreenOn(boolean keepOn);

    /**
     * The buttons argument is an int, matching the combinable flags above; for example CANCEL |
     * SKIP | RETRY = 2 | 4 | 8 = 14.
     */
    public void showAlertDialog(int titleId, CharSequence message, CharSequence buttonCaption,
            AlertDialogButtonListener listener, int buttons);

    public void showAlertDialog(CharSequence title, CharSequence message, AlertDialogButtonListener listener,
            int buttons);

    public boolean startASRConnectionTest();
    
    public Context getApplicationContext();
    
    public IBinder getWindowToken();
    
}
