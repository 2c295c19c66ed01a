/*
 * Holds the app's LMS session and licence state, using static service calls for the network
 * traffic and the shared UserDataManager for storage. ensureLmsSessionIdExists is the core: it
 * either reuses a stored session id or signs in with pending credentials, stored credentials, or a
 * Facebook token. It then records the session, its expiry, the supported languages and the licence
 * consistency. The request methods send the stored session id; when the LMS rejects it with code
 * 12 or 18, they clear it, authenticate once and retry once. The sync methods keep the most
 * recently started ProgressSyncTask, so listener and reset calls reach only that task.
 */
package com.velbetec.speechtrainer.lms;

import android.content.Context;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Authentication;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.lms.services.UnitsData;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * Implements the LmsConnector interface.
 */
public class LmsConnectorImpl implements LmsConnector {
	/**
	 * Replaced on every syncClientProgress call. Before the first sync it is null, and the
	 * listener and reset methods then do nothing.
	 */
	private ProgressSyncTask syncTask;

	/** Logging tag. */
	private final static String TAG = "SP_ST LmsCnct";
	/** The default app locale. */
	final private String DEFAULT_APP_LOCALE = "en";
	
	/** Moment the LMS session was created. */
	private long mSessionCreationTime;

	/** Credentials and tokens to use when authenticating. */
	private String mUsernameToTry = null;
	/**
	 * When non-empty, these override the username and password stored in user data at the next
	 * sign-in. Stored values are used for whichever one is empty.
	 */
	private String mPasswordToTry = null;
	/**
	 * Used only when the user data names Facebook as the external authenticator.
	 */
	private String mFbToken = null;
	/**
	 * Sent along with both the password and the Facebook sign-in calls.
	 */
	private String mGCMRegistrationId = null;
	private ArrayList<String> mSupportedLanguages = null;
	/**
	 * Set on each path through ensureLmsSessionIdExists. Until then getDefaultLocale returns "en".
	 */
	private String mDefaultLocale = null;
	public LmsConnectorImpl () {}

	@Override
	public UserDataManager getUserData() {
		return TrainerApplication.getUserData();
	}

	public Credentials.CredentialsResponse registerNewUser(String usernameForRegisterring, String passwordForRegisterring, String email, boolean isDefaultRegisterring) throws IOException, FailedLmsServiceCallException, SAXException {
		final String imei = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		SpLog.i(TAG, "I'll try to register with IMEI "+imei+" and username "+usernameForRegisterring+"...");

		// The server's returned username and password are stored, not the ones passed in.
		final Credentials.CredentialsResponse regResponse = Credentials.register(usernameForRegisterring, passwordForRegisterring, email);
		final String serverUsername = regResponse.Username;
		final String serverPassword = regResponse.Password;
		getUserData().setCredentials(serverUsername, serverPassword, isDefaultRegisterring);
		return regResponse;
	}

	public void Logout () {
	}

	/**
	 * Returns null when the stored licence has not yet expired or no session could be obtained.
	 * Otherwise it returns the server response, whatever its result code.
	 */
	public Licensing.LicenseDataResponse requestLicense() throws IOException, FailedLmsServiceCallException, SAXException { // Requests a license if necessary

		Licensing.LicenseDataResponse data = null;
		final long expirationTime = getUserData().getLicenseExpirationUtcTime();
		if(timePassed(expirationTime)) {
			// License has expired, request a new one
			SpLog.i(TAG, "License is invalid (expiration time: "+expirationTime+", while now it is "+System.currentTimeMillis()+"). Retreiving new license...");

			// make sure we have a session
			if (ensureAuthenticatedForLmsSessionId()) {
				// we now have a valid session
				SpLog.i(TAG, "Requesting license data....");
				data =  Licensing.requestLicense(getUserData().getCurrentLmsSessionId());
				// Result code 0 stores the new licence. Any other code clears the stored licence,
				// and codes 20 and 3 also record whether the lapsed licence was a subscription or
				// a regular one.
				if (data.ResultCode == 0) {
					SpLog.i(TAG, "License Data Acquired with: \n" + 
												"Expiration Time: "+data.ExpirationUtcTime+"\n"+
												"Number Of Units: "+String.valueOf(data.Units.length)+"\n"+
												"Is Trial License: "+String.valueOf(data.TrialLicense));
					getUserData().setLicenseData(data.Signature,data.ExpirationUtcTime,data.Units,data.TrialLicense, data.Categories, data.SubscriptionCategoryLevel);
				}
				else { 
					if (data.ResultCode == 20) {
						SpLog.i(TAG, "License For Subscription Expired") ;
						getUserData().setLicenseType(UserDataManager.LicenseType.SUBSCRIPTION);
					} else if (data.ResultCode == 3) {
						SpLog.i(TAG, "License Expired");
						getUserData().setLicenseType(UserDataManager.LicenseType.REGULAR);
					}
					getUserData().clearLicenseData(data.SubscriptionCategoryLevel);
				}
			}
		}
		return data;
	}
	
