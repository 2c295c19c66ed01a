package com.velbetec.speechtrainer.lms;

import android.content.Context;

import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Enables programmatic connection to an LMS system.
 * Supports methods for retrieval of authorization credentials, 
 * retrieval of unit packages, and retrieval of unit packages Metadata (list of available units on the LMS system).
 */
public interface LmsConnector {
	/**
	 * Receives LMS messages meant for the user: plain text, resource keys with arguments, raw
	 * resources, or a link to the EULA.
	 */
	public interface LmsMessageListener {
		/**
		 * Called to handle displayable LMS messages.
		 * @param message - The LMS message to display
		 */
		void onLmsMessage(String source, String message);

		/**
		 * Called to handle displayable LMS EULA WebView messages.
		 * @param title - The webView's title
		 * @param linkToLoad - link of the EULA text
		 */
		void onEulaMessage(String title, String linkToLoad);

		/**
		 * Called to handle displayable LMS triple-resource messages.
		 * String arguments to the resource are passed as extra arguments to the call.
		 */
		void onLmsMessage(int messageType, int resourceKey, Object... messageArgs);

		/**
		 * Called to handle displayable LMS raw string messages.
		 * @param rawResource - The LMS message to display (raw string resource). 
		 */
		void onLmsMessage(int messageType, String rawResource);
	}

	/**
	 * Push registration id, sent along with each authentication request.
	 */
	void setGCMRegistrationId(String regId);
	
	/**
	 * Gets available supported languages
	 */
	ArrayList<String> getSupportedLanguages();
	/**
	 * Gets the default locale
	 */
	String getDefaultLocale();
	/**
	 * Gets a reference to the internal user-data manager instance.
	 */
	UserDataManager getUserData();
	
	/**
	 * Registers a new account with the LMS system on behalf of the device.
	 */
	Credentials.CredentialsResponse registerNewUser(String username, String password, String email, boolean isDefaultRegisterring) 
			throws IOException, FailedLmsServiceCallException, SAXException;
	
	void Logout ();

	/**
	 * True when the stored LMS session has expired and a new one should be obtained.
	 */
	boolean shouldRenewSession (Context ctx);

	/**
	 * Requests a new license only when the stored one has expired. Returns null when no request
	 * was made.
	 */
	public Licensing.LicenseDataResponse requestLicense() throws IOException, FailedLmsServiceCallException, SAXException;

	/**
	 * Authentication for LmsSessionId and requesting tokens
	 */
	boolean authenticateForLmsSessionId() throws IOException, FailedLmsServiceCallException, SAXException;

	/**
	 * Like authenticateForLmsSessionId, but reuses any stored session id. Returns false when no
	 * username is available.
	 */
	boolean ensureAuthenticatedForLmsSessionId() throws IOException, FailedLmsServiceCallException, SAXException;

	/**
	 * Retrieve metadata list xml string
	 */
	String getMetadataListXml() throws IOException, FailedLmsServiceCallException, SAXException;
	
	/**
	 * Changes the account credentials on the server and stores the resulting ones locally. Retries
	 * once after a rejected session.
	 */
	public Credentials.CredentialsResponse changeCredentials(String enteredUsername, String enteredPassword, boolean isDefaultCreds) throws IOException, FailedLmsServiceCallException, SAXException;
	
	/**
	 * Returns the download URL of the zip for the given unit.
	 */
	String getUnitZipUrl(long unitServerId, long unitChildId) throws IOException, FailedLmsServiceCallException, ParserConfigurationException, SAXException;
	
	public void reportClientProgress(Context appContext);
	
	/**
	 * Starts an asynchronous progress sync. Listeners added afterwards attach to this run only.
	 */
	public void syncClientProgress(Context appContext);
	public void addSyncProgressListener (ProgressSyncTask.SyncListener listener);
	/**
	 * Removes a listener added while the current sync was the latest one.
	 */
	public void removeSyncProgressListener (ProgressSyncTask.SyncListener listener);
	public void resetLastSyncTime (Context appContext);

	/* Set credentials for LMS login. */
	public void setCredentialsToUse (String userName, String password);
	/* Set facebook token, used for Facebook login. */
	public void setFbTokenToUse (String fbToken);
	/**
	 * Same as syncClientProgress(Context), restricted to one unit.
	 */
	public void syncClientProgress(Context appContext, long unitId);
}
