/*
 * Holds the trainer's runtime settings, loaded from the default shared preferences and kept
 * current by listening for preference changes. The constructor resolves preference keys and
 * defaults from resources, probes the hardware for a sampling rate it can record with, and builds
 * the storage paths. It then registers itself as the listener and reads every setting once without
 * side effects. Later changes arrive through onSharedPreferenceChanged and go into
 * readConfiguraion with events on: a new SIP address recreates recognizer connections, and a new
 * LMS address clears user data and restarts the application. Most getters return cached fields,
 * while the locale ID, user alias and picture size accessors read or write preferences directly.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.codecs.CodecFactory;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;

import java.lang.reflect.Field;
import java.util.Locale;

public class ConfigurationImpl implements Configuration, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = "SP_ST Configuration";
    /**
     * API level read by reflection in the static block below, or 3 when the field cannot be read.
     */
    public static final int SDK_INT;
    
    static
    {
        int sdk_int = 3;
        try
        {
            // getField throws NoSuchFieldException rather than returning null for a missing field;
            // the empty catch swallows it and leaves sdk_int at 3.
            Field sdkIntField = Build.VERSION.class.getField("SDK_INT");
            if (sdkIntField != null)
            {
                sdk_int = sdkIntField.getInt(null);
            }
        }
        catch (Exception e) { }
        SDK_INT = sdk_int;
    }
    
    /**
     * Kept as the raw preference string and parsed only in getNotificationDaysInterval, so a bad
     * value is handled there rather than during the read.
     */
    private String mNotificationDaysInterval;
    private String mCurrentLocaleId;
    /**
     * Parsed from a string preference; isAutoDownloadCriteriaSatisfied gives meaning to 0, 1 and
     * 2.
     */
    private int mAutoDownloadUnitsOption;
    private boolean mAutoDownloadUnitsEnabled = true;
    private boolean mSoundFxEnabled = true;
    private boolean mVerbose = false;
    private boolean mDebug = true;
    private boolean mFaker = false;
    private boolean mShouldKeepMrcpRecording = true;
    private final String mDefaultLanguage = "en";
    private String mSipIp = ""; // don't null us :)
    private String mLmsIp = ""; // don't null us :)
    private boolean mUsePaypalSandbox;
    private boolean mShouldSendUsageStatistics = true;
    private String mUserAlias;

    ////////////////////////////////////////////////////////////////////////////
    // STORAGE
    ////////////////////////////////////////////////////////////////////////////
    private final String mSdcardStoragePath;
    /**
     * Derived from mSdcardStoragePath by appending "profile.png", which works because that path
     * always ends in a slash.
     */
    private final String mProfilePicturePath;

    ////////////////////////////////////////////////////////////////////////////
    // KEYS CONFIGURTION
    ////////////////////////////////////////////////////////////////////////////
    private final String SIP_IP_KEY;
    /**
     * Each key and default here is filled from string and boolean resources in the constructor, so
     * these are final instance fields rather than static constants; AUTO_DOWNLOAD_UNITS_KEY is the
     * one key given as a literal.
     */
    private final String SIP_IP_DEFAULT;
    private final String LMS_IP_KEY;
    private final String LMS_IP_DEFAULT;
    private final String SOUND_FX_KEY;
    private final boolean SOUND_FX_DEFAULT;
    private final String AUTO_DOWNLOAD_UNITS_KEY;
    private final boolean AUTO_DOWNLOAD_UNITS_DEFAULT;
    private final String AUTO_DOWNLOAD_UNITS_OPTION_KEY;
    private final String AUTO_DOWNLOAD_UNITS_OPTION_DEFAULT;
    private final String DEBUG_LEVEL_KEY;
    private final boolean DEBUG_LEVEL_DEFAULT;
    private final String VERBOSE_LEVEL_KEY;
    private final boolean VERBOSE_LEVEL_DEFAULT;
    private final String IS_FAKE_KEY;
    private final boolean IS_FAKE_DEFAULT;
    private final String KEEP_RECORDING_KEY;
    private final boolean KEEP_RECORDING_DEFAULT;
	private final String SHOULD_SEND_USAGE_STATISTICS_KEY;
	private final boolean SHOULD_SEND_USAGE_STATISTICS_DEFAULT;
    private final String NOTIFY_PRACTICE_DAYS_INTERVAL_KEY;
    private final String NOTIFY_PRACTICE_DAYS_INTERVAL_DEFAULT;
    private final String CURRENT_LOCALE_ID_KEY;

    ////////////////////////////////////////////////////////////////////////////
    // AUDIO
    ////////////////////////////////////////////////////////////////////////////
    private final int mAudioInputChannelMode;
    private final int mAudioOutputChannelMode;
    private final int mAudioInputSource;
    /**
     * The first rate from the constructor's priority list whose minimum buffer query succeeds, or
     * -1 when none does; getAudioSamplingRate returns it unchanged.
     */
    private final int mHardwareMaxSamplingRate;

	private final Context mContext;

	/**
	 * Read once from resources in the constructor and not affected by preference changes.
	 */
	private String mRemoteStringsUrlPrefix;

    /**
     * Keys must be resolved before readConfiguraion runs, since it reads them. Throws
     * RuntimeException when the storage folder resource is empty or ends in a slash.
     */
    ConfigurationImpl(Context context) 
    {
        mContext = context;
    	
        SIP_IP_KEY = mContext.getResources().getString(R.string.settings_sip_server_address_key);
        SIP_IP_DEFAULT = mContext.getResources().getString(R.string.settings_default_sip_server_address);
        LMS_IP_KEY = mContext.getResources().getString(R.string.settings_lms_server_address_key);
        LMS_IP_DEFAULT = mContext.getResources().getString(R.string.settings_default_lms_server_address);
        SOUND_FX_KEY = mContext.getResources().getString(R.string.settings_sound_fx_enabled_key);
        SOUND_FX_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_sound_fx_enabled);
        AUTO_DOWNLOAD_UNITS_KEY = "use_auto_download";
        AUTO_DOWNLOAD_UNITS_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_auto_download_units);
        AUTO_DOWNLOAD_UNITS_OPTION_KEY = mContext.getResources().getString(R.string.settings_auto_download_units_option_key);
        AUTO_DOWNLOAD_UNITS_OPTION_DEFAULT = mContext.getResources().getString(R.string.settings_default_auto_download_units_option_value);
        DEBUG_LEVEL_KEY = mContext.getResources().getString(R.string.settings_debug_log_key);
        DEBUG_LEVEL_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_debug_level_enabled);
        VERBOSE_LEVEL_KEY = mContext.getResources().getString(R.string.settings_verbose_log_key);
        VERBOSE_LEVEL_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_verbose_level_enabled);
        IS_FAKE_KEY = mContext.getResources().getString(R.string.settings_fake_mode_key);
        IS_FAKE_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_fake_mode);
        KEEP_RECORDING_KEY = mContext.getResources().getString(R.string.settings_keep_mrcp_recordings_key);
        KEEP_RECORDING_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_keep_mrcp_recordings);
		SHOULD_SEND_USAGE_STATISTICS_KEY = mContext.getResources().getString(R.string.settings_anonymous_statistics_key);
        SHOULD_SEND_USAGE_STATISTICS_DEFAULT = mContext.getResources().getBoolean(R.bool.settings_default_anonymous_statistics_value);
        NOTIFY_PRACTICE_DAYS_INTERVAL_KEY = mContext.getResources().getString(R.string.settings_practice_days_interval_key);
        NOTIFY_PRACTICE_DAYS_INTERVAL_DEFAULT = mContext.getResources().getString(R.string.settings_default_practice_days_interval_value);
        CURRENT_LOCALE_ID_KEY = mContext.getResources().getString(R.string.settings_current_locale_id_key);
        
        // Assigned before the probe loop because getAudioInputChannelMode, called inside the loop,
        // returns this final field.
        mAudioInputChannelMode = AudioFormat.CHANNEL_IN_MONO;
        mAudioOutputChannelMode = AudioFormat.CHANNEL_OUT_MONO;
        mAudioInputSource = 1;
        
        // Test the sampling rates by priority and pick the first one the hardware can record with
        int mostSuitableSamplingRate = -1;
        // Example: if 16000 returns a negative code and 44100 returns a positive size, the loop
        // stops with currentTestingFrequency at 44100, and a warning is logged that 44100 replaces
        // 16000.
        int [] samplingRatesByPriority = {16000, 44100, 22050};
        int testBufferSize = -1;
        int currentTestingFrequency = 16000;
        // The loop ends at the first non-negative result; AudioRecord.getMinBufferSize returns
        // negative error codes for parameters the hardware does not support.
        for(int testSampleRateIndex = 0; testBufferSize < 0 && testSampleRateIndex < samplingRatesByPriority.length; testSampleRateIndex++)
        {
        	currentTestingFrequency = samplingRatesByPriority[testSampleRateIndex];
			SpLog.d(TAG, "Testing HW most suitable frequency. Trying: " + currentTestingFrequency);
			testBufferSize = AudioRecord.getMinBufferSize(currentTestingFrequency, getAudioInputChannelMode(), getAudioEncodingFormat());
			SpLog.d(TAG, "Test result: " + testBufferSize);
        }
        // Only a positive size counts. If all three rates fail, currentTestingFrequency is left at
        // 22050, but the stored rate stays -1.
        if(testBufferSize > 0)
        {
        	mostSuitableSamplingRate = currentTestingFrequency;
        }
        
        mHardwareMaxSamplingRate = mostSuitableSamplingRate;
        if(mHardwareMaxSamplingRate < 0)
        {
        	SpLog.e(TAG, "Failed to find a valid sampling rate to record from hardware! Can not use microphone!!!");
        }
        else if(mHardwareMaxSamplingRate != samplingRatesByPriority[0])
        {
        	SpLog.w(TAG, String.format("Found a non optimized audio input sampling rate! Will use %d instead of %d!", mHardwareMaxSamplingRate, samplingRatesByPriority[0]));
        }
        
        // A trailing slash is rejected because the vendor and platform suffix is appended to the
        // folder name itself; a missing leading slash is added instead.
        String sdcardFolder = mContext.getResources().getString(R.string.sdcard_storage_folder_name);
        if(TextUtils.isEmpty(sdcardFolder))
        {
        	throw new RuntimeException("You have not specified the SDCARD storage folder in the 'branding.xml' file!");
        }
        if(sdcardFolder.endsWith("/"))
        {
        	throw new RuntimeException("The SDCARD storage folder can not end with a slash (I need to add some stuff at the end) in the 'branding.xml' file!");
        }
        if(!sdcardFolder.startsWith("/"))
        {
        	sdcardFolder = "/" + sdcardFolder;
        }
        
        // Example: a folder resource of "trainer" becomes "/trainer" and then
        // "/trainer_<vendor>_<platform>/", with the vendor and platform taken from the application
        // details.
        sdcardFolder += "_" + TrainerApplication.getApplicationDetails().getVendorId() + "_" + TrainerApplication.getApplicationDetails().getPlatform() + "/";
        // The choice between external storage and the app's internal files directory follows the
        // debug-level boolean resource, not the user's debug preference, so it is fixed per build
        // and does not change at runtime.
        mSdcardStoragePath = mContext.getResources().getBoolean(R.bool.settings_default_debug_level_enabled) ?
                Environment.getExternalStorageDirectory().toString() + sdcardFolder :
                mContext.getFilesDir().toString() + sdcardFolder;
        mProfilePicturePath = mSdcardStoragePath + "profile.png";
        
        mRemoteStringsUrlPrefix = mContext.getString(R.string.remote_strings_url_prefix);
        
        // Registration happens before the first read. That read passes false, so startup neither
        // recreates SIP connections nor clears LMS data and restarts.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.registerOnSharedPreferenceChangeListener(this);

        readConfiguraion(sp, false);
        
    }

    /**
     * Rereads every setting whatever key changed, logging the new value beside the cached one.
     * Each comparison is made before its field is overwritten.
     */
    private void readConfiguraion(SharedPreferences sp, boolean withEvents)
    {
        String sip = sp.getString(SIP_IP_KEY, SIP_IP_DEFAULT);
        SpLog.d(TAG, "SIP IP = " + sip + ", used to be " + mSipIp);
        // Must come before the assignment below, or the old address would be lost and no change
        // detected. The match ignores case, so "Host" and "host" trigger nothing.
        if (withEvents && !mSipIp.equalsIgnoreCase(sip))
        {
            SpLog.d(TAG, "Recreating SIP connections since IP has changed.");
            RecognizerChannelProvider.getChannel().recreateConnections();
        }
        mSipIp = sip;
        String lms = sp.getString(LMS_IP_KEY, LMS_IP_DEFAULT);
        SpLog.d(TAG, "LMS IP = " + lms + ", used to be " + mLmsIp);
        // An LMS address change clears stored user data and then restarts the application, both
        // before mLmsIp is updated.
        if (withEvents && !mLmsIp.equalsIgnoreCase(lms))
        {
            SpLog.d(TAG, "Resetting LMS data since IP has changed.");
            TrainerApplication.getLmsConnector().getUserData().clearUserData();
            SpLog.d(TAG, "Restarting application...");
            TrainerApplication.restart();
        }
        mLmsIp = lms;
        boolean soundFX = sp.getBoolean(SOUND_FX_KEY, SOUND_FX_DEFAULT);
        SpLog.d(TAG, "Sound FX = " + soundFX + ", used to be " + mSoundFxEnabled);
        mSoundFxEnabled = soundFX;
        boolean autoDownloadUnitsFlag = sp.getBoolean(AUTO_DOWNLOAD_UNITS_KEY, AUTO_DOWNLOAD_UNITS_DEFAULT);
        SpLog.d(TAG, "Sound FX = " + soundFX + ", used to be " + mAutoDownloadUnitsEnabled);
        mAutoDownloadUnitsEnabled = autoDownloadUnitsFlag;
        // Not guarded: a non-numeric stored value throws NumberFormatException out of this method,
        // and every setting read after this point keeps its old value.
        int autodownloadUnitsOption = Integer.parseInt( sp.getString(AUTO_DOWNLOAD_UNITS_OPTION_KEY, AUTO_DOWNLOAD_UNITS_OPTION_DEFAULT) );
        SpLog.d(TAG, "Practice notification interval (days) = " + autodownloadUnitsOption + ", used to be " + mAutoDownloadUnitsOption);
        mAutoDownloadUnitsOption = autodownloadUnitsOption;
        boolean debugLogging = sp.getBoolean(DEBUG_LEVEL_KEY, DEBUG_LEVEL_DEFAULT);
        SpLog.d(TAG, "Debug log level = " + debugLogging + ", used to be " + mDebug);
        mDebug = debugLogging;
        boolean verboseLogging = sp.getBoolean(VERBOSE_LEVEL_KEY, VERBOSE_LEVEL_DEFAULT);
        SpLog.d(TAG, "Verbose log level = " + verboseLogging + ", used to be " + mVerbose);
        mVerbose = verboseLogging;
        // Verbose wins over debug, which wins over info; with both flags true the level becomes
        // Verbose, and with both false it stays Info.
        SpLog.LogLevel level = SpLog.LogLevel.Info;
        if (mDebug) level = SpLog.LogLevel.Debug;
        if (mVerbose) level = SpLog.LogLevel.Verbose;
        SpLog.setLogLevel(level);
        boolean faker = sp.getBoolean(IS_FAKE_KEY, IS_FAKE_DEFAULT);
        SpLog.d(TAG, "Demo mode = " + faker + ", used to be " + mFaker);
        mFaker = faker;
        boolean shouldKeepRecording = sp.getBoolean(KEEP_RECORDING_KEY, KEEP_RECORDING_DEFAULT);
        SpLog.d(TAG, "Keep MRCP recording = " + shouldKeepRecording + ", used to be " + mShouldKeepMrcpRecording);
        mShouldKeepMrcpRecording = shouldKeepRecording;
        boolean shouldSendUsageStatistics = sp.getBoolean(SHOULD_SEND_USAGE_STATISTICS_KEY, SHOULD_SEND_USAGE_STATISTICS_DEFAULT);
        SpLog.d(TAG, "Should send usage statistics = " + shouldSendUsageStatistics + ", used to be " + mShouldSendUsageStatistics);
        mShouldSendUsageStatistics = shouldSendUsageStatistics;
        String notificationDaysIntervalString = sp.getString(NOTIFY_PRACTICE_DAYS_INTERVAL_KEY, NOTIFY_PRACTICE_DAYS_INTERVAL_DEFAULT);
        SpLog.d(TAG, "Practice notification interval (days) = " + notificationDaysIntervalString + ", used to be " + mNotificationDaysInterval);
        mNotificationDaysInterval = notificationDaysIntervalString;
        // Alarms are rescheduled on every read, including the first one in the constructor and any
        // later preference change.
        AlarmReceiver.setAlarms(mContext, false);
        // Defaults to null when unset; getCurrentLocaleId generates and stores a value in that
        // case.
        String currentLocaleId = sp.getString(CURRENT_LOCALE_ID_KEY, null);
        SpLog.d(TAG, "Translation locale ID = " + currentLocaleId + ", used to be " + mCurrentLocaleId);
        mCurrentLocaleId = currentLocaleId;
        String userAlias = sp.getString("com.velbetec.speechtrainer.USER_ALIAS", null);
        SpLog.d(TAG, "User alias = " + userAlias + ", used to be " + mUserAlias);
        mUserAlias = userAlias;        
    }

    /**
     * Fires for any key, including writes this class makes itself in setCurrentLocaleId,
     * setUserAlias and setUserProfilePictureSize when the value changes, so those also rerun the
     * full read and the SIP and LMS checks.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        SpLog.d(TAG, "onSharedPreferenceChanged:" + key);
        readConfiguraion(sharedPreferences, true);
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getSipServerAddress()
     */
    public String getSipServerAddress()
    {
        return mSipIp;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getSoundFxEnabled()
     */
    public boolean getSoundFxEnabled()
    {
        return mSoundFxEnabled;
    }

    public boolean isAutoDownloadUnitsEnable() 
    {
        return mAutoDownloadUnitsEnabled;
    }

	public int getAutoDownloadOption()
	{
		return mAutoDownloadUnitsOption;
	}
	
    /**
     * Option 0 needs connected Wi-Fi, option 1 accepts Wi-Fi or a non-roaming mobile connection,
     * and option 2 accepts Wi-Fi or any connected mobile network. Any other value returns false.
     */
    public boolean isAutoDownloadCriteriaSatisfied(Context ctx) 
    {
        int autoDownloadOption = getAutoDownloadOption();
        ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        switch (autoDownloadOption) 
        {
        case 0:
            if (wifiNetwork != null && wifiNetwork.isConnected())
                return true;
            break;
        case 1:
            // A roaming mobile connection does not satisfy this option, even when it is connected.
            if ( ( mobileNetwork != null && mobileNetwork.isConnected() && !mobileNetwork.isRoaming() ) ||   // data connection
                    ( wifiNetwork != null && wifiNetwork.isConnected() ) )    // wi-fi
                return true;
            break;
        case 2:
            // Unlike option 1, roaming is not checked here.
            if ( ( mobileNetwork != null && mobileNetwork.isConnected() ) ||   // data connection
                    ( wifiNetwork != null && wifiNetwork.isConnected() ) )    // wi-fi
                return true;
            break;
        default:
            break;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getStoragePath()
     */
    public String getStoragePath()
    {
        return mSdcardStoragePath;
    }
    
    public String getProfileFilePath()
    {
        return mProfilePicturePath;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getCodecType()
     */
    public CodecFactory.CodecType getCodecType()
    {
        // Fixed regardless of settings; recordings kept for self-playback use getSelfRecordType
        // instead.
        return CodecFactory.CodecType.Speex;
    }

	public CodecFactory.CodecType getSelfRecordType() 
	{
		return CodecFactory.CodecType.Wave;
	}

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getAudioInputChannelMode()
     */
    public int getAudioInputChannelMode()
    {
        return mAudioInputChannelMode;
    }
    
    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getAudioInputSource()
     */
    public int getAudioInputSource()
    {
        return mAudioInputSource;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getAudioOutputChannelMode()
     */
    public int getAudioOutputChannelMode()
    {
        return mAudioOutputChannelMode;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getAudioEncodingFormat()
     */
    public int getAudioEncodingFormat()
    {
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getAudioSamplingRate()
     */
    public int getAudioSamplingRate()
    {
        // May be -1 when the constructor's probe found no usable rate, so callers opening the
        // microphone need to check for it.
        return mHardwareMaxSamplingRate;
    }
    
    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getAudioOutputStream()
     */
    public int getAudioOutputStream()
    {
        return AudioManager.STREAM_MUSIC;
    }
    
    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getSipServerPort()
     */
    public int getSipServerPort()
    {
        return 8060;
    }

    /* (non-Javadoc)
     * @see com.velbetec.speechtrainer.Configuration#getLmsServerAddress()
     */
    public String getLmsServerAddress()
    {
        return mLmsIp;
    }

    public boolean DEBUG() { return mDebug; }

    public boolean VERBOSE() { return mVerbose; }
    
    public boolean getInFakeMode() { return mFaker; }

    public boolean shouldKeepRecording() { return mShouldKeepMrcpRecording; }

	public boolean shouldSendUsageStatistics() 
	{ 
		return mShouldSendUsageStatistics; 
	}

	public int getNotificationDaysInterval()
	{
		int daysInterval;
		try
		{
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so both cases fall back to 7.
			daysInterval = Integer.parseInt(mNotificationDaysInterval);
		}
		catch (NumberFormatException e)
		{
			SpLog.e(TAG, "failed to parse notification days interval string. Using 1 day.", e);
			daysInterval = 7;
		}
		return daysInterval;
	}

	public boolean usePaypalSandbox()
	{
		return mUsePaypalSandbox;
	}

    
    /**
     * Reads the preference on every call instead of trusting mCurrentLocaleId, so values written
     * elsewhere are seen at once.
     */
    public String getCurrentLocaleId()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        mCurrentLocaleId = sp.getString(CURRENT_LOCALE_ID_KEY, null);
        if (mCurrentLocaleId == null)
        {
            mCurrentLocaleId = generateLocaleId();
            // generateLocaleId can return null; putString with null removes the key, so the next
            // call generates the value again.
            setCurrentLocaleId(mCurrentLocaleId);
        }
        return mCurrentLocaleId;
    }
    
    /**
     * This will set the current locale identifier directly in the preferences 
     * file
     */
    public void setCurrentLocaleId(String localeId)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(CURRENT_LOCALE_ID_KEY, localeId);
        ed.commit();
    }
    
    /**
     * Example: with language "zh" and country "TW" the candidate is "zh-Hant". It is returned only
     * if the LMS lists it as supported and has a non-null default locale that differs from it;
     * otherwise the result is null. When the LMS has no supported-language list yet, the result is
     * "en".
     */
    private String generateLocaleId()
    {
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        String localizedLanguage = language;
        if (country.equals("CN") || country.equals("SG"))
        {
            // use the right locale
            localizedLanguage += "-Hans";
        }
        else if (country.equals("TW") || country.equals("HK") || country.equals("MO"))
        {
            // use the right locale
            localizedLanguage += "-Hant";
        }
        LmsConnector lms = TrainerApplication.getLmsConnector();
        if (lms.getSupportedLanguages() != null)
        {
            if (!lms.getSupportedLanguages().contains(localizedLanguage) ||
                    lms.getDefaultLocale() == null || lms.getDefaultLocale().equals(localizedLanguage))
            {
                // no need to do anything - return null
                localizedLanguage = null;
            }
        }
        else
        {
            localizedLanguage = "en";
        }
        return localizedLanguage;
    }
    
    /**
     * This will set the current user alias directly in the preferences file
     */
    @Override
    public void setUserAlias(String userAlias)
    {
        // commit writes synchronously, and a changed value triggers onSharedPreferenceChanged on
        // this instance.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(USER_ALIAS, userAlias);
        ed.commit();
    }
    
    @Override
    public String getUserAlias()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The cached alias serves as the fallback, so a value read earlier survives when the key
        // is absent.
        mUserAlias = sp.getString(USER_ALIAS, mUserAlias);
        return mUserAlias;
    }

    public String getRemoteStringsUrlPrefix()
    {
        return mRemoteStringsUrlPrefix;
    }
    
    /**
     * Must match the literal key that readConfiguraion uses when reading the alias.
     */
    private final String USER_ALIAS = "com.velbetec.speechtrainer.USER_ALIAS";
    private int mUserPictureSize = -1;
    private final String PROFILE_PICTURE_SIZE = "com.velbetec.speechtrainer.USER_PROFILE_PICTURE_SIZE";
    
    @Override
    public int getUserProfilePictureSize()
    {
        // Zero and negative values count as not loaded. The preference default of -1 means that,
        // until a size is stored, every call reads the preferences again.
        if (mUserPictureSize <= 0)
        {
            mUserPictureSize = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(PROFILE_PICTURE_SIZE, -1);
        }
        return mUserPictureSize;
    }
    
    @Override
    public void setUserProfilePictureSize(int pictureSize)
    {
        // The cache is updated before the commit; readConfiguraion, which the commit can trigger,
        // does not touch this field.
        mUserPictureSize = pictureSize;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(PROFILE_PICTURE_SIZE, pictureSize);
        ed.commit();
    }
}
