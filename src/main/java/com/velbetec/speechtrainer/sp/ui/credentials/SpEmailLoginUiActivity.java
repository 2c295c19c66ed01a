/*
 * Lets a user register or sign in with an email address and password against the LMS. As either
 * field changes, verifyValidCredentials updates the hint labels and the sign-in button. A click,
 * or the keyboard action on the password field, runs onUserClickedSignIn. Its AsyncTask registers
 * a new user when there is no LMS session id, or changes the credentials of the existing session.
 * The background step stores a result code, or an error message and title, in the task's fields;
 * onPostExecute reads them on the UI thread and either shows an error popup or records the alias
 * and finishes with SpMainActivity.RESULT_CODE.
 */
package com.velbetec.speechtrainer.sp.ui.credentials;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;

import java.io.IOException;

import org.xml.sax.SAXException;

public class SpEmailLoginUiActivity extends SpLoginUiActivityBase {
    private static final String TAG = "SP_ST_SpEmailLoginUiActivity";
    
    /**
     * Result code handed out by the base class for this screen; getThisActivityResultCode returns
     * it.
     */
    public static final int RESULT_CODE_GO_UserLogin = getActivity_Go_ResultCode();
    public static final String DEFAULT_USERNAME = "DEFAULT_USERNAME";
	
