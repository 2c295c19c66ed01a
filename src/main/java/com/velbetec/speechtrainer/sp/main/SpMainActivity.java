/*
 * Runs the splash screen that signs the user in and then hands off to the "Main" flow. onResume
 * records a splash deadline, starts cycling progress texts and calls doLogin, which picks one of
 * three routes: opening a Facebook session, authenticating stored or intent-supplied credentials
 * on a background task, or registering a guest account. Facebook session state changes come back
 * through mFbStatusCallback, fetch the user's profile and call doLogin again. authenticate talks
 * to the LMS and routes each outcome to authenticationDone, lmsRefusedAuthentication or
 * connectionFailed. Several failure paths blank the password and call doLogin again, so doLogin is
 * the re-entry point of the whole sequence.
 */
package com.velbetec.speechtrainer.sp.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Label;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.push.GcmRegisterHelper;
import com.velbetec.speechtrainer.sp.ui.credentials.SpLoginUiActivityBase;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.ads.AdProviderFactory;
import org.xml.sax.SAXException;

/**
 * Splash activity whose login outcome decides whether the app continues into the main flow or
 * finishes.
 */
public class SpMainActivity extends SpLoginUiActivityBase {

	/**
	 * Preference key read in doLogin's background task: when it holds true, the login flow is
	 * shown instead of authenticating silently; a successful Facebook activity result removes it.
	 */
	public static String SHOW_LOGIN_KEY = "com.velbetec.speechtrainer.sp.main"+".SHOW_LOGIN_KEY";

	public static final String TAG = "SP_ST_MainActivity";

	private static final int MINIMUM_SPLASH_SCREEN_TIME = 2500; // 2.5 Seconds

	/**
	 * Result code compared in onActivityResult; any other result code returned to this activity
	 * makes it finish.
	 */
	public static int RESULT_CODE = getActivity_Go_ResultCode();

	/**
	 * The ordinals are passed as request codes to FlowEngine.startFlow, so
	 * CREDENTIALS_REQUEST_CODE is 0 and MAIN_REQUEST_CODE is 1; reordering the constants changes
	 * those numbers.
	 */
	protected enum RequestCode {
		CREDENTIALS_REQUEST_CODE, MAIN_REQUEST_CODE
	}

	/**
	 * The key holds the username that was given by the user, Only if were put in the intent
	 */
	public static final String USERNAME_KEY = "com.velbetec.speechtrainer.sp.USERNAME_KEY";
	/**
	 * The key holds the password that was given by the user, Only if were put in the intent
	 */
	public static final String PASSWORD_KEY = "com.velbetec.speechtrainer.sp.PASSWORD_KEY";

	/**
	 * Taken from the intent on every onResume and set to empty strings once saved or rejected, so
	 * later doLogin passes no longer treat them as supplied.
	 */
	protected String mUsername, mPassword;

	/**
	 * Set while authenticate runs so a second call during that time returns without doing
	 * anything; cleared in the finally block before the outcome is handled.
	 */
	private boolean mProcessing;

	/**
	 * Absolute wall-clock time in milliseconds before which the main flow must not start, set in
	 * onResume as now plus MINIMUM_SPLASH_SCREEN_TIME.
	 */
	private long mMinimalTimeToShowSplashUntil;
	/**
	 * True once a Facebook activity result was handled; onResume then skips its own doLogin
	 * because the session callback will drive the login instead.
	 */
	private boolean mFBCallbackLogin;

	private Handler mProgressTextHandler;

	private static final int PROGRESS_TEXT_CHANGE_INTERVAL = 800; // 800mSec
	private String[] mProgressTexts;
	/** Index of next text to show */
	private int mProgressTextPosition = 0;
	/** Text view we are updating */
	private TextView mProgressTextsView;

	/** Timer that updates the next text */
	private final Runnable mTimer = new Runnable() {

		@Override
		public void run() {
			// Shows each text once, in order, and stops rescheduling after the last one; e.g. with
			// three texts they appear 800, 1600 and 2400 ms after the first post, and the run at
			// 3200 ms finds the index at the end and stops.
			if (mProgressTextPosition < mProgressTexts.length) {
				if (SpMainActivity.this != null)
					mProgressTextsView.setText(mProgressTexts[mProgressTextPosition]);
				mProgressTextPosition++;
				mProgressTextHandler.postDelayed(this, PROGRESS_TEXT_CHANGE_INTERVAL);
			}
		}
	};

