package com.velbetec.speechtrainer;

import android.content.Context;

import com.velbetec.speechtrainer.codecs.CodecFactory;

/**
 * Adds trainer-specific settings to the common configuration. getLmsServerAddress redeclares the
 * inherited method.
 */
public interface Configuration extends com.velbetec.common.Configuration {

    /**
     * Gets the current locale ID.
     * @return locale ID.
     */
    String getCurrentLocaleId();
    void setCurrentLocaleId(String currentLocaleId);

    String getUserAlias();
    void setUserAlias(String userAlias);

    /**
     * Gets the size of the user profile picture.
     * @return the picture size.
     */
    int getUserProfilePictureSize();

    void setUserProfilePictureSize(int userProfilePictureSize);

    /**
     * Get the address of the LMS server
     * @return string of server address
     */
    @Override
    String getLmsServerAddress();

    /**
     * Get the path for all user-related files
     * @return path to location of files
     */
    String getStoragePath();

    /**
     * Get the path of the profile file
     * @return path to the profile file
     */
    String getProfileFilePath();

    /**
     * Get the URL prefix for remote strings
     * @return URL prefix
     */
    String getRemoteStringsUrlPrefix();

    /**
     * Get the address of the SIP proxy server
     * @return string containing the server address
     */
    String getSipServerAddress();

    /**
     * Get the port of the SIP proxy server
     * @return port number
     */
    int getSipServerPort();

    /**
     * Used to specify if Speaking Pal should be running in fake mode, no-connection needed
     * @return true if fake mode on
     */
    boolean getInFakeMode();

    /**
    * If true Speaking Pal will send it's usage statistics to Speaking Pal.
    * @return true if Speaking Pal wants to send statistics
    */
    boolean shouldSendUsageStatistics();

    /**
     * Get codec type
     * @return CodecType
     */
    CodecFactory.CodecType getCodecType();

    /**
     * Get codec type for self-recording
     * @return CodecType
     */
    CodecFactory.CodecType getSelfRecordType();

    /**
     * Get shared sound effects mode
     * @return true if sound effects enabled
     */
    boolean getSoundFxEnabled();

    /**
     * Get amount of days used in calculating missed days for notifications
     * @return number of days
     */
    int getNotificationDaysInterval();

    /**
     * An int option with no values defined here, kept separate from the boolean
     * isAutoDownloadUnitsEnable.
     */
    int getAutoDownloadOption();

    boolean isAutoDownloadUnitsEnable();

    /**
     * Unlike the other getters, this needs a Context to decide whether auto-download may run now.
     */
    boolean isAutoDownloadCriteriaSatisfied(Context context);

    /**
     * The audio getters return plain int codes. This interface sets no range or meaning for them.
     */
    int getAudioInputSource();

    int getAudioSamplingRate();

    int getAudioOutputStream();

    int getAudioEncodingFormat();

    int getAudioOutputChannelMode();

    int getAudioInputChannelMode();
    
    boolean usePaypalSandbox();
    
    boolean shouldKeepRecording();
}
