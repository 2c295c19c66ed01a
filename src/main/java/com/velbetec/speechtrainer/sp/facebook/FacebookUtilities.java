package com.velbetec.speechtrainer.sp.facebook;

import com.facebook.model.GraphUser;

/**
 * Holds Facebook-related state
 * 
 */
public class FacebookUtilities {
	
	/**
	 * Current Facebook user
	 */
	public static GraphUser fbUser = null;
	
}
