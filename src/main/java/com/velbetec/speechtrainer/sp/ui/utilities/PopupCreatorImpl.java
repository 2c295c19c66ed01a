/*
 * Implements IPopupCreator with method bodies that do nothing, so calls through this class show no
 * toast, popup or spinner and never call a listener.
 */
package com.velbetec.speechtrainer.sp.ui.utilities;

import android.app.Activity;
import android.app.ProgressDialog;

import com.velbetec.speechtrainer.ui.helpers.IDialogHolder;

public class PopupCreatorImpl implements IPopupCreator
{
	private static final String TAG = "SP_ST PpupCrtr";
	/**
	 * Dismiss-type codes with the same values as in PopupsCreator: the negative ones select
	 * button-driven closing, and the auto values are delays in milliseconds, e.g. 1500 for the
	 * short one.
	 */
	public static final int POPUP_DISMISS_BY_OK_BUTTON =-1; 
	public static final int POPUP_DISMISS_BY_YES_NO_BUTTON = -2;
	
	public static final int POPUP_DISMISS_AUTO_SHORT = 1500;
	public static final int POPUP_DISMISS_AUTO_LONG = 3200;
	
	/**
	 * Reason codes with the same values as PopupsCreator's, which that class passes to
	 * OnPopupClosedListener when a popup closes.
	 */
	public static final int POPUP_DISMISSED_BY_OK_BUTTON = 0;
	public static final int POPUP_DISMISSED_BY_YES_BUTTON = 1;
	public static final int POPUP_DISMISSED_BY_NO_BUTTON = 2;
	
	@Override
	public void showToast(final Activity actvty, final CharSequence title, final CharSequence description, final boolean longAsSuccessIfFailureOtherwise)
	{
	}
	
	@Override
	public void showToast(final Activity actvty, final int androidResourceImageId, final CharSequence title, final CharSequence description, final boolean longAsSuccessIfFailureOtherwise)
	{
	}
	
	@Override
	public void showPopup(final IDialogHolder actvty, final CharSequence title, final CharSequence description, int dismissType)
	{
	}
	
	@Override
	public void showPopup(final IDialogHolder actvty, final int androidResourceImageId, final CharSequence title, final CharSequence description, int dismissType)
	{
	}
	
	@Override
	public void showPopup(IDialogHolder holder, CharSequence title, CharSequence description, int dismissType, PopupsCreator.OnPopupClosedListener onPopupClosedListener)
	{
	}
	
	/**
	 * onPopupClosedListener is not called here, so code that waits for a close callback before
	 * going on gets none through this class.
	 */
	@Override
	public void showPopup(final IDialogHolder holder, 
						final int androidResourceImageId, 
						final CharSequence title, 
						final CharSequence description, 
						final int dismissType, 
						final PopupsCreator.OnPopupClosedListener onPopupClosedListener)
	{
	}

	@Override
	public void showPopup(final IDialogHolder holder, 
							final int androidResourceImageId, 
							final CharSequence title, 
							final CharSequence description, 
							final int dismissType, 
							final PopupsCreator.OnPopupClosedListener onPopupClosedListener, 
							final CharSequence yes, 
							final CharSequence no)
	{
	}

	/**
	 * Returns null, so a caller must check the result before showing, dismissing or registering
	 * it.
	 */
	@Override
	public ProgressDialog createSpinnerDialog(final IDialogHolder holder, final CharSequence title, final CharSequence description)
	{
		return null;
	}
}
