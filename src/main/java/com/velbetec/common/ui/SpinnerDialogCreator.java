package com.velbetec.common.ui;

import android.app.Activity;
import android.app.ProgressDialog;

public class SpinnerDialogCreator {

	/**
	 * Creates, without showing it, a spinning progress dialog. An icon of 0 means no icon.
	 */
	public static ProgressDialog createSpinnerDialog(int icon, Activity activity, CharSequence title, CharSequence message) {
		ProgressDialog dialog = new ProgressDialog(activity);
		if (icon != 0) {
			dialog.setIcon(icon);
		}
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}
}
