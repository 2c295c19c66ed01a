/*
 * Instance-based contract for toasts, popups and spinner dialogs whose popup and spinner overloads
 * take the same parameters as the static methods of PopupsCreator, sharing its listener type.
 */
package com.velbetec.speechtrainer.sp.ui.utilities;

import android.app.Activity;
import android.app.ProgressDialog;

import com.velbetec.speechtrainer.ui.helpers.IDialogHolder;

public interface IPopupCreator
{
	public void showToast(Activity activity, CharSequence title, CharSequence description, boolean longAsSuccessIfFailureOtherwise);
	
	public void showToast(Activity activity, final int androidResourceImageId, CharSequence title, CharSequence description, boolean has_details);
	
	/**
	 * dismiss_type is a mode code; in PopupsCreator's matching overloads, negative codes mean
	 * button-driven closing and the auto codes are delays in milliseconds.
	 */
	public void showPopup(final IDialogHolder actvty,CharSequence title, CharSequence description, int dismiss_type);
	
	public void showPopup(final IDialogHolder actvty, final int androidResourceImageId, CharSequence title, CharSequence description, int dismiss_type);

	/**
	 * Listener overloads report how the popup closed through PopupsCreator.OnPopupClosedListener.
	 */
	public void showPopup(IDialogHolder holder, CharSequence title, CharSequence description, int dismissType, PopupsCreator.OnPopupClosedListener onPopupClosedListener);

	public void showPopup(final IDialogHolder actvty, 
					final int androidResourceImageId,
					final CharSequence title, 
					final CharSequence description,
					final int dismiss_type,
					final PopupsCreator.OnPopupClosedListener onPopupClosedListener);

	/**
	 * yes and no supply the two button labels for the two-button layout.
	 */
	public void showPopup(final IDialogHolder holder, 
			final int androidResourceImageId, 
			final CharSequence title, 
			final CharSequence description, 
			final int dismiss_type, 
			final PopupsCreator.OnPopupClosedListener onPopupClosedListener, 
			final CharSequence yes,
			final CharSequence no);
	
	/**
	 * Takes the holder rather than an Activity, matching PopupsCreator.createSpinnerDialog, which
	 * registers the new dialog with that holder.
	 */
	public ProgressDialog createSpinnerDialog(final IDialogHolder holder, final CharSequence title, final CharSequence description);
}
