package com.velbetec.speechtrainer.managers;

import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

/**
 * Runs one step of a spoken dialog: the device side plays, the user answers and is graded.
 */
public interface DialogStepManager extends MediaProgressNotification, OnOperationCompletedListener, MrcpClient.MrcpClientEventsListner {

	/**
	 * Blocks until the step ends.
	 * @return The user's scores, or null when the step was canceled or had no user side
	 */
	UserDialogNodeScores doStep();

	/**
	 * Ends the step in progress.
	 */
	void endManager();

	boolean isCanceled();

	boolean isSkipped();
}