	public boolean authenticateForLmsSessionId() throws IOException, FailedLmsServiceCallException, SAXException {
		// Passes the stored expiry flag, so an expired session forces a fresh sign-in even when a
		// session id is still stored.
		return ensureLmsSessionIdExists(getUserData().isLmsSessionExpired());
	}
	
	public boolean ensureAuthenticatedForLmsSessionId() throws IOException, FailedLmsServiceCallException, SAXException {
		// Signs in only when no session id is stored. A stored id is trusted without checking its
		// expiry.
		return ensureLmsSessionIdExists(false);
	}
	
	private boolean ensureLmsSessionIdExists(boolean doAuthenticateAnyhow) throws IOException, FailedLmsServiceCallException, SAXException {
		Authentication.AuthenticationResponse authResponse;

		// Reuse path: no network call is made. Only the language list and default locale are
		// rebuilt from user data.
		if ((!doAuthenticateAnyhow) && (!TextUtils.isEmpty(getUserData().getCurrentLmsSessionId())) ) {
			// we already have a session id, we don't need to authenticate
			int i = 0;
			if (TrainerApplication.getApplicationDetails().getLmsApiVersion() >= 15) {
				mSupportedLanguages = getUserData().getSupportedLanguages();
				if (mSupportedLanguages.size() != 0) {
					// Prefer the default app locale, otherwise fall back to the last supported language
					for (i = 0; i < mSupportedLanguages.size() && !mSupportedLanguages.get(i).equals(DEFAULT_APP_LOCALE); i++);
					// Picks "en" if present, otherwise the last entry. For ["fr","en","de"] the
					// loop stops at i = 1 and yields "en". For ["fr","de"] it runs to 2, which is
					// then set back to 1, yielding "de".
					i = (i == mSupportedLanguages.size() ? i-1 : i );
				} else {
					// An empty list gets a single "" entry, so that the get(i) below with i = 0
					// has an element to return.
					mSupportedLanguages.add("");
				}
			} else {
				// LMS API versions below 15 have no language list, so the locale becomes "".
				mSupportedLanguages = new ArrayList<>();
				mSupportedLanguages.add("");
			}
			mDefaultLocale = mSupportedLanguages.get(i);
			StringsManager.registerStringsManagers();
		} else {
			final UserDataManager userData = getUserData();
			// New sign-in path. The Facebook call also receives the current session id.
			if (getUserData().getExternalAuthenticator() == UserDataManager.Authenticator.FACEBOOK) {
				SpLog.i(TAG, "Authenticating with facebook token...");
				authResponse = Authentication.authenticateFacebook(mFbToken, getUserData().getCurrentLmsSessionId(), mGCMRegistrationId);
			} else {
				String usernameToUse = mUsernameToTry;
				String passwordToUse = mPasswordToTry;
				if (TextUtils.isEmpty(usernameToUse)) {
					usernameToUse = getUserData().getUsername();
				}
				if (TextUtils.isEmpty(passwordToUse)) {
					passwordToUse = getUserData().getPassword();
				}
				// Only a missing username stops sign-in; an empty password is still sent.
				if (TextUtils.isEmpty(usernameToUse)) {
					SpLog.i(TAG, "No user credentials found in local database! Can't sign-into LMS.");
					return false;
				}
				SpLog.i(TAG, "Authenticating with user '"+usernameToUse+"'....");
				authResponse = Authentication.authenticate(usernameToUse, passwordToUse, mGCMRegistrationId);
			}
			// After sign-in, the default locale is the first entry of the server's list, unlike
			// the reuse path, which prefers "en".
			mSessionCreationTime = System.currentTimeMillis();
			if (TrainerApplication.getApplicationDetails().getLmsApiVersion() >= 15) {
				mSupportedLanguages = authResponse.SupportedLanguages;
				if (mSupportedLanguages.size() == 0) {
					mSupportedLanguages.add("");
				}
			} else {
				mSupportedLanguages = new ArrayList<>();
				mSupportedLanguages.add("");
			}
			getUserData().setSupportedLanguages(mSupportedLanguages);
			mDefaultLocale = mSupportedLanguages.get(0);
			StringsManager.registerStringsManagers();

			getUserData().setAdProvider(authResponse.AdProvider);

			userData.setNewLmsSessionData(authResponse.SessionId, authResponse.RemoteResourceKey, authResponse.RemoteResourceSignature);

			// Recording when the LMS user's session expires, converted to local time:
			final long lmsExpirationDate = Licensing.getDateFromLmsString(authResponse.LmsSessionExpirationDate);
			final long lmsNow = Licensing.getDateFromLmsString(authResponse.CurrentServerUtcTime);

			if(lmsExpirationDate > lmsNow) {
				final long sessionExpirationLocalTime = System.currentTimeMillis() + (lmsExpirationDate-lmsNow);
				userData.setLmsSessionExpirationTime(sessionExpirationLocalTime);
			}


			if (!TextUtils.isEmpty(authResponse.Username)) {
				// LMS provided us a changed username to use:
				if (!authResponse.Username.equals(userData.getUsername())) {
					// Keeps the stored password and saves the new username with the default flag
					// false.
					userData.setCredentials (authResponse.Username, userData.getPassword(), false);
				}
			}

			SpLog.i(TAG, "Got session id.");
			UnitsProvider.getInstance().notifyMostRecentMetadataVersion(authResponse.MetadataVersion);

			// Codes 3 and 20 match the expired-licence codes handled in requestLicense.
			if (authResponse.ResultCode == 3 || authResponse.ResultCode == 20) {
				 userData.clearLicenseData();
			}

			if (!TextUtils.isEmpty(authResponse.LicenseSignature)) {
				if (!authResponse.LicenseSignature.equals(userData.getLicenseSignature())) {
					// server license does not match ours
					userData.clearLicenseData();
				}
			}
		}
		return true;
	}

