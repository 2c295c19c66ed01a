package com.velbetec.speechtrainer.managers;

/**
 * Told when an asynchronous UI operation has completed.
 */
public interface OnOperationCompletedListener {

	void onOperationCompleted();
}
