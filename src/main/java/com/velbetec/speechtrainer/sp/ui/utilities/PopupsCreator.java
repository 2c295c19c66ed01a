/*
 * Builds modal popups on NiftyDialogBuilder and progress spinners for holders that the code casts
 * to Activity, so each IDialogHolder passed in must also be an Activity. The shorter showPopup
 * overloads fill in defaults and funnel into the eight-argument one: an icon id read from the
 * launching intent (0 when absent), no listener, and yes/no labels from string resources.
 * dismissType selects an OK button, a timed auto-dismiss, or, for any other value, yes/no buttons,
 * and the closing reason goes to an optional OnPopupClosedListener. Each dialog is then handed to
 * the holder through addActiveDialog.
 */
package com.velbetec.speechtrainer.sp.ui.utilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.ui.helpers.IDialogHolder;

public class PopupsCreator
{
	private static final String TAG = "SP_ST PpupCrtr";
	
	/**
	 * Intent extra holding the icon resource id used by the overloads that take no image.
	 */
	public final static String KEY_PROGRESS_WINK_NORMAL_ID = "KEY_PROGRESS_WINK_NORMAL_ID";
	
	/**
	 * Negative codes select button-driven closing; the auto values double as their delay, e.g.
	 * POPUP_DISMISS_AUTO_SHORT closes the popup after 1500 ms.
	 */
	public static final int POPUP_DISMISS_BY_OK_BUTTON =-1; 
	public static final int POPUP_DISMISS_BY_YES_NO_BUTTON = -2;
	
	public static final int POPUP_DISMISS_AUTO_SHORT = 1500;
	public static final int POPUP_DISMISS_AUTO_LONG = 3200;
	
	public static final int POPUP_DISMISSED_BY_OK_BUTTON = 0;
	public static final int POPUP_DISMISSED_BY_YES_BUTTON = 1;
	public static final int POPUP_DISMISSED_BY_NO_BUTTON = 2;
	
	public interface OnPopupClosedListener
	{
		/**
		 * Receives one of the POPUP_DISMISSED_BY_* codes. A timed-out popup reports the yes code,
		 * and a popup that could not be shown reports the no code.
		 */
		public void onPopupClosed(final int dismissedByReasonCode);
	}
	
	public static void showPopup(final IDialogHolder actvty, final CharSequence title, final CharSequence description, int dismissType)
	{
		// getIntExtra returns 0 when the extra is missing, and that 0 is passed on as the icon id.
		final int res = ((Activity)actvty).getIntent().getIntExtra(KEY_PROGRESS_WINK_NORMAL_ID, 0);
		
		showPopup(actvty, res, title, description, dismissType);
	}
	
	public static void showPopup(final IDialogHolder actvty, final int androidResourceImageId, final CharSequence title, final CharSequence description, int dismissType)
	{
		// Passing no listener means the caller is not told how the popup closed.
		showPopup(actvty, androidResourceImageId, title, description, dismissType, null);
	}
	
	public static void showPopup(	final IDialogHolder actvty, 
									final CharSequence title, 
									final CharSequence description, 
									final int dismissType, 
									final OnPopupClosedListener onPopupClosedListener)
	{
		final int res = ((Activity)actvty).getIntent().getIntExtra(KEY_PROGRESS_WINK_NORMAL_ID, 0);
		
		showPopup(actvty, res, title, description, dismissType, onPopupClosedListener);
	}
	
	public static void showPopup(final IDialogHolder actvty, 
						final int androidResourceImageId, 
						final CharSequence title, 
						final CharSequence description, 
						final int dismissType, 
						final OnPopupClosedListener onPopupClosedListener)
	{
		// Null labels make the full overload fall back to the R.string.yes and R.string.no texts.
		showPopup(actvty, androidResourceImageId, title, description, dismissType, onPopupClosedListener, null, null);
	}
	
