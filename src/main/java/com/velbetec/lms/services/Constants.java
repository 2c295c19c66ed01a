/*
 * Holds the shared log tag string for the services package.
 */
package com.velbetec.lms.services;

public class Constants {

	public static final String TAG = "SP";
}
