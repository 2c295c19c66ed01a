package com.velbetec.speechtrainer.naa;

/**
 * Network quality as judged from the recognizer round trips.
 */
public enum NetworkingQuality {
	Unknown, Good, Fair, Low, Bad
}
