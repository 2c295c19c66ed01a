/*
 * Stand-in for the Facebook SDK 3.x LoggingBehavior: the behaviour the app turns on.
 */
package com.facebook;

public enum LoggingBehavior {
	DEVELOPER_ERRORS
}
