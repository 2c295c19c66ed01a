package com.velbetec.speechtrainer.sp.ui.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.velbetec.common.SpLog;

public class FbShareUtils {
	private static final String TAG = "FbShareUtils";

	/**
	 * Publish a story to Facebook, opening a session first if needed
	 * 
	 * @param name
	 *            - the name of the story
	 * @param link
	 *            - a link to share
	 * @param picUrl
	 *            - the URL of a picture to associate with the story
	 * @param description
	 *            - the story description
	 */
	public static void publishStory(final Activity activity, final String name,
			final String link, final String picUrl, final String description) {
		// With no open session, a session is opened with a login UI. Once the state is OPENED the
		// method calls itself again and takes the share branch.
		if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
			Session.openActiveSession(activity, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state,
						Exception exception) {
					switch (state) {
					// OPENING has no break and falls into default, so it also logs the login error
					// line.
					case OPENING:
						SpLog.i(TAG, "Opening Facebook session.");
					default:
						SpLog.e(TAG, "Couldn't log in to Facebook", exception);
						break;
					// The recursive call finds the session open and goes to the share branch.
					case OPENED:
						publishStory(activity, name, link, picUrl, description);
						break;
					}
				}
			});
		} else {
			// use the native share dialog if it is available
			if (FacebookDialog.canPresentShareDialog(activity,
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
						activity).setLink(link).setName(name).setPicture(
						picUrl).setDescription(description).build();
				shareDialog.present();

			} else { // if native version is not available we revert to the less
						// ideal dialog box
				Bundle params = new Bundle();
				// These keys are the parameter names the web "feed" dialog reads.
				params.putString("link", link);
				params.putString("name", name);
				params.putString("description", description);
				params.putString("picture", picUrl);

				showDialogWithoutNotificationBar(activity, "feed", params);
			}
		}

	}

	/**
	 * Show a Facebook dialog
	 * 
	 * @param action
	 *            - the type of dialog to show (e.g. feed)
	 * @param params
	 *            - the parameters to use for the dialog
	 */
	private static void showDialogWithoutNotificationBar(Activity activity,
			String action, Bundle params) {
		// Create the dialog
		WebDialog dialog = (new WebDialog.Builder(activity, Session
				.getActiveSession(), action, params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							// A cancellation is ignored; only other errors are logged.
							if (error instanceof FacebookOperationCanceledException) {
								// User cancelled the operation
							} else {
								SpLog.e(TAG, "Network Error", error);
							}
						}
					}
				}).build();
		// Get the dialog's window
		Window dialog_window = dialog.getWindow();
		// remove the notification bar
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// FLAG_FULLSCREEN is set on the window before show(), so the dialog opens without the
		// status bar.
		dialog.show();
	}
}