	public static boolean timePassed(long sessionExpirationUtcTime) {
		long currentUtcTime = TrainerApplication.getCurrentUtcTimeInMillis();
		// Uses a strict comparison, so a licence expiring exactly now is not yet treated as
		// passed.
		return currentUtcTime > sessionExpirationUtcTime;
	}
	
	public String getMetadataListXml() throws IOException, FailedLmsServiceCallException, SAXException {
		UnitsData.MetadataListResponse mdResponse;
		try {
			mdResponse = UnitsData.getUnitsMetadataList(getUserData().getCurrentLmsSessionId());
		} catch (FailedLmsServiceCallException fex) {
			// Only one retry is made; a second failure, or any other error code, reaches the
			// caller.
			if ((fex.getLmsErrorCode() == 12 /*Invalid session id*/) ||
					(fex.getLmsErrorCode() == 18 /* Expired session id*/)) {
				SpLog.w(TAG, "My session ID is invalid! I'll try to aquire a new one...");

				// Remove local (stale/rejected) session data:
				getUserData().clearLmsSessionData();

				// Acquire a new (valid) session ID:
				ensureAuthenticatedForLmsSessionId();

				// Re-try:
				mdResponse = UnitsData.getUnitsMetadataList(getUserData().getCurrentLmsSessionId());

			} else throw fex;
		}
		return mdResponse.MetadataListXml;
	}

