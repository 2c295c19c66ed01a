package com.velbetec.lms.services;

import com.velbetec.common.ApplicationDetails;
import com.velbetec.common.Configuration;

/**
 * Where the LMS client finds the application's configuration and details. The application sets
 * them once, when it starts.
 */
public class EntryPoint {
	private static Configuration sConfig;
	private static ApplicationDetails sAppDetails;

	public static void initialize(Configuration config, ApplicationDetails appDetails) {
		sConfig = config;
		sAppDetails = appDetails;
	}

	public static Configuration getConfig() {
		return sConfig;
	}

	public static ApplicationDetails getAppDetails() {
		return sAppDetails;
	}
}
