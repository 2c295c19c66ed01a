/*
 * Names the user table and its account, license and remote-resource columns; its value "UserData"
 * is also the database file name in SqliteConnectionBase, and "SessionId" matches the session
 * tables' id column name.
 */
package com.velbetec.speechtrainer.sqlite.tables;

public class TableUserData {
	public static final String NAME = "UserData";
	public static final String COLUMN_USER_ID = "UserId";
	public static final String COLUMN_USERNAME = "Username";
	public static final String COLUMN_PASSWORD = "Password";
	public static final String COLUMN_LICENSE_IS_TRIAL = "TrialLicense";
	public static final String COLUMN_LICENSE_EXPIRATION = "LicenseExpirationUtcTime";
	public static final String COLUMN_LICENSED_UNITS_CSV = "LicensedUnitsCSV";
	public static final String COLUMN_LICENSE_SIGNATURE = "LicenseSignature";
	public static final String COLUMN_REMOTE_RESOURCE_KEY = "RemoteResourceKey";
	public static final String COLUMN_REMOTE_RESOURCE_SIGNATURE = "RemoteResourceSignature";
	public static final String COLUMN_SESSION_ID = "SessionId";
}