	public static void showPopup(final IDialogHolder actvty, 
							final int androidResourceImageId, 
							final CharSequence title, 
							final CharSequence description, 
							final int dismissType, 
							final OnPopupClosedListener onPopupClosedListener, 
							final CharSequence yes, 
							final CharSequence no)
	{
		// Labels are resolved before the switch; the OK case ignores them and uses R.string.ok
		// instead.
		CharSequence yesStr = null != yes ? yes : ((Activity)actvty).getText(R.string.yes);
		CharSequence noStr = null != no ? no : ((Activity)actvty).getText(R.string.no);
		
		try
		{
			final NiftyDialogBuilder dialog = NiftyDialogBuilder.getInstance((Activity)actvty);
				// Not cancelable, so back presses and outside touches do not close it; it closes
				// only through the buttons or timer set up below.
				dialog.setCancelable(false);
				dialog.withIcon(androidResourceImageId);
				dialog.withTitle(title);
				dialog.withMessage(description);

			switch(dismissType)
			{
			// Any code not matched below, such as 0 or a delay like 2000 that is neither 1500 nor
			// 3200, also gets the two-button layout.
			default:	// Note: this is also applies to POPUP_DISMISS_BY_YES_NO_BUTTON
					dialog.withButton1Text(yesStr);
					dialog.setButton1Click(new View.OnClickListener() 
					{
						@Override
						public void onClick(View e) 
						{
							// The listener runs before dismiss, while the dialog is still on
							// screen.
							if (null != onPopupClosedListener)
							{
								onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_YES_BUTTON);
							}

							dialog.dismiss();
						}
					});
					dialog.withButton2Text(noStr);
					dialog.setButton2Click(new View.OnClickListener()
					{
						@Override
						public void onClick(View e) 
						{
							if (null != onPopupClosedListener)
							{
								onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_NO_BUTTON);
							}

							dialog.dismiss();
						}
					});
					dialog.show();

				break;	// Note: this is also applies to POPUP_DISMISS_BY_YES_NO_BUTTON
				
			case POPUP_DISMISS_BY_OK_BUTTON:			
				dialog.withButton1Text(((Activity)actvty).getText(R.string.ok));
				dialog.setButton1Click(new View.OnClickListener() 
				{
					@Override
					public void onClick(View e) 
					{
						if (null != onPopupClosedListener)
						{
							onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_OK_BUTTON);
						}

						dialog.dismiss();
					}
				});
				
				dialog.show();
				break;			
				
			// Only these two exact values auto-dismiss; the value itself is passed to postDelayed
			// as the delay.
			case POPUP_DISMISS_AUTO_SHORT: 
			case POPUP_DISMISS_AUTO_LONG:
					// Auto-dismiss after dismissType milliseconds, or earlier on a click anywhere on the dialog
					dialog.setOnMyGotFocusListener(new NiftyDialogBuilder.GotFocusListener()
						{
							@Override
							public void onShown() 
							{
								// The timer is armed inside onShown, so the delay counts from that
								// callback rather than from the show() call.
								final Runnable dismmiser = new Runnable()
								{
									@Override
									public void run() 
									{
										// Dismisses before notifying, the reverse of the button
										// handlers, and reports POPUP_DISMISSED_BY_YES_BUTTON.
										dialog.dismiss();		

										if (null != onPopupClosedListener)
										{
											onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_YES_BUTTON);
										}
									}
								};

								// Posting through a Handler on the activity's main looper runs the
								// dismisser on the UI thread.
								final Handler dismissingHandler = new Handler(((Activity)actvty).getMainLooper());
								dismissingHandler.postDelayed(dismmiser, dismissType);
								
								// A tap anywhere on the decor view removes the pending timer
								// before dismissing at once, so the handler does not run the
								// dismisser again later.
								View clickable = 	dialog.getWindow().getDecorView(); 
								clickable.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View e) 
									{
										dismissingHandler.removeCallbacks(dismmiser);
										dismmiser.run();
									}
								});
							}
						});
				
				dialog.show();
				
				break;
			}
			
			// Registration follows show() for every dismiss type; if show() throws
			// BadTokenException, the dialog is never registered.
			actvty.addActiveDialog(dialog);
		}
		catch (WindowManager.BadTokenException e)
		{
			// A popup that could not be shown is reported as a no answer, so a listener still gets
			// a callback.
			SpLog.w(TAG, "Caught a BadTokenException. Probably because the screen has died. Discarding.");
			
			if (null != onPopupClosedListener)
			{
				onPopupClosedListener.onPopupClosed(POPUP_DISMISSED_BY_NO_BUTTON);
			}
		}
	}

	/**
	 * Creates a "spinner dialog" that visuallly indicates that some progress is taking place
	 * @param actvty - a holder (in this case - the activity that is calling for the spinner dialog)
	 * @param title - the title of the dialog
	 * @param description - the description of the dialog
	 * @return a new progress dialog
	 */
	public static ProgressDialog createSpinnerDialog(final IDialogHolder actvty, final CharSequence title, final CharSequence description)
	{
		// Same intent extra as the popups, giving an icon id of 0 when it is missing.
		final int res = ((Activity)actvty).getIntent().getIntExtra(KEY_PROGRESS_WINK_NORMAL_ID, 0);
		
				// creating progress dialog with wink icon
		ProgressDialog progressDialog = SpinnerDialogCreator
				.createSpinnerDialog(res, (Activity)actvty, title, description);
		
		// The spinner is registered with the holder before it is returned to the caller.
		actvty.addActiveDialog(progressDialog);	
	
		return progressDialog;
	}
}
