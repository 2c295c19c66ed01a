/*
 * Persists the user's credentials, license, subscription, LMS session, supported languages and ad
 * provider in SharedPreferences, and records seen server messages in a SQLite table. Most values
 * are cached in fields that refreshDataMembers reloads from preferences only while
 * mRefreshRequired is true. Setters commit to preferences and then set that flag, so the next
 * getter rereads everything. Some values (default-credentials flag, license type, session
 * expiration) bypass the cache and are read from preferences on every call. Public methods that
 * touch the cache are synchronized on this instance so a reload cannot interleave with a write.
 */
package com.velbetec.speechtrainer.sp.sqlite.repositories;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.sqlite.repositories.base.BaseRepository;
import com.velbetec.speechtrainer.sp.utilities.VelbeTecUtils;
import com.velbetec.speechtrainer.sqlite.base.SqliteConnectionBase;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class UserDataRepository extends BaseRepository implements UserDataManager {
    private static final String TAG = "SP_UserDataRepository";

    private static final String SUPPORTED_LANGUAGES_KEY = "com.velbetec.speechtrainer.SUPPORTED_LANGUAGES_KEY";
    private static final String AUTHENTICATOR_KEY = "com.velbetec.speechtrainer.AUTHENTICATOR_KEY";
    private static final String USERNAME_KEY = "com.velbetec.speechtrainer.USERNAME_KEY";
    private static final String PASSWORD_KEY = "com.velbetec.speechtrainer.PASSWORD_KEY";
    private static final String LICENSE_TYPE_KEY = "com.velbetec.speechtrainer.LICENSE_TYPE_KEY";
    private static final String AD_PROVIDER_KEY = "com.velbetec.speechtrainer.AD_PROVIDER_KEY";
    private static final String LICENSE_EXPIRATION_UTC_TIME_KEY = "com.velbetec.speechtrainer.LICENSE_EXPIRATION_UTC_TIME_KEY";
    private static final String LICENSE_SIGNATURE_KEY = "com.velbetec.speechtrainer.LICENSE_SIGNATURE_KEY";
    private static final String LICENSED_UNITS_KEY = "com.velbetec.speechtrainer.LICENSED_UNITS_KEY";
    private static final String LICENSED_CATEGORIES_KEY = "com.velbetec.speechtrainer.LICENSED_CATEGORIES_KEY";
    private static final String TRIAL_LICENSE_KEY = "com.velbetec.speechtrainer.TRIAL_LICENSE_KEY";
    private static final String REMOTE_RESOURCE_SIGNATURE_KEY =  "com.velbetec.speechtrainer.REMOTE_RESOURCE_SIGNATURE_KEY";
    private static final String REMOTE_RESOURCE_KEY_KEY = "com.velbetec.speechtrainer.REMOTE_RESOURCE_KEY_KEY";
    private static final String SESSION_ID_KEY = "com.velbetec.speechtrainer.SESSION_ID_KEY";
    private static final String SESSION_EXPIRATION_TIME_KEY = "com.velbetec.speechtrainer.SESSION_EXPIRATION_TIME_KEY";
    private static final String SUBSCRIPTION_KEY = "com.velbetec.speechtrainer.SUBSCRIPTION";
    /**
     * Unlike the other keys this one has no package prefix, so it is stored in preferences under
     * exactly this string.
     */
    private static final String USERNAME_IS_DEFAULT_KEY = "USERNAME_IS_DEFAULT_KEY";

    private Authenticator mAuthenticator;
    private String mUsername;
    private String mPassword;
    private long mLicenseExpirationUtcTime;
    private String mLicenseSignature;
    private Set<Long> mLicensedUnits;
    private Set<Long> mLicensedCategories;
    /**
     * Maps a subscription key to a value, persisted as "key,value" pairs joined by ";", for
     * example {5=1700, 7=1800} becomes "5,1700;7,1800".
     */
    private Map<Long,Long> mSubscription;
    private boolean mTrialLicense;
    private ArrayList<String> mSupportedLanguages;
    private String mRemoteResourceSignature;
    private String mRemoteResourceKey;
    private String mSessionId;
    private String mAdProvider;

    /**
     * Starts true so the first getter call loads every cached field from preferences before
     * returning.
     */
    private boolean mRefreshRequired = true;
    private VelbeTecUtils mUtils;

    public UserDataRepository(SqliteConnectionBase sqlConnection) {
        super(sqlConnection);
        mUtils = new VelbeTecUtils(sqlConnection.getApplicationContext());
    }

    /**
     * Reloads every cached field in one pass when the flag is set; defaults for missing keys are
     * authenticator NONE, expiration -1, trial true, null strings, and empty sets, map and
     * language list. The flag is cleared only after all parsing succeeds, so if a stored entry
     * fails to parse the exception propagates and the next call tries the full reload again.
     */
    private synchronized void refreshDataMembers(){
		if(mRefreshRequired) {
			// Authenticator.valueOf throws IllegalArgumentException if the stored text matches no
			// enum constant.
			mAuthenticator = Authenticator.valueOf(getSharedPreferences().getString(
				AUTHENTICATOR_KEY, Authenticator.NONE.toString()));
			mUsername = getSharedPreferences().getString(USERNAME_KEY, null);
			mPassword = getSharedPreferences().getString(PASSWORD_KEY, null);
			mLicenseExpirationUtcTime = getSharedPreferences().getLong(LICENSE_EXPIRATION_UTC_TIME_KEY, -1);
			mLicenseSignature = getSharedPreferences().getString(LICENSE_SIGNATURE_KEY, null);
			mTrialLicense = getSharedPreferences().getBoolean(TRIAL_LICENSE_KEY, true);
			mRemoteResourceSignature = getSharedPreferences().getString(REMOTE_RESOURCE_SIGNATURE_KEY, null);
			mRemoteResourceKey = getSharedPreferences().getString(REMOTE_RESOURCE_KEY_KEY, null);
			mSessionId = getSharedPreferences().getString(SESSION_ID_KEY, null);

			String licensedUnitString = getSharedPreferences().getString(LICENSED_UNITS_KEY, "");
			// TextUtils.split returns an empty array for an empty string, so no stored units gives
			// an empty set; "12,40" gives {12, 40}, and any non-numeric piece makes Long.parseLong
			// throw.
			String[] licensedUnitsAsString = TextUtils.split(licensedUnitString, ",");
			mLicensedUnits = new HashSet<Long>();
			for(String unitAsString : licensedUnitsAsString){
				mLicensedUnits.add(Long.parseLong(unitAsString));
			}

			String licensedCatagoriesString = getSharedPreferences().getString(LICENSED_CATEGORIES_KEY, "");
			String[] licensedCategoriesAsString = TextUtils.split(licensedCatagoriesString, ",");
			mLicensedCategories = new HashSet<Long>();
			for(String categoryAsString : licensedCategoriesAsString){
				mLicensedCategories.add(Long.parseLong(categoryAsString));
			}

			mSubscription = new HashMap<Long, Long>();
			String subscriptionString = getSharedPreferences().getString(SUBSCRIPTION_KEY, "");
			// Each ";"-separated entry must contain a comma with a number on both sides; "5,1700"
			// puts 5 -> 1700, and an entry without a comma fails on data[1].
			String [] subscriptionEntriesAsStringArray = TextUtils.split(subscriptionString, ";");
			for(String subEntry : subscriptionEntriesAsStringArray)
			{
				String [] data = subEntry.split(",");
				mSubscription.put(Long.parseLong(data[0]),Long.parseLong(data[1]));
			}

			Set<String> supportedLanguages = getSharedPreferences().getStringSet(SUPPORTED_LANGUAGES_KEY, new HashSet<String>());
			// Preferences hold the languages as a set, so the list order after a reload is
			// whatever the set yields and duplicates are gone.
			mSupportedLanguages = new ArrayList<String>(supportedLanguages);
			mAdProvider = getSharedPreferences().getString(AD_PROVIDER_KEY, null);

			mRefreshRequired = false;
		}
	}

    @Override
    public synchronized Authenticator getExternalAuthenticator()
    {
        refreshDataMembers();
        return mAuthenticator;
    }

    @Override
    public synchronized void setExternalAuthenticator( Authenticator auth )
    {
		// Flag is set before the write so the next getter rereads all fields, not just the
		// authenticator set here.
		mRefreshRequired = true;
        mAuthenticator = auth;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(AUTHENTICATOR_KEY, auth.toString());
        editor.commit();
    }

    @Override
    public synchronized String getUsername() {
        refreshDataMembers();
        return mUsername;
    }

    @Override
    public synchronized String getPassword() {
        refreshDataMembers();
        return mPassword;
    }

    @Override
    public synchronized boolean isDefaultCredentials()
    {
        // default value is true
        boolean isDefault = true;
        // Read directly from preferences rather than the cache, so a missing key yields true even
        // after clearUserData removed other data.
        if (getSharedPreferences().contains(USERNAME_IS_DEFAULT_KEY)) {
            isDefault = getSharedPreferences().getBoolean(USERNAME_IS_DEFAULT_KEY, true);
        }

        return isDefault;
    }

    /**
     * Not synchronized and does not touch the cache; that is consistent because
     * isDefaultCredentials always reads this key straight from preferences.
     */
    @Override
    public void setIsDefaultCredentialsKey(boolean isDefaultCredentials) {
        SharedPreferences.Editor e = getSharedPreferences().edit();
        e.putBoolean(USERNAME_IS_DEFAULT_KEY, isDefaultCredentials);
        e.commit();
    }

    @Override
    public synchronized String getCurrentLmsSessionId()
    {
        refreshDataMembers();
        return mSessionId;
    }

    @Override
    public synchronized String getSipAuthenticationKey() {
        refreshDataMembers();
        return mRemoteResourceKey;
    }

    @Override
    public synchronized String getSipAuthenticationSig() {
        refreshDataMembers();
        return mRemoteResourceSignature;
    }

    @Override
    public synchronized void setNewLmsSessionData(String sessionId, String remoteResourceKey, String remoteResourceSignature)
    {
        // Empty or null session IDs are rejected here; clearLmsSessionData writes empty strings by
        // calling the private helper directly.
        if( TextUtils.isEmpty(sessionId))
        {
            throw new IllegalArgumentException("sessionid can not be empty!");
        }
        setLmsSessionData(sessionId, remoteResourceKey, remoteResourceSignature);
    }

    @Override
    public synchronized String getLicenseSignature() {
        refreshDataMembers();
        return mLicenseSignature;
    }

    @Override
    public synchronized long getLicenseExpirationUtcTime() {
        refreshDataMembers();
        return mLicenseExpirationUtcTime;
    }

    /**
     * Returns the cached set itself, so callers see the same instance until the next reload
     * replaces it.
     */
    @Override
    public synchronized Set<Long> getLicensedUnits() {
        refreshDataMembers();
        return mLicensedUnits;
    }
    @Override
    public synchronized Set<Long> getLicensedCategories() {
        refreshDataMembers();
        return mLicensedCategories;
    }
    @Override
    public synchronized Map<Long, Long> getSubscription()
    {
        refreshDataMembers();
        return mSubscription;
    }

    @Override
    public synchronized boolean isTrialLicense() {
        refreshDataMembers();
        return mTrialLicense;
    }

    @Override
    public synchronized boolean isLicenseExpired() {
        refreshDataMembers();
        // Comparison is strict: expiration 1000 with current time 1000 is not expired, 1001 is;
        // with no stored license the default -1 makes any non-negative current time count as
        // expired.
        long currentUtcTime = TrainerApplication.getCurrentUtcTimeInMillis();
        return currentUtcTime > getLicenseExpirationUtcTime();
    }

    @Override
    public synchronized void setCredentials(String username, String password, boolean isDefaultCreds) {
        // All three values go into one editor and a single commit, so username, password and
        // default flag are written together.
        mRefreshRequired = true;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(USERNAME_KEY, username);
        editor.putString(PASSWORD_KEY, password);
        editor.putBoolean(USERNAME_IS_DEFAULT_KEY, isDefaultCreds);
        editor.commit();
    }

    @Override
    public synchronized boolean hasCredentials() {

        // True when both username and password are non-empty, or when any authenticator other than
        // NONE is stored; an external authenticator alone is enough even with no password.
        return ((!TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword())) || getExternalAuthenticator() != Authenticator.NONE);
    }

    @Override
    public synchronized void clearUserData() {
        mRefreshRequired = true;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Only these keys are removed; license signature, units, categories, subscription, session
        // ID and remote resource values stay in preferences.
        editor.remove(PASSWORD_KEY)
                .remove(USERNAME_KEY)
                .remove(LICENSE_EXPIRATION_UTC_TIME_KEY)
                .remove(TRIAL_LICENSE_KEY)
                .remove(AUTHENTICATOR_KEY)
                .remove(SESSION_EXPIRATION_TIME_KEY)
                .putBoolean(USERNAME_IS_DEFAULT_KEY, true);
        editor.commit();
        // Reloads immediately so the cache now holds the defaults for the removed keys, e.g.
        // authenticator NONE and expiration -1.
        refreshDataMembers();
        if (mDEBUG) SpLog.d(TAG, "Deleted user data.");
    }

    @Override
    public synchronized void clearLicenseData() {

        // Resets to an empty signature, expiration -1, no units or categories, trial true and no
        // subscription; with a null subscription the stored license type is left as it is, or set
        // to REGULAR if none exists.
        setUserLicenseData("",-1,null,true,null,null);

    }

    @Override
    public synchronized void clearLicenseData(Map<Long, Long> subscription) {

        // Same reset as clearLicenseData() but the given subscription is serialized and, if
        // non-empty, marks the license type as SUBSCRIPTION.
        setUserLicenseData("",-1,null,true,null,subscription);

    }

    @Override
    public synchronized void clearLmsSessionData()
    {
        setLmsSessionData("","","");
    }

    /*
    Table:ServerMessages
    Columns:
    MessageId - long
    */
    @Override
    public synchronized boolean hasMessageSeen(long MessageId)
    {
        SQLiteDatabase db = getReadableDB();
        try{

            // Selects rows whose MessageId equals the argument; only the row count matters, so any
            // match returns true.
            final Cursor cursor = db.query(
                    "ServerMessages",
                    new String[]{"MessageId"},
                    "MessageId=" + MessageId,
                    null,
                    null,
                    null,
                    null,
                    null);

            // A null cursor is treated as not seen; the outer finally still closes the database.
            if(cursor == null){
                return false;
            }

            // Cursor is closed in its own finally before the outer finally closes the database, so
            // both are released on every return path.
            try{
                int count = cursor.getCount();
                return count > 0 ? true : false;
            }finally {
                cursor.close();
            }

        }finally{
            db.close();
        }

    }

    @Override
    public synchronized void setMessageAsSeen(long MessageId) {
        // Checked first so a message ID is inserted at most once through this method;
        // hasMessageSeen opens and closes its own database handle before this one is opened.
        if(hasMessageSeen(MessageId))
            return;

        SQLiteDatabase db = getReadableDB();
        keepAlive();
        // Work happens in a transaction between keepAlive and release; the finally block ends the
        // transaction, closes the database and calls release in that order.
        db.beginTransaction();

        try {
            ContentValues cv = new ContentValues();
            cv.put("MessageId", MessageId);

            // SQLiteDatabase.insert returns -1 on failure, so a negative result logs and returns
            // without setTransactionSuccessful, and endTransaction then rolls the insert back.
            long res = db.insert("ServerMessages", null, cv);

            if(res < 0)
            {
                SpLog.e(TAG,"Unable to insert server message data into SQLite. Result:" + res);
                return;
            }

            SpLog.d(TAG,"Inserted server message data " + MessageId + " into SQLite. Id:" + res);

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
            release();
        }
    }

    @Override
    public synchronized String getUserDataSummary()
    {
        // Getters here may trigger a full reload, so any exception from parsing stored data is
        // caught and turned into a short fallback text instead of propagating.
        try
        {
            Locale currentLocale = Locale.getDefault();
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append("User info summary:");
            sb.append("\n");
            sb.append("Username: ");
            sb.append(getUsername());
            sb.append("\n");
            sb.append("Locale: ");
            sb.append(currentLocale.getDisplayName());
            sb.append("\n");
            sb.append("Timezone: ");
            sb.append(TimeZone.getDefault().getID());
            sb.append("\n");
            sb.append("License type: ");
            sb.append(isTrialLicense() ? "Trial" : "Purchased");
            sb.append("\n");
            sb.append("License expiration: ");
            // With no stored license the expiration is -1, which Date renders as one millisecond
            // before the epoch.
            sb.append(new Date(getLicenseExpirationUtcTime()));
            return sb.toString();
        }
        catch (Exception e)
        {
            return "\n" + "No user data available:\n" + e.getMessage();
        }
    }

    /**
     * Not synchronized itself; it is only called from synchronized public methods, which hold the
     * lock while fields and preferences are updated.
     */
    private void setLmsSessionData(String sessionId, String remoteResourceKey, String remoteResourceSignature)
    {
        mSessionId = sessionId;
        mRemoteResourceKey = remoteResourceKey;
        mRemoteResourceSignature = remoteResourceSignature;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(SESSION_ID_KEY, mSessionId)
                .putString(REMOTE_RESOURCE_SIGNATURE_KEY, mRemoteResourceSignature)
                .putString(REMOTE_RESOURCE_KEY_KEY, mRemoteResourceKey);
        editor.commit();
		// Set after the commit so the next getter reloads all fields from what was just written.
		mRefreshRequired = true;
    }

    /**
     * Updates the cached signature, units, categories and subscription directly, then sets the
     * refresh flag so the next getter reloads everything from the committed values.
     */
    private void setUserLicenseData(String signature, long expirationUtcTime, long[] licensedUnits, boolean isTrialLicense, long []licensedCategories, Map<Long,Long> subscription)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(LICENSE_EXPIRATION_UTC_TIME_KEY, expirationUtcTime)
                .putBoolean(TRIAL_LICENSE_KEY, isTrialLicense)
                .putString(LICENSE_SIGNATURE_KEY, signature);
        mLicenseSignature = signature;
        mLicensedUnits = new HashSet<Long>();
        // Values go through a HashSet, so duplicates collapse and join order is arbitrary: units
        // {3, 3, 9} are stored as "3,9" or "9,3".
        Set<String> licensedUnitsAsStringSet = new HashSet<String>();
        if(licensedUnits != null && licensedUnits.length > 0){
            for(long unit : licensedUnits){
                mLicensedUnits.add(unit);
                licensedUnitsAsStringSet.add(String.valueOf(unit));
            }
        }
        editor.putString(LICENSED_UNITS_KEY, TextUtils.join(",", licensedUnitsAsStringSet));

        mLicensedCategories = new HashSet<Long>();
        Set<String> licensedCategoriesAsStringSet = new HashSet<String>();
        if(licensedCategories != null && licensedCategories.length > 0){
            for(long category : licensedCategories){
                mLicensedCategories.add(category);
                licensedCategoriesAsStringSet.add(String.valueOf(category));
            }
        }
        editor.putString(LICENSED_CATEGORIES_KEY, TextUtils.join(",", licensedCategoriesAsStringSet));
        mSubscription = subscription;
        List<String> entries = new ArrayList<String>();
        // A non-empty subscription always marks the type SUBSCRIPTION; an empty or null one writes
        // REGULAR only when no type is stored, so an existing SUBSCRIPTION type survives clearing.
        if (subscription != null && !subscription.isEmpty())
        {
            editor.putString(LICENSE_TYPE_KEY, LicenseType.SUBSCRIPTION.name());
            for (Long key : subscription.keySet())
            {
                Long value = subscription.get(key);
                entries.add(key + "," + value);
            }
        }else if (getSharedPreferences().getString(LICENSE_TYPE_KEY, null) == null) {
            editor.putString(LICENSE_TYPE_KEY, LicenseType.REGULAR.name());
        }
        // With no entries this stores an empty string, which refreshDataMembers reads back as an
        // empty map.
        editor.putString(SUBSCRIPTION_KEY, TextUtils.join(";", entries));

        editor.commit();
        mRefreshRequired = true;
    }

    /**
     * Not synchronized and does not set mRefreshRequired; the cache is assigned the passed map
     * directly, so getSubscription returns that same map, null included, until another setter sets
     * the refresh flag.
     */
    @Override
    public  void updateSubscription(Map<Long,Long> subscription)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        mSubscription = subscription;
        List<String> entries = new ArrayList<String>();

        if (subscription != null && !subscription.isEmpty())
        {
            editor.putString(LICENSE_TYPE_KEY, LicenseType.SUBSCRIPTION.name());
            for (Long key : subscription.keySet())
            {
                Long value = subscription.get(key);
                entries.add(key + "," + value);
            }
        }else if (getSharedPreferences().getString(LICENSE_TYPE_KEY, null) == null) {
            editor.putString(LICENSE_TYPE_KEY, LicenseType.REGULAR.name());
        }
        editor.putString(SUBSCRIPTION_KEY, TextUtils.join(";", entries));

        editor.commit();
    }

    /**
     * Stores the text as given without touching the cache; the next reload parses it, so it must
     * follow the "key,value;key,value" format or refreshDataMembers throws.
     */
    @Override
    public void updateSubscription(String subscription) {

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(SUBSCRIPTION_KEY, subscription);
        editor.commit();
    }

    @Override
    public LicenseType getLicenseType()
    {
        // Read directly from preferences on each call; a missing key, or a value naming no
        // LicenseType constant, gives REGULAR.
        String sharedPreferenceValue = getSharedPreferences().getString(LICENSE_TYPE_KEY, null);
        LicenseType licType = LicenseType.REGULAR;
        if (sharedPreferenceValue != null)
        {
            // In case sharedPreference value not contained in the LicenseType Enum,
            // we will return LicenseType.REGULAR as our internal default value
            try
            {
                licType = Enum.valueOf(LicenseType.class,sharedPreferenceValue);
            }
            catch (Exception e) {}
        }
        return licType;
    }

    @Override
    public void setLicenseType(LicenseType licType)
    {
        // A null type is ignored, leaving the stored value unchanged.
        if (licType != null) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(LICENSE_TYPE_KEY, licType.name());
            editor.commit();
        }
    }

    @Override
    public synchronized void setLicenseData( String signature, long expirationUtcTime, long[] licensedUnits, boolean isTrialLicense, long [] licensedCategories, Map<Long,Long> subscription) {

        // A null or empty signature is rejected; only clearLicenseData can store an empty one,
        // through the private helper.
        if(TextUtils.isEmpty(signature))
        {
            throw new IllegalArgumentException("data can not be empty!");
        }

        setUserLicenseData(signature, expirationUtcTime, licensedUnits, isTrialLicense, licensedCategories, subscription);
    }

    @Override
    public ArrayList<String> getSupportedLanguages() {
        refreshDataMembers();
        return mSupportedLanguages;
    }

    @Override
    public void setSupportedLanguages(ArrayList<String> supportedLanguages)
    {
        // The cache holds the caller's list, but preferences store a HashSet copy, so after the
        // next reload the order may differ and duplicates are gone; a null list makes the HashSet
        // constructor throw.
        mSupportedLanguages = supportedLanguages;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet(SUPPORTED_LANGUAGES_KEY, new HashSet<String>(mSupportedLanguages));
        editor.commit();
        mRefreshRequired = true;
    }

    @Override
    public String getAdProvider() {
        refreshDataMembers();
        return mAdProvider;
    }

    @Override
    public void setAdProvider(String adProvider)
    {
        mAdProvider = adProvider;
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(AD_PROVIDER_KEY, mAdProvider).commit();
        mRefreshRequired = true;
    }

    @Override
    public void setLmsSessionExpirationTime(long lmsSessionExpirationTime)
    {
        // Stored only in preferences, never cached; clearUserData removes it, which makes
        // isLmsSessionExpired report expired.
        getSharedPreferences().edit().putLong(SESSION_EXPIRATION_TIME_KEY, lmsSessionExpirationTime).commit();
    }

    // Checks the saved session expiration time
    @Override
    public boolean isLmsSessionExpired()
    {
        long expirationDate = getSharedPreferences().getLong(SESSION_EXPIRATION_TIME_KEY,-1);
        // Missing key yields -1 and counts as expired; otherwise expiration 1000 with current time
        // 1000 is still valid, while 1001 is expired. Unlike isLicenseExpired this uses
        // System.currentTimeMillis.
        return !(expirationDate != -1 && expirationDate >= 0 && expirationDate >= System.currentTimeMillis());
    }
}
