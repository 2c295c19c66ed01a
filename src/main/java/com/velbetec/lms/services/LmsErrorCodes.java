/*
 * Lists the integer result codes found in LMS replies, which response classes compare with to
 * decide success or failure. Zero means success. Values are not contiguous, with gaps such as 19,
 * 21 and the ranges before 103 and 10001, so codes must be matched by value.
 */
package com.velbetec.lms.services;

public class LmsErrorCodes{
    public static final int SUCCESS = 0;
    public static final int ERROR_Credentials_already_exist = 1;
    public static final int ERROR_User_credentials_invalid = 2;
    /**
     * Same value as the literal 3 that LicenseDataResponse accepts, together with 20, so expired
     * license data can still be read.
     */
    public static final int ERROR_License_Expired = 3;
    public static final int ERROR_Existing_user_name = 4;
    public static final int ERROR_Invalid_user_name = 5;
    public static final int ERROR_Invalid_password = 6;
    public static final int ERROR_License_update_rejected = 7;
    public static final int ERROR_License_already_exists = 8;
    public static final int ERROR_License_is_stale = 9;
    /**
     * PurchasePlansResponse treats this code as non-failing, so a plan request for an unknown unit
     * returns whatever plans were parsed, possibly none.
     */
    public static final int ERROR_Unit_does_not_exist = 10;
    public static final int ERROR_User_already_logged_in = 11;
    public static final int ERROR_Session_id_is_invalid = 12;
    public static final int ERROR_Transaction_already_exists = 13;
    public static final int ERROR_user_device_does_not_have_a_version_for_this_unit = 14;
    public static final int ERROR_user_license_does_not_include_this_unit = 15;        
    public static final int ERROR_IMEI_UDID_Invalid = 16;
    public static final int ERROR_Platform_invalid = 17;
    public static final int ERROR_Session_expired = 18;
    public static final int ERROR_License_Subscription_Expired = 20;
    public static final int ERROR_SUBSCRIPTION_ALREADY_EXISTS = 22;
    public static final int ERROR_MISSING_PARAMETER = 23;
    
//    **** PURCHASE ERROR CODES ****
    public static final int ERROR_No_such_plan_id = 103;
    public static final int ERROR_Biller_payment_not_verified = 104;
    
//    *** User Devices ****
    public static final int ERROR_User_has_too_many_devices=10001;
    
    /**
     * 0xff is 255.
     */
    public static final int ERROR_General = 0xff;
}
