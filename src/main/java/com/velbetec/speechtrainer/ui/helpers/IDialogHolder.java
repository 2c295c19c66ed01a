/*
 * Contract for an owner that records open dialogs and dismisses them together.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.app.Dialog;

public interface IDialogHolder
{
	void addActiveDialog(Dialog dialog);
	void dismissActiveDialogs();
}
