/*
 * Caches the GCM registration id in the default shared preferences, together with the app version
 * code it was obtained under. getRegistrationId returns an empty string when no id is stored or
 * the version has changed, which tells the caller to call register. register obtains a fresh id
 * and stores it with the current version code, so later lookups succeed until the next app update.
 */
package com.velbetec.speechtrainer.sp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.sp.R;

import java.io.IOException;

public class GcmRegisterHelper
{
    private static final String TAG = "SP_ST_GcmRegistrationHelper";
    private static final String GCM_REG_ID = "GCM_REG_ID";
    private static final String APP_VERSION = "APP_VERSION_CODE";
    private Context mContext;

    public GcmRegisterHelper(Context context)
    {
        mContext = context;
    }

    public String getRegistrationId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String registrationId = prefs.getString(GCM_REG_ID, "");
        if (registrationId.isEmpty())
        {
            SpLog.i(TAG, "Registration not found.");
            return "";
        }
        // The Integer.MIN_VALUE default makes a missing version entry fail the comparison below,
        // so an id saved without a version is not reused.
        int storedRegVersion = prefs.getInt(APP_VERSION, Integer.MIN_VALUE);
        int appVersion = getAppVersion();
        // After an app update the stored id is treated as absent, which forces a new registration.
        if (storedRegVersion != appVersion)
        {
            SpLog.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private int getAppVersion()
    {
        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is expected to exist, so the checked lookup failure is
            // rethrown as an unchecked exception rather than handled.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public String register(Context context)
    {
        try
        {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            String projectNumber = context.getString(R.string.gcm_project_numer);
            // This is a blocking network call to the GCM service. The id is stored in the
            // preferences of mContext, not of the context passed in.
            String regid = gcm.register(projectNumber);
            storeRegistrationId(regid);
            return regid;
        }
        catch (IOException ex)
        {
            // Failure returns null, unlike the empty string from getRegistrationId, and leaves the
            // stored id and version untouched.
            return null;
        }
    }

    private void storeRegistrationId(String regId)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int appVersion = getAppVersion();
        SpLog.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCM_REG_ID, regId);
        editor.putInt(APP_VERSION, appVersion);
        // commit writes synchronously, so the id and version are saved together before register
        // returns.
        editor.commit();
    }

}
