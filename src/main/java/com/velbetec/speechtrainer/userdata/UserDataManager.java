package com.velbetec.speechtrainer.userdata;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public interface UserDataManager {
    public enum LicenseType {
        SUBSCRIPTION,
        REGULAR
    }

    public enum Authenticator {
        NONE,
        FACEBOOK,
    }

    /**
     * Set the users credentials. If defaultCredentials is true only save them if we don't allready have credentials
     *
     * @param defaultCredentials are reset only when the current user is the default user. An implicit login is NOT considered to set the default credentials
     */
    public void setCredentials(String username, String password, boolean defaultCredentials);

    public boolean hasCredentials();

    public String getUsername();

    public String getPassword();

    public boolean isDefaultCredentials();

    public void setIsDefaultCredentialsKey(boolean isDefaultCredentials);

    public Map<Long, Long> getSubscription();

    public Set<Long> getLicensedCategories();

    public Set<Long> getLicensedUnits();

    public long getLicenseExpirationUtcTime();

    public void clearUserData();

    public void clearLicenseData();

    public void clearLicenseData(Map<Long, Long> newSubscription);

    public void setLicenseData(String licenseSignature, long expirationUtcTime,
                               long[] licensedCategories, boolean isTrial, long[] licensedUnits, Map<Long, Long> subscription);

    public void setNewLmsSessionData(String currentLmsSessionId,
                                     String sipAuthenticationSig, String sipAuthenticationKey);

    public void setLmsSessionExpirationTime(long newExpirationTime);

    public void clearLmsSessionData();

    public void setMessageAsSeen(long messageId);

    public boolean hasMessageSeen(long messageId);

    public void setSupportedLanguages(ArrayList<String> languages);

    public ArrayList<String> getSupportedLanguages();

    public boolean isLmsSessionExpired();

    public void setLicenseType(LicenseType licenseType);

    public LicenseType getLicenseType();

    public boolean isLicenseExpired();

    public boolean isTrialLicense();

    public String getCurrentLmsSessionId();

    public String getSipAuthenticationSig();

    public String getSipAuthenticationKey();

    public String getLicenseSignature();

    /** @return an Authenticator or NONE if credentials should be used for authentication */
    Authenticator getExternalAuthenticator();

    /** @param authenticator the Authenticator to set or null for credentials authentication */
    void setExternalAuthenticator(Authenticator authenticator);

    /**
     * Get the header data for printing
     *
     * @return String
     */
    public String getUserDataSummary();

    void setAdProvider(String providerName);

    String getAdProvider();

    /** @param subscriptionData JSON object serialized as string */
    void updateSubscription(String subscriptionData);

    void updateSubscription(Map<Long, Long> aSubscription);

}