	@Override
	protected int getContentViewResourceId() {
		// This activity is splash just like a window
		return R.layout.splash_layout;
	}

	@Override
	protected String getTag() {
		// Returns the runtime class name, so a subclass logs under its own name, while TAG stays
		// fixed for this class.
		return this.getClass().getName();
	}

	/**
	 * Entry point for main activity creation. Sets up the Facebook session and
	 * the splash progress views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Zoom-in animation for entering the splash, with no exit animation for the previous
		// activity.
		overridePendingTransition(R.anim.zoom_in, 0);

		ImageView pb = (ImageView) findViewById(R.id.splash_progress);
		// The splash image's background must be an AnimationDrawable or this cast throws.
		AnimationDrawable animation = (AnimationDrawable) pb.getBackground();

		animation.start();

		// initialize Facebook support

		Settings.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);

		mFBCallbackLogin = false;

		// Guarantees an active session exists after onCreate, which onStart and onStop rely on
		// when they add and remove the status callback.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, mFbStatusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			// A token loaded from the cache is opened immediately with the "email" read
			// permission, so a returning Facebook user reaches the OPENED callback without further
			// input.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				Session.OpenRequest op = new Session.OpenRequest(this);
				op.setCallback(mFbStatusCallback);
				op.setPermissions(Arrays.asList("email"));
				session.openForRead(op);
			}
		}

		mProgressTextsView = (TextView) findViewById(R.id.progress_text);
		mProgressTextHandler = new Handler();
		// The texts come from a string array resource; the timer walks it by index.
		mProgressTexts = getResources().getStringArray(R.array.splash_progress_texts);
	}

	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(mFbStatusCallback);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(mFbStatusCallback);

	}

	@Override
	protected void onDestroy() {
		Log.i(getTag(), "On Destroy of MainActivity was called");
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Keeps the Facebook session in the saved state so onCreate can restore it after the
		// activity is recreated.
		Session.saveSession(session, outState);
	}

	/**
	 * On resume we read the credentials given in the intent, start the
	 * progress texts and try to log in, unless a Facebook login callback is
	 * already handling it.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// E.g. a resume at time 10000 sets the deadline to 12500; authenticationDone sleeps up to
		// that point before starting the main flow.
		mMinimalTimeToShowSplashUntil = System.currentTimeMillis() + MINIMUM_SPLASH_SCREEN_TIME;

		// Extract username and password from the intent if we have them

		mUsername = getIntent().getStringExtra(USERNAME_KEY);
		mPassword = getIntent().getStringExtra(PASSWORD_KEY);

		// initiate the background process
		if (!mFBCallbackLogin) {
			// The first text appears after one interval rather than immediately.
			mProgressTextHandler.postDelayed(mTimer, PROGRESS_TEXT_CHANGE_INTERVAL);
			doLogin();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Let the Facebook session handle the result first
		Session session = Session.getActiveSession();
		// The Facebook session gets the result first; when it consumes the result, the status
		// callback continues the login, which is why mFBCallbackLogin is set here.
		if ((session != null) && session.onActivityResult(this, requestCode, resultCode, data)) {
			SpLog.i(TAG, "Logged in with facebook - remove the need to go to login selection screen");
			// Clear the "show login screen" flag for Facebook users
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sp.edit();
			// commit writes synchronously, so the cleared flag is in place before doLogin's
			// background task reads it.
			editor.remove(SHOW_LOGIN_KEY).commit();
			mFBCallbackLogin = true;
		} else if (resultCode != getThisActivityResultCode()) {
			SpLog.i(getTag(), "App will exit");
			finish();
		}
	}

	/**
	 * doLogin attempts to login using the user data we have from previous runs.
	 * If there are no credentials it will log in as guest.
	 */
	protected void doLogin() {

		UserDataManager userData = TrainerApplication.getLmsConnector().getUserData();

		Session session = Session.getActiveSession();

		// The Facebook route is taken only when the stored authenticator is Facebook and there is
		// no opened session; once the session is open, doLogin falls through to the credential
		// checks below.
		if ((UserDataManager.Authenticator.FACEBOOK == userData.getExternalAuthenticator()) && ((session == null) || (!session.isOpened()))) {
			// A session that exists but is neither opened nor closed can still be opened; a
			// missing or closed one is replaced by a freshly built session.
			if ((session != null) && !session.isOpened() && !session.isClosed()) {
				SpLog.e(TAG, "\n*************** Facebook - Need to open session **************\n");

				Session.OpenRequest op = new Session.OpenRequest(this);
				op.setCallback(mFbStatusCallback);
				op.setPermissions(Arrays.asList("email"));
				session.openForRead(op);

			} else {
				SpLog.e(TAG, "\n*************** Facebook - Session is active **************\n");

				session = new Session.Builder(this).build();
				Session.setActiveSession(session);

				Session.OpenRequest op = new Session.OpenRequest(this);
				op.setCallback(mFbStatusCallback);
				op.setPermissions(Arrays.asList("email"));
				session.openForRead(op);
			}
		} else if ((!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) || userData.hasCredentials()) {
			// Authenticate in the background
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// The preference is read on the background thread, and authenticate's network
					// calls also run here, off the UI thread.
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

					boolean runCredentialScreen = pref.getBoolean(SHOW_LOGIN_KEY, false);
					SpLog.i(TAG, "Should show Login screen: " + String.valueOf(runCredentialScreen));

					if (runCredentialScreen) {
						runCredentialsWindow();
					} else
						authenticate();
					return null;
				}
			}.execute();
		} else {
			// With no credentials at all a guest account is registered; its task calls doLogin
			// again after a successful registration.
			autoLoginAsGuest();
		}
	}

	/**
	 * authenticationDone is called once authentication had been done
	 */
	protected void authenticationDone() {

		SpLog.d(getTag(), "Authentication done.");

		UserDataManager userData = TrainerApplication.getLmsConnector().getUserData();

		// Save credentials if they were supplied and are valid.
		if (!TextUtils.isEmpty(mUsername) && !TextUtils.isEmpty(mPassword)) {
			// Only credentials that came through the intent are stored, and only after the LMS
			// accepted them.
			userData.setCredentials(mUsername, mPassword, false);
			// When we get here we discard the password for safety reasons
			getIntent().putExtra(USERNAME_KEY, "").putExtra(PASSWORD_KEY, "");

			mPassword = "";
			mUsername = "";
		}

		TrainerApplication.getBranding().initPurchasePlans(this);

		// Sync Database
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SpTrainerApplication.getLmsConnector().syncClientProgress(SpMainActivity.this.getApplicationContext());
			}
		});

		// Enable ads

		boolean adsEnabled = getResources().getBoolean(R.bool.integrate_ads) && SpTrainerApplication.getUserData().isTrialLicense()
				&& SpTrainerApplication.isGoogleServicesAvailable();

		FlowEngine.getEngine().setAdProviderFactory(new AdProviderFactory(userData.getAdProvider()));
		FlowEngine.getEngine().setShowAds(adsEnabled);

		// Go to the main.

		long sleepTime = mMinimalTimeToShowSplashUntil - System.currentTimeMillis();
		if (sleepTime > 0) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				// Restores the interrupt status and goes on to start the main flow without the
				// remaining wait.
				Thread.currentThread().interrupt();
			}
		}

		// Starts the main flow with request code 1; its result returns through onActivityResult.
		FlowEngine.getEngine().startFlow("Main", this, null, RequestCode.MAIN_REQUEST_CODE.ordinal());

	}

	/**
	 * lms refused to allow our authentication
	 *
	 * @param e
	 *            - exception raised
	 */
	protected void lmsRefusedAuthentication(final FailedLmsServiceCallException e) {
		// A rejected Facebook token is retried silently; any other refusal, including rejected
		// email credentials, is shown to the user.
		if ((e.getLmsErrorCode() == LmsErrorCodes.ERROR_User_credentials_invalid)
				&& (TrainerApplication.getLmsConnector().getUserData().getExternalAuthenticator() == UserDataManager.Authenticator.FACEBOOK)) {
			SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptFB.toString(), 0L);
			SpLog.e(getTag(), "LMS refused Facebook token. Retrying in 2sec.", e);
			// After 2000 ms on the main thread, the cached token is cleared and doLogin runs
			// again; with the session now closed, doLogin builds a new session and asks Facebook
			// again.
			new Handler(getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					Session session = Session.getActiveSession();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
					doLogin();
				}
			}, 2000);
		} else {
			SpLog.e(getTag(), "LMS refused authentication:", e);
			SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptEmail.toString(), 0L);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					final String errorTitle = getString(R.string.sign_in_failed_title);
					final String errorMessage = getString(R.string.sign_in_failed_body, e.getLocalizedMessage());

					// Invalid credentials offer a choice between resetting the user and exiting;
					// every other error code gets a single OK popup and a retry.
					switch (e.getLmsErrorCode()) {
						case LmsErrorCodes.ERROR_User_credentials_invalid:
							PopupsCreator.showPopup(SpMainActivity.this, R.drawable.ic_launcher, errorTitle, errorMessage,
									PopupsCreator.POPUP_DISMISS_BY_YES_NO_BUTTON, new PopupsCreator.OnPopupClosedListener() {
										@Override
										public void onPopupClosed(int buttonId) {
											switch (buttonId) {
												case PopupsCreator.POPUP_DISMISSED_BY_YES_BUTTON:
													// force reset user information
													TrainerApplication.getLmsConnector().getUserData().clearUserData();
													Intent intent = getIntent();
													mPassword = "";
													intent.putExtra(PASSWORD_KEY, "");
													doLogin();
													break;
												default:
													// Any button other than yes ends the activity with
													// RESULT_CANCELED.
													setResult(RESULT_CANCELED);
													finish();
													break;
											}
										}
									}, getString(R.string.reset_user), getString(R.string.exit));
							break;
						default:
							// Show error and after acknowledge try login with
							// no credentials
							PopupsCreator.showPopup(SpMainActivity.this, errorTitle, errorMessage, PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON,
									new PopupsCreator.OnPopupClosedListener() {

										@Override
										public void onPopupClosed(int buttonId) {

											// Stored user data is wiped only when the intent did
											// not supply both values; intent credentials are tried
											// without touching what is stored.
											if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
												// Forget stored user data only
												// if there were no credentials
												// supplied in intent
												TrainerApplication.getLmsConnector().getUserData().clearUserData();
											}

											Intent intent = getIntent();
											mPassword = "";
											// Blanking the password makes the retried doLogin
											// ignore the intent credentials.
											intent.putExtra(PASSWORD_KEY, "");

											// Retry with new information
											doLogin();
										}
									});
							break;
					}
				}
			});
		}
	}

	/**
	 * we could not successfully connect to the LMS
	 *
	 * @param e
	 *            - exception raised
	 */
	protected void connectionFailed(final Exception e) {
		// Always logs, then shows a popup whose only outcome is finishing the activity.
		SpLog.e(getTag(), "Error connecting to LMS:", e);
		String errorTitle = getString(R.string.sign_in_failed_title);
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// The title reports a connection problem when there is no active network or it is not
		// connected; otherwise the generic sign-in failure title is used, and the message is the
		// same in both cases.
		if ((activeNetwork == null) || (!activeNetwork.isConnected())) {
			errorTitle = getString(R.string.error_connection_problem_title);
		}

		final String popupTitle = errorTitle;
		final String popupMsg = getString(R.string.no_network_error_message);

		// Posted to the UI thread because this method is reached from authenticate on a background
		// thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Show error and after acknowledge exit
				PopupsCreator.showPopup(SpMainActivity.this, R.drawable.ic_launcher, popupTitle, popupMsg,
						PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON, new PopupsCreator.OnPopupClosedListener() {
							@Override
							public void onPopupClosed(int buttonId) {
								finish();
							}
						});
			}
		});

	}

	/**
	 * runCredentialsWindow runs the credentials window and gives it the key
	 * CREDENTIALS_REQUEST_CODE so we know when it is finished with one of the
	 * possible request code
	 */
	protected void runCredentialsWindow() {
		// Resets mFBCallbackLogin and starts the "Login" flow with request code 0.
		SpLog.i(getTag(), "Showing splash until: %s", new Date(mMinimalTimeToShowSplashUntil));
		mFBCallbackLogin = false;
		FlowEngine.getEngine().startFlow("Login", this, null, RequestCode.CREDENTIALS_REQUEST_CODE.ordinal());
	}

	/**
	 * Registers an account whose username and password are both the device's physical
	 * identification, and maps each failure to a user-facing message.
	 */
	protected void autoLoginAsGuest() {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {

				// The final argument 1 is the analytics value sent with the NoLoginGUest label.
				SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.NoLoginGUest.toString(), 1L);
			}
			@Override
			protected String doInBackground(Void... params) {
				String errorMsg = null;

				LmsConnector lms = TrainerApplication.getLmsConnector();
				String defCred = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
				try {
					// Sign-up call run on the background thread; a null result means it succeeded.
					lms.registerNewUser(defCred, defCred, "", true);
				} catch (IOException e) {
					SpLog.e(getTag(), "Connection error:", e);
					errorMsg = getString(R.string.error_unable_to_connect);
				} catch (FailedLmsServiceCallException e) {
					// A duplicate user name names the support address in its message, too many
					// devices has its own message, and other codes fall back to the exception's
					// localized message.
					switch (e.getLmsErrorCode()) {
						case LmsErrorCodes.ERROR_Existing_user_name:
							errorMsg = getString(R.string.user_already_exists, getString(R.string.support_email));
							break;
						case LmsErrorCodes.ERROR_User_has_too_many_devices:
							errorMsg = getString(R.string.sign_in_failed_too_many_devices_body);
							break;
						default:
							errorMsg = e.getLocalizedMessage();
							break;
					}
				} catch (SAXException e) {
					SpLog.e(getTag(), "Response parse error:", e);
					errorMsg = getString(R.string.error_can_not_understand_server_response);
				}
				return errorMsg;
			}

			@Override
			protected void onPostExecute(String errMsg) {
				// Marks the default-credentials key before checking the result, so it is set
				// whether registration succeeded or not.
				SpTrainerApplication.getUserData().setIsDefaultCredentialsKey(true);
				if (errMsg == null) {
					SpTrainerApplication.getConfig().setUserAlias(getString(R.string.guest_user));// Show to the user that he is guest.
					// Runs doLogin again after a successful guest registration.
					doLogin();
				} else {
					PopupsCreator.showPopup(SpMainActivity.this, getString(R.string.sign_in_failed_title), errMsg, PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON,
							new PopupsCreator.OnPopupClosedListener() {

								@Override
								public void onPopupClosed(int buttonId) {
									// Any failed guest registration ends the activity once the
									// popup is dismissed.
									finish();
								}
							});
				}
			}
		}.execute();
	}

	/**
	 * authenticate is running in background executor
	 */
	protected void authenticate() {
		if (!mProcessing) {
			mProcessing = true;

			boolean fauthenticationDone = false;
			LmsConnector lms = TrainerApplication.getLmsConnector();
			String registrationId = null;

            // A Google Cloud Messaging registration id is sought only when Google services are
            // available; otherwise null is passed to the LMS.
            if (SpTrainerApplication.isGoogleServicesAvailable()) {
			
            	GcmRegisterHelper regHelper = new GcmRegisterHelper(getApplicationContext());
            	registrationId = regHelper.getRegistrationId();

            	// A missing or empty cached id triggers a new registration.
            	if ((registrationId == null) || (registrationId.isEmpty())) {
            		registrationId = regHelper.register(getApplicationContext());
            	}
            }
            
			SpLog.e(TAG, "\n*****************  Authenticating  *****************\n");
			SpLog.e(TAG, "\n*****************  RegId  *****************\n  %s  \n", registrationId);

			try {
				// Facebook users authenticate with the current session's access token; everyone
				// else with mUsername and mPassword, which may be empty when only stored
				// credentials exist.
				if (lms.getUserData().getExternalAuthenticator() == UserDataManager.Authenticator.FACEBOOK) {
					SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptFB.toString(), 1L);
					lms.setFbTokenToUse(Session.getActiveSession().getAccessToken());
				} else {
					SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptEmail.toString(), 1L);
					lms.setCredentialsToUse(mUsername, mPassword);
				}

				lms.setGCMRegistrationId(registrationId);

				// Obtains an LMS session id first, then requests a license; success is recorded
				// only after both calls return without throwing.
				lms.authenticateForLmsSessionId();

				// so valid session key was obtained give it a chance to get a license
				// once we have license we continue

				lms.requestLicense();

				fauthenticationDone = true;
			} catch (IOException e) {
				connectionFailed(e);
			} catch (FailedLmsServiceCallException e) {
				lmsRefusedAuthentication(e);
			} catch (SAXException e) {
				connectionFailed(e);
			} catch (Exception e) {
				connectionFailed(e);
			} finally {
				mProcessing = false;
			}

			// The outcome is handled after the finally block, so mProcessing is already false
			// while authenticationDone runs; the recognizer channel is released on every failure.
			if (fauthenticationDone) {
				authenticationDone();
			} else {
				RecognizerChannelProvider.releaseChannel();
			}
		}
	}

	//
	// Facebook support
	//

	protected void requestFbUserInfo() {

		// Asks the Graph API for the signed-in user and runs the outcome on the UI thread.
		Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
			// callback after Graph API response with user object
			@Override
			public void onCompleted(final GraphUser user, final Response response) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On error only logs, so the splash stays up with no further login step
						// from this path.
						if (response.getError() != null) {
							SpLog.w(getTag(), "failed retrieving user info from Facebook %s", response.getError());
							SpLog.e(TAG, "\n*************** Facebook - Error **************\n");
						} else {
							SpLog.e(TAG, "\n*************** Facebook - Connetcting **************\n");
							FacebookUtilities.fbUser = user;
							// A Facebook first name becomes the alias only when no alias is set,
							// so an existing alias is kept.
							if (SpTrainerApplication.getConfig().getUserAlias()== null)
								SpTrainerApplication.getConfig().setUserAlias(user.getFirstName());
							SpTrainerApplication.getUserData().setIsDefaultCredentialsKey(false);
							doLogin();
						}
					}
				});
			}
		}).executeAsync();

	}

	/**
	 * Shared by session opening, restoring, and the onStart and onStop registration; every call
	 * goes to onSessionStateChange.
	 */
	protected Session.StatusCallback mFbStatusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {

		switch (state) {

			// An opened session clears the default-credentials flag and fetches the user's
			// profile, which then calls doLogin.
			case OPENED:
				SpTrainerApplication.getUserData().setIsDefaultCredentialsKey(false);
				SpLog.e(TAG, "\n*************** Facebook - Session opened **************\n");
				requestFbUserInfo();
				break;
			case CLOSED_LOGIN_FAILED: {
				SpLog.e(TAG, "\n*************** Facebook - Session failed **************\n");
				SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptFB.toString(), 0L);
				// A failed login clears both the cached Facebook token and the LMS session data,
				// so the next attempt starts fresh.
				session.closeAndClearTokenInformation();
				TrainerApplication.getUserData().clearLmsSessionData();
			}
			break;
			case CLOSED:
				SpLog.e(TAG, "\n*************** Facebook - Session closed **************\n");
				SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptFB.toString(), 0L);
				break;
			default:
				SpLog.e(TAG, "\n*************** Facebook - Session default **************\n");
				SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.MiscSplashScreenLoaded, Label.LoginAttemptFB.toString(), 0L);
				break;
		}
		// Checked after the switch whatever the state, so an exception reported with any state
		// sends the user to the login flow.
		if (exception != null) {
			SpTrainerApplication.getUserData().setIsDefaultCredentialsKey(true);
			fbAuthFailed(exception);
		}
	}

	private void fbAuthFailed(Exception exception) {
		SpLog.e(TAG, "\n*************** Facebook - Session exception **************\n");

		SpLog.e(getTag(), "Returning to login screen.", exception);
		// Resets the authenticator to NONE so later doLogin calls no longer take the Facebook
		// route.
		TrainerApplication.getUserData().setExternalAuthenticator(UserDataManager.Authenticator.NONE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				runCredentialsWindow();
			}
		});

	}

	@Override
	protected String getAnalyticsPageName() {
		return "Splash Screen";
	}

	/**
	 * Supplies the result code that onActivityResult compares against.
	 */
	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE;
	}

	/**
	 * Sends the username to analytics when the user leaves with Home; onBackPressed sends the same
	 * event for Back.
	 */
	@Override
	protected void onUserLeaveHint() {
		String userName = SpTrainerApplication.getUserData().getUsername();
		SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.ClickBackOrHomeToExitSpalshScreen, userName,
				null);
		super.onUserLeaveHint();
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the superclass first, then the analytics event is sent.
		super.onBackPressed();
		String userName = SpTrainerApplication.getUserData().getUsername();
		SpTrainerApplication.getAnalyticsProvider().sendMiscCategoryAction(Action.ClickBackOrHomeToExitSpalshScreen, userName,
				null);
	}
}
