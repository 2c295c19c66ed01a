/*
 * Lets the user request credential recovery for an email address. The reset button is enabled only
 * while the field holds a non-empty string that passes isEmailFormat, and onResume fills the field
 * from stored user data when that value is an email. onResetPasswordClicked passes the email to
 * Credentials.forgotCredentials on a background thread and returns any thrown exception as the
 * task result. onPostExecute then shows either a success popup, which finishes the screen with
 * RESULT_OK once it is closed, or an error popup whose text depends on the exception type.
 */
package com.velbetec.speechtrainer.sp.ui.credentials;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;

public class SpForgotPasswordUiActivity extends SpLoginUiActivityBase {
    public static final int RESULT_CODE_GO_ForgotCredentials = getActivity_Go_ResultCode();	
	private EditText mEmail;
	private Button mResetButton;

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_ForgotCredentials;
	}

	@Override
	protected String getTag() {
		return this.getClass().getName();
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.forgot_password;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mEmail = (EditText) findViewById(R.id.reset_email_input);
		mResetButton = (Button) findViewById(R.id.btn_reset);
		TextWatcher newUserDetailsVerifier = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				verifyValidCredentials();
			}
		};

		// Only the email field is watched, and each edit re-evaluates the button.
		mEmail.addTextChangedListener(newUserDetailsVerifier);
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		// A stored username that is null or not in email format leaves the field as it was.
		String username = TrainerApplication.getUserData().getUsername();
		if (username != null && mVelbeTecUtils.isEmailFormat(username)) {
			mEmail.setText(username);
		}
		// Needed when setText was skipped, since the watcher has not run in that case.
		verifyValidCredentials();
	}

	@Override
    protected String getAnalyticsPageName() {
		return "Forgot Password";
    }	
	
	/**
	 * Unlike the email login screen, the text is checked without trimming.
	 */
	private void verifyValidCredentials() {
		boolean emailIsEmpty = TextUtils.isEmpty(mEmail.getText());
		boolean emailIsValid = !emailIsEmpty && mVelbeTecUtils.isEmailFormat(mEmail.getText().toString());

		mResetButton.setEnabled(emailIsValid);
	}
	
	public void onResetPasswordClicked(View v) {
		// The exception itself is the task result, and null means forgotCredentials returned
		// normally. The email is read once, when the task is started, and reaches doInBackground
		// as params[0].
		new AsyncTask<String, Void, Exception>() {
			ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				dialog = PopupsCreator.createSpinnerDialog(
						SpForgotPasswordUiActivity.this,
						getString(R.string.please_wait), "");
				dialog.show();
			};

			@Override
			protected Exception doInBackground(String... params) {
				Exception result = null;
				try {
					Credentials.forgotCredentials(params[0]);
				} catch (Exception e) {
					result = e;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Exception result) {
				dialog.dismiss();
				if (result == null) { // success
					// The screen finishes only after the user closes this popup. The success
					// analytics event is sent right after the popup is shown, not when it closes.
					PopupsCreator.showPopup(
							SpForgotPasswordUiActivity.this,
							getText(R.string.cred_recovery),
							getString(R.string.cred_recovery_success,mEmail.getText()),
							PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON,
							new PopupsCreator.OnPopupClosedListener() {
								@Override
								public void onPopupClosed(int buttonId) {
									SpForgotPasswordUiActivity.this
											.setResult(Activity.RESULT_OK);
									SpForgotPasswordUiActivity.this.finish();
								}
							});
					TrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileResetPassword, Label.ValidEmailTrue.toString(), null);
				} else { // failure
					String errorTitle;
					String errorDescription;
					// An LMS service failure is reported as an unknown email, and any other
					// exception as a server error. Both messages embed the support address.
					if (result instanceof FailedLmsServiceCallException) {
						errorTitle = getString(R.string.reset_fail_title_unknwon_email);
						errorDescription = getString(
								R.string.no_user_found_for_email,
								getString(R.string.support_email));
					} else {
						errorTitle = getString(R.string.reset_fail_title_server_error);
						errorDescription = getString(R.string.reset_fail_message_server_error,getString(R.string.support_email));
					}
					TrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileResetPassword, Label.ValidEmailFalse.toString(), null);
					PopupsCreator.showPopup(
							SpForgotPasswordUiActivity.this,
							errorTitle,
							errorDescription,
							PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON);
				}
			}
		}.execute(mEmail.getText().toString());
	}
	
	public void onSupportClicked(View v) {
	}
}