	/**
	 * These views are looked up in onCreate, and every later method relies on onCreate having run
	 * so they are non-null.
	 */
	private EditText mUsername;
	private EditText mPassword;
	private TextView mInvalidUsername;
	private TextView mInvalidPassword;
	private Button   mSignInButton;


	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_UserLogin;
	}

	@Override
	protected String getTag() {
		return this.getClass().getName();
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.email_login;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sent once per creation, before anything has been typed.
		SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.ClickEmail, Label.Null.toString(), null);
		mUsername = (EditText) findViewById(R.id.signin_username_input);
		mPassword = (EditText) findViewById(R.id.signin_password_input);
		mInvalidUsername = (TextView)findViewById(R.id.username_invalid_text);
		mInvalidPassword = (TextView)findViewById(R.id.password_invalid_text);

		mSignInButton = (Button)findViewById(R.id.btn_login);
		mSignInButton.setOnClickListener(new View.OnClickListener() {
			
			@Override		
			public void onClick(View v) {
				((SpTrainerApplication)getApplication()).signIn(false, false);
				// Reads both fields now, on the UI thread, then starts the LMS call in the
				// background behind a spinner dialog.
				onUserClickedSignIn();
			}
		});
		// One watcher is shared by both fields, so an edit to either one re-runs the whole check;
		// only afterTextChanged does any work.
		TextWatcher newUserDetailsVerifier = new TextWatcher(){
			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				
            }

			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
            }

			@Override
			public void afterTextChanged(Editable s) {
				verifyValidCredentials();
			}
		};
		
		mUsername.addTextChangedListener(newUserDetailsVerifier);
		mPassword.addTextChangedListener(newUserDetailsVerifier);
		
		// Any editor action from the password keyboard submits only while the button is enabled.
		// Returning true consumes the action even when the button is disabled, so the keyboard's
		// default handling never runs.
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(mSignInButton.isEnabled()){					
					mSignInButton.performClick();
				}
				return true;
			}
		});		
    }	
	
	@Override
    protected void onResume() {
	    super.onResume();
	    // Clearing the password on every resume forces it to be typed again. A field that is
	    // already empty fires no watcher, so the explicit check below still sets the button state.
	    mPassword.setText("");
	    verifyValidCredentials();
	    
    }

	@Override
    protected String getAnalyticsPageName() {
		return "Login Email";
    }	
	
	/**
	 * Recomputes hint visibility and the button state from the current text. The username must be
	 * non-empty and, once trimmed, pass isEmailFormat. The password only has to be non-empty to
	 * enable the button, while its hint stays visible below 8 characters. Example: a valid email
	 * with the password "secret" (6 characters) enables the button but still shows the password
	 * hint.
	 */
	private void verifyValidCredentials() {
		boolean passwordIsNotEmpty = !TextUtils.isEmpty(mPassword.getText());
		boolean usernameIsValid = !TextUtils.isEmpty(mUsername.getText());
	    usernameIsValid = usernameIsValid && mVelbeTecUtils.isEmailFormat(mUsername.getText().toString().trim());
	    
	    if(!usernameIsValid){
	    	mInvalidUsername.setVisibility(View.VISIBLE);
	    }else{
	    	mInvalidUsername.setVisibility(View.INVISIBLE);
	    }
	    
	    if(mPassword != null && mPassword.length() >= 8){
	    	mInvalidPassword.setVisibility(View.INVISIBLE);
	    }else{
	    	mInvalidPassword.setVisibility(View.VISIBLE);
	    }
	    
	    mSignInButton.setEnabled(passwordIsNotEmpty && usernameIsValid);	    
	}

	private void onUserClickedSignIn() {
        // Registers a new user in the LMS, or changes the credentials of the current LMS session
		final String username = mUsername.getText().toString().trim();
		// Both values are trimmed before sending, although the password length check counts
		// untrimmed characters. The values are final locals so the AsyncTask can read them.
		final String password = mPassword.getText().toString().trim();
		// The result is the LMS result code, or null when one of the three caught exceptions
		// occurred. errorMsg and errorTitle are filled only on that null path, and onPostExecute
		// reads them there.
		new AsyncTask<Void, Void, Integer>(){
        	ProgressDialog	dialog;
        	int resultCode;
        	String errorMsg;
    		Credentials.CredentialsResponse res;
        	// Default title; only the existing-user-name error replaces it.
        	String errorTitle = SpEmailLoginUiActivity.this.getString(R.string.sign_in_failed_title);

            @Override
        	protected void onPreExecute() {
        		dialog = PopupsCreator.createSpinnerDialog(SpEmailLoginUiActivity.this, getText(R.string.please_wait), getText(R.string.wait_while_register_message));
        		dialog.show();
        	};
            
        	@Override
        	protected Integer doInBackground(Void... params) {
                Integer result = null;

                try {
                	LmsConnector lms = TrainerApplication.getLmsConnector();
                    // Arrange for a creation-and-login if we have no LMS session, or a property edit if we have one
                    if (TextUtils.isEmpty(lms.getUserData().getCurrentLmsSessionId())) {
                    	SpLog.d(TAG, "Lmas register new user");
                    	SpLog.d(TAG, "No Session Id \n UserName %s", username);
                    	// The email is passed both as the username and as the third argument.
                    	res = lms.registerNewUser(username, password, username, false);
                    	resultCode = res.ResultCode;
                    	SpLog.d(TAG, "Lmas result code for register new user %d", resultCode);
                    }else{
                    	SpLog.d(TAG, "Lmas change credentials");
                    	SpLog.d(TAG, "Session Id %s \n UserName %s", lms.getUserData().getCurrentLmsSessionId(), username);
                    	Credentials.CredentialsResponse res = lms.changeCredentials(username, password, false);
                    	resultCode = res.ResultCode;
                    	SpLog.d(TAG, "Lmas result code for change credentials %d", resultCode);                    	
                    }
                    // Reached only if neither LMS call threw, so a non-null result always means
                    // the server answered with a code.
                    result = resultCode;
                }                
                catch (FailedLmsServiceCallException e) {
                    // Known LMS error codes map to localized messages and analytics events. Any
                    // other code shows the exception's own localized message under the default
                    // title.
                    switch (e.getLmsErrorCode()) {
                    	case LmsErrorCodes.ERROR_Existing_user_name:
                    		errorMsg = getString(R.string.email_sign_in_fail);
                    		errorTitle = getString(R.string.email_sign_in_fail_title);
                    		SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileRegister, Label.Fail.toString(), 1l);
                    		break;
                    	case LmsErrorCodes.ERROR_User_has_too_many_devices:
                        	errorMsg = getString(R.string.sign_in_failed_too_many_devices_body);
                        	SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileLogin, Label.Fail.toString(), 1l);
                    		break;
                    	default:
                    		errorMsg = e.getLocalizedMessage();
                    }
                    SpLog.e(getTag(), "Failed LMS service call:", e);
                }
                catch (IOException e) {
                    // Connection failures are reported to the user instead of crashing
                    SpLog.e(getTag(), "Connection error:", e);
                    errorMsg = getString(R.string.error_unable_to_connect);
                    SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileRegisterLoginException, Label.ExceptionIO.toString(), 1l);
                }
                catch (SAXException e) {
                    // Response parse errors are reported to the user instead of crashing
                	SpLog.e(getTag(), "Response parse error:", e);
                    errorMsg = getString(R.string.error_can_not_understand_server_response);
                    SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileRegisterLoginException, Label.ExceptionSAX.toString(), 1l);
                }
                return result;
            }
            
            @Override
        	protected void onPostExecute(Integer result){
            	dialog.dismiss();
            	// Null means an exception was caught in the background. The user is marked as
            	// using default credentials, sees the error popup, and the screen stays open.
            	if(result == null){
            		SpTrainerApplication.getUserData().setIsDefaultCredentialsKey(true);
            		PopupsCreator.showPopup(SpEmailLoginUiActivity.this, errorTitle, errorMsg, PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON);
            	}else{
            		// Any returned code, not only SUCCESS, records the alias and clears the
            		// default-credentials flag.
            		SpTrainerApplication.getConfig().setUserAlias(username);
            		
            		int lmsResultCode = result;
            		SpTrainerApplication.getUserData().setIsDefaultCredentialsKey(false);
            		// SUCCESS is counted as a registration and ERROR_Credentials_already_exist as
            		// a login. Only these two codes remove SHOW_LOGIN_KEY from the default
            		// preferences; every other code leaves it in place.
            		if(lmsResultCode == LmsErrorCodes.SUCCESS || lmsResultCode == LmsErrorCodes.ERROR_Credentials_already_exist){
            			if(lmsResultCode == LmsErrorCodes.SUCCESS){
            				SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileRegister, Label.Success.toString(), 1l);
            			}
            			if(lmsResultCode == LmsErrorCodes.ERROR_Credentials_already_exist){
            				SpTrainerApplication.getAnalyticsProvider().sendUserProfileCategoryAction(Action.UserProfileLogin, Label.Success.toString(), 1l);
            			}	            				
            			
            			SpLog.i(TAG, "Logged in with email - remove the need to go to login selection screen");
            			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            			SharedPreferences.Editor editor = sp.edit();
            			editor.remove(SpMainActivity.SHOW_LOGIN_KEY).commit();            			
            		}  
            		// Every non-null result ends here, whatever its code.
            		SpEmailLoginUiActivity.this.setResult(SpMainActivity.RESULT_CODE);
            		SpEmailLoginUiActivity.this.finish();
            	}
            }
        }.execute();
	}
}