	public Credentials.CredentialsResponse changeCredentials(String enteredUsername, String enteredPassword, boolean isDefaultCreds) throws IOException, FailedLmsServiceCallException, SAXException {

		Credentials.CredentialsResponse credResponse;
		try {
			credResponse = Credentials.changeCredentials(getUserData().getCurrentLmsSessionId(), enteredUsername, enteredPassword);
		} catch (FailedLmsServiceCallException fex) {
			if ((fex.getLmsErrorCode() == 12 /*Invalid session id*/) ||
					(fex.getLmsErrorCode() == 18 /* Expired session id*/)) {
				SpLog.w(TAG, "My session ID is invalid! I'll try to aquire a new one...");

				// Remove local (stale/rejected) session data:
				getUserData().clearLmsSessionData();

				// Acquire a new (valid) session ID:
				ensureAuthenticatedForLmsSessionId();

				// Re-try:
				credResponse = Credentials.changeCredentials(getUserData().getCurrentLmsSessionId(), enteredUsername, enteredPassword);

			} else throw fex;
		}

		// Prefer the credentials returned by the server, falling back to the entered ones:
		final String serverUsername = !TextUtils.isEmpty(credResponse.Username) ? credResponse.Username : enteredUsername;
		final String serverPassword = !TextUtils.isEmpty(credResponse.Password) ? credResponse.Password : enteredPassword;

		getUserData().setCredentials (serverUsername, serverPassword, isDefaultCreds);
		return credResponse;
	}

	public String getUnitZipUrl(long unitServerId, long unitChildId) throws IOException, FailedLmsServiceCallException, SAXException {
		UnitsData.UrlResponse unitResponse;

		try {
			unitResponse = UnitsData.getUnitDownloadUrl(getUserData().getCurrentLmsSessionId(), unitServerId, unitChildId);
		} catch (FailedLmsServiceCallException fex) {
			if ((fex.getLmsErrorCode() == 12 /*Invalid session id*/) ||
					(fex.getLmsErrorCode() == 18 /* Expired session id*/)) {
				SpLog.w(TAG, "My session ID is invalid! I'll try to aquire a new one...");

				// Remove local (stale/rejected) session data:
				getUserData().clearLmsSessionData();

				// Acquire a new (valid) session ID:
				ensureAuthenticatedForLmsSessionId();

				// Re-try:
				unitResponse = UnitsData.getUnitDownloadUrl(getUserData().getCurrentLmsSessionId(), unitServerId, unitChildId);

			} else throw fex;
		}

		return unitResponse.Url;
	}

	/**
	 * Checks whether it is legitimate to use the application's ASR-based functions now.
	 */
	public static boolean isApplicationAsrLicensed () {

		// Each of these static checks goes through the application-wide connector rather than an
		// instance, and returns false when no connector or user data exists.
		final UserDataManager userData = getUserDataManager();

		if (userData != null) {

			final boolean hasSipAuthentication = !TextUtils.isEmpty(userData.getSipAuthenticationSig());

			if (hasSipAuthentication) {

				// Check if the LMS session is still alive, as required to use ASR:
				final boolean hasLmsSession;
				// Only checks that a session id is stored, not whether it has expired.
				if (!TextUtils.isEmpty(userData.getCurrentLmsSessionId())) {

					hasLmsSession = true;

				} else {
					SpLog.w (TAG, "User's session has expired! Will not be albe to use SIP.");
					hasLmsSession = false;
				}

				return hasLmsSession;
			} else {
				SpLog.w (TAG, "User does not have a SIP authentication token! Will not be able to use SIP!");
			}
		}

		return false;
	}

