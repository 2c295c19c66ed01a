/*
 * Names two analytics providers, each with a short lowercase key returned by getName.
 */
package com.velbetec.analytics.enums;

public enum AnalyticsProvider {

	GOOGLE_ANALYTICS("google"), 
	MIXPANEL("mixpanel");

	private String name;

	 private AnalyticsProvider(String name) {
		this.name = name;
	}
	
	public String getName ()
	{
		return name;
	}
	
}
