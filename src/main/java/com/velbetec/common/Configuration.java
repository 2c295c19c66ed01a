package com.velbetec.common;

/**
 * The settings the common and LMS code reads.
 */
public interface Configuration {

	/**
	 * Get the address of the LMS server
	 * @return string of server address
	 */
	String getLmsServerAddress();

	/**
	 * @return true when debug logging is on
	 */
	boolean DEBUG();
}
