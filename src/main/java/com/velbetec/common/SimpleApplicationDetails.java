/*
 * Gathers device and build details in the constructor and serves them through ApplicationDetails
 * getters, leaving only the version name to subclasses. The phone ID comes from calculatePhoneId,
 * which tries the telephony device ID, then ANDROID_ID, then the ro.serialno system property, then
 * a random ID kept in default shared preferences. Getters return the stored values, so later
 * device changes are not seen.
 */
package com.velbetec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Random;

public abstract class SimpleApplicationDetails implements ApplicationDetails {
    private final static String TAG = "SimpleApplicationDetails";
    private final static String GENERATED_DEVICE_ID_KEY = "GENERATED_DEVICE_ID_KEY";
    private final int mVendor;
    private final int mPlatform;
    private final String mUserAgent;
    private final String mPhoneId;
    private final String mAppId;
    private int mLmsApiVersion;
    private int mVersionNumber;
    private final String mAndroidId;

    public SimpleApplicationDetails(Context cntxt, int vendor,
                                    int platform,  String appId, String userAgent, int lmsApiVersion) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            //packageInfo will be null...
        }
        // A NameNotFoundException leaves packageInfo null, so the version number falls back to 0
        // rather than failing construction.
        mVersionNumber = packageInfo != null ? packageInfo.versionCode : 0;
        mVendor = vendor;
        mPlatform = platform;
        mAppId = appId;
        mPhoneId = calculatePhoneId(cntxt, vendor, platform);
        mUserAgent = userAgent;
        // Read on its own, so it can differ from mPhoneId whenever a fallback other than
        // ANDROID_ID was used, and it may be null.
        mAndroidId = Settings.Secure.getString(cntxt.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        mLmsApiVersion = lmsApiVersion;
    }

    /**
     * Calculates the phone ID
     *
     * @return Phone ID
     */
    public static String calculatePhoneId(Context cntxt, int vendor, int platform) {
        TelephonyManager telManager = (TelephonyManager) cntxt.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceID = telManager != null ? telManager.getDeviceId() : null;
        // Rejects an ID that is empty, shorter than four characters, or starts with four zeros.
        // The length test runs before charAt, so "00" is rejected without an index error, and
        // "0000451" is rejected while "1000451" is kept.
        if (TextUtils.isEmpty(deviceID) || deviceID.length() < 4 || (deviceID.charAt(0) == '0' && deviceID.charAt(1) == '0' && deviceID.charAt(2) == '0' && deviceID.charAt(3) == '0')) {
            //Some devices have 000... as ids...
            SpLog.w(TAG, "Could not detect Telphoney device ID! Trying something else...");
            // Overwrites deviceID, so the rejected telephony value is not kept.
            deviceID = Settings.Secure.getString(cntxt.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceID)) {
                SpLog.w(TAG, "Could not detect ANDROID_ID! Trying something else...");
                deviceID = null;
                try {
                    //Reflection is used here in case this specific Android API is somehow not supported anymore (Android may change).
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class);
                    // Method.invoke ignores the Class receiver for a static method. Any exception,
                    // including a missing class or method, is swallowed and leaves deviceID null.
                    deviceID = (String) get.invoke(c, "ro.serialno");
                } catch (Exception e) {
                }
                if (TextUtils.isEmpty(deviceID)) {
                    SpLog.w(TAG, "Could not detect 'ro.serialno'! Trying a random generated ID (a static).");
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntxt);
                    // Reuses an ID generated on an earlier run; a missing key returns the default,
                    // which TextUtils.isEmpty treats as absent.
                    deviceID = sp.getString(GENERATED_DEVICE_ID_KEY, "");
                    if (TextUtils.isEmpty(deviceID)) {
                        Random r = new Random();
                        // Joins the hex of four random ints, each 1 to 8 digits, and negatives
                        // always give 8, so the ID is 4 to 32 characters; e.g. -1 gives "ffffffff"
                        // and 255 gives "ff".
                        deviceID = new StringBuilder(Integer.toHexString(r.nextInt()))
                                .append(Integer.toHexString(r.nextInt()))
                                .append(Integer.toHexString(r.nextInt()))
                                .append(Integer.toHexString(r.nextInt())).toString();
                        SpLog.w(TAG, "No generated ID found, so I'll create one: " + deviceID);
                        SharedPreferences.Editor e = sp.edit();
                        e.putString(GENERATED_DEVICE_ID_KEY, deviceID);
                        // commit writes synchronously, so later calls that reach this branch read
                        // the stored ID back instead of generating a new one.
                        e.commit();
                    }
                }
            }
        }
        // Every path ends with a non-empty value: a telephony ID passing the check, a non-empty
        // ANDROID_ID, the serial, the stored ID or a new one.
        return deviceID;
    }

    /*
     * (non-Javadoc)
     * @see com.velbetec.common.ApplicationDetails#getApplicationId()
     */
    @Override
    public String getApplicationId() {
        return mAppId;
    }

    /*
     * (non-Javadoc)
     * @see com.velbetec.common.ApplicationDetails#getClientUserAgent()
     */
    @Override
    public String getClientUserAgent() {
        return mUserAgent;
    }

    /*
     * (non-Javadoc)
     * @see com.velbetec.common.ApplicationDetails#getPhonePhysicalIdentification()
     */
    @Override
    public String getPhonePhysicalIdentification() {
        return mPhoneId;
    }

    /*
     * (non-Javadoc)
     * @see com.velbetec.common.ApplicationDetails#getPlatform()
     */
    @Override
    public int getPlatform() {
        return mPlatform;
    }

    /*
     * (non-Javadoc)
     * @see com.velbetec.common.ApplicationDetails#getVendorId()
     */
    @Override
    public int getVendorId() {
        return mVendor;
    }

    /* (non-Javadoc)
	 * @see com.velbetec.common.ApplicationDetails#getAndroidId()
	 */
    @Override
    public String getAndroidId() {
        return mAndroidId;
    }

    /* (non-Javadoc)
	 * @see com.velbetec.common.ApplicationDetails#getLmsApiVersion()
	 */
    @Override
    public int getLmsApiVersion() {
        return mLmsApiVersion;
    }

    /* (non-Javadoc)
	 * @see com.velbetec.common.ApplicationDetails#getApplicationVersionNumber()
	 */
    @Override
    public int getApplicationVersionNumber() {
        return mVersionNumber;
    }

    /* (non-Javadoc)
	 * @see com.velbetec.common.ApplicationDetails#getApplicationVersionName()
	 */
    @Override
    public abstract String getApplicationVersionName();
}
