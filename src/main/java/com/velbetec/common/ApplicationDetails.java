package com.velbetec.common;

/**
 * VelbeTec application details
 */
public interface ApplicationDetails {


	/**
	 * Gets the code of the Android vendor of which this application is released for.
	 *
	 * @return Vendor id
	 */
	int getVendorId();

	/**
	 * Gets the cellular/WiFi user agent for this platform.
	 *
	 * @return Platform (as a user agent).
	 */
	String getClientUserAgent();

	/**
	 * Gets this unique application ID.
	 *
	 * @return Application ID
	 */
	String getApplicationId();

	/**
	 * Gets the code of the Android Build (flavor) Type of which this application is.
	 *
	 * @return Platform
	 */
	int getPlatform();


	/**
	 * Gets the phone identification UNIQUE ID.
	 *
	 * @return Phone identification
	 */
	String getPhonePhysicalIdentification();

	/**
	 * Gets the Android Id of the System
	 *
	 * @return Android Id
	 */
	String getAndroidId();

	/**
	 * Gets the version name of the application.
	 *
	 * @return Application Version name
	 */
	public String getApplicationVersionName();

	/**
	 * Gets the version number of the application.
	 *
	 * @return Application Version number
	 */
	public int getApplicationVersionNumber();

	/**
	 * Gets the LMS API version number of the application.
	 *
	 * @return LMS API version
	 */
	int getLmsApiVersion();
}