	/**
	 * Checks whether the application content is licensed.
	 */
	public static boolean isApplicationContentFullyLicensed () {
		final UserDataManager userData = getUserDataManager();
		return (userData != null) && (!userData.isTrialLicense());
	}
	
	/**
	 * Checks whether the application's license is expired
	 */
	public static boolean isApplicationLicenseExpired () {
		final UserDataManager userData = getUserDataManager();
		if (userData != null) {
			
			// Returns true only when the stored licence expiry time has passed; missing user data
			// gives false.
			final boolean licenseExpired = timePassed(userData.getLicenseExpirationUtcTime());
			if (licenseExpired) {
				return true;
			}
			
			SpLog.w (TAG, "User's session has expired! Will not be albe to use SIP.");
		}

		return false;
	}
	
	/**
	 * Gets the user-data manager of the application's LMS connector, or null if unavailable.
	 */
	private static UserDataManager getUserDataManager () {
		
		final LmsConnector lms = TrainerApplication.getLmsConnector();
		
		if (lms != null) {
			
			final UserDataManager userData = lms.getUserData();
			
			if (userData != null) {
				return userData;
			} else {
				SpLog.d(TAG, "No LMS user-data instance!");
			}
		} else {
			SpLog.d(TAG, "No LMS connector instance!");
		}

		return null;
	}

	@Override
	public void reportClientProgress(Context appContext) {
		// A new task is created and started on every call; no reference is kept.
		final ReportClientProgressTask task = new ReportClientProgressTask();
		final ReportClientProgressTask.ReportInput input = new ReportClientProgressTask.ReportInput(appContext, this, TrainerApplication.getSessionsScoresStorage()); 

		task.execute(input);
	}
	
	@Override
	public void syncClientProgress(Context appContext){
		// Overwriting syncTask means listeners added earlier stay on the previous task and can no
		// longer be removed through this connector.
		syncTask = new ProgressSyncTask();
		
		final ProgressSyncTask.SyncInput input = new ProgressSyncTask.SyncInput
				   (appContext, this, TrainerApplication.getSessionsScoresStorage());
				
		syncTask.execute(input);
	}

	@Override
	public void syncClientProgress(Context appContext, long unitId){
		syncTask = new ProgressSyncTask();

		final ProgressSyncTask.SyncInput input = new ProgressSyncTask.SyncInput
				(appContext, this, TrainerApplication.getSessionsScoresStorage(), unitId);

		syncTask.execute(input);
	}

	@Override
	public void addSyncProgressListener (ProgressSyncTask.SyncListener listener){
		if (syncTask != null)
			syncTask.addSyncListener(listener);
	}

	@Override
	public void removeSyncProgressListener (ProgressSyncTask.SyncListener listener){
		if (syncTask != null)
			syncTask.removeSyncListener(listener);
	}
	
	@Override
	public void resetLastSyncTime (Context appContext){
		if (syncTask != null)
			syncTask.resetLasSyncTime(appContext);
	}

	@Override
	public void setCredentialsToUse(String userName, String password) {
		mUsernameToTry = userName;
		mPasswordToTry = password;
	}

	@Override
	public void setFbTokenToUse(String fbToken) {
		mFbToken = fbToken;
	}

	@Override
	public ArrayList<String> getSupportedLanguages() {
		if (mSupportedLanguages == null) {
			// Loaded lazily from user data when no sign-in or session reuse has set the list yet.
			mSupportedLanguages = TrainerApplication.getUserData().getSupportedLanguages();
		}
		return mSupportedLanguages;
	}

	@Override
	public String getDefaultLocale() {
		if (mDefaultLocale == null) {
			mDefaultLocale = DEFAULT_APP_LOCALE;
		}
		return mDefaultLocale;
	}

	@Override
	public void setGCMRegistrationId(String regId) {
		mGCMRegistrationId = regId;
	}
	
	@Override
	public boolean shouldRenewSession (Context ctx) {
			// Reports only the stored expiry flag; unlike authenticateForLmsSessionId, it starts
			// no sign-in.
			return getUserData().isLmsSessionExpired();
	}
}
