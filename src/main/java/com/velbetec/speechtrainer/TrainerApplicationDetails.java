package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velbetec.common.SimpleApplicationDetails;
import com.velbetec.common.SpLog;

/**
 * A class for managing the details of the speech trainer client
 *
 */
public class TrainerApplicationDetails extends SimpleApplicationDetails {

	private static final String TAG = "SP_ST APP_details";
	
	private static final String VENDOR_ID_KEY = "VENDOR_ID_KEY";
	
	private final String mUserAgent;
	private final String mApplicationVersion;
	
	/**
	 * Create an instance of the application details using all the values
	 * from resources
	 * @param cntxt
	 */
	public TrainerApplicationDetails(Context cntxt) {
		this(cntxt, getAppIdFromResources(cntxt.getResources()), getPlatformIdFromResources(cntxt.getResources()));
	}
	
	/**
	 * Create an instance of all values are supplied manually
	 * @param cntxt
	 * @param appId
	 * @param platformId
	 */
	public TrainerApplicationDetails(Context cntxt, String appId, int platformId) {
		// The vendor ID is read from preferences before super() runs, so a stored value wins over
		// the vendor_id resource.
		super(cntxt, getVendorIdFromPreferences(cntxt), platformId, appId, null, cntxt.getResources().getInteger(R.integer.lms_api_version));
		// Create the user agent
		// These defaults stand if the package lookup fails. The user agent is then only
		// "<appId>/Android", with no version or ID fields.
		String appVersion = "v1";
		String userAgent = getApplicationId() + "/Android";
		try {
			PackageInfo pi = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
			appVersion = pi.versionName;
		    // Example: appId "X", versionName "2.1", versionCode 14, LMS API 3, vendor 7, platform
		    // 2 gives "X/Android/v2.1.VC14.L3.M5.V7.P2 (Android 4.4)". The M field is always 5.
		    userAgent += "/v" + pi.versionName + ".VC" + pi.versionCode + ".L" + getLmsApiVersion() + ".M" + 5 + ".V" + getVendorId() + ".P" + getPlatform() + " (Android " + Build.VERSION.RELEASE + ")";
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen!!!
			e.printStackTrace();
		}
		mApplicationVersion = appVersion;
	    mUserAgent = userAgent;
		SpLog.i(TAG, "** Application version name " + mApplicationVersion);
	    SpLog.i(TAG, "** User agent " + mUserAgent);
	}
	
	/**
	 * Return the platform ID as specified in the resource values. 
	 * @param resources Reference to the application resources.
	 * @return The specified platform ID as specified in the 'platform_id' integer 
	 *         resource definition in 'branding.xml'  
	 */
	private static int getPlatformIdFromResources(Resources resources) {
		int platformId = resources.getInteger(R.integer.platform_id);
		// Zero or a negative value means the resource was left unset, so construction fails at
		// once.
		if (platformId <= 0) {
			throw new RuntimeException("You have not specified the platform ID in the 'branding.xml' file!");
		}
		return platformId;
	}
	
	/**
	 * Return the vendor ID as defined in the app resources
	 * (used in first application initialization) 
	 * @param resources Reference to the app resources 
	 * @return Define vendor ID as a positive integer value 
	 */
	private static int getVendorIdFromResources(Resources resources) {
		int vendorId = resources.getInteger(R.integer.vendor_id);
		if (vendorId <= 0) {
			throw new RuntimeException("You have not specified the vendor ID in the 'branding.xml' file!");
		}
		return vendorId;
	}
	
	/**
	 * Get the vendor ID from the shared preferences. This method also initialize the 
	 * vendor ID if not already set (on first application start)
	 * @param ctx Context used to load the shared preferences and app resources
	 * @return A valid vendor ID 
	 */
	private static int getVendorIdFromPreferences(Context ctx) {
		// Get the application preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// 0 is the "not stored yet" marker. This works because getVendorIdFromResources only
		// returns positive values.
		int vid = prefs.getInt(VENDOR_ID_KEY, 0);
		// If vendor ID not found!
		if (vid == 0) {
			// This runs only on first start. Once stored, later changes to the vendor_id resource
			// are ignored until the preferences are cleared.
			vid = getVendorIdFromResources(ctx.getResources());
			SpLog.i(TAG, "Setting vendor ID in preferences: %d", vid);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putInt(VENDOR_ID_KEY, vid);
			// commit() writes synchronously, so the value is on disk before the constructor goes
			// on.
			ed.commit();
		}
		return vid;
	}
	
	/**
	 * Return the application ID as specified in the resource values. 
	 * @param resources Reference to the application resources.
	 * @return The specified application ID as specified in the 'app_id' string 
	 *         resource definition in 'branding.xml'  
	 */
	private static String getAppIdFromResources(Resources resources) {
		String appId = resources.getString(R.string.app_id);
		// This rejects both a null and an empty app ID.
		if (TextUtils.isEmpty(appId)) {
			throw new RuntimeException("You have not specified the app ID in the 'branding.xml' file!");
		}
		return appId;
	}

	@Override
	public String getApplicationVersionName() {
		return mApplicationVersion;
	}

	@Override
	public String getClientUserAgent() {
		return mUserAgent;
	}
}
