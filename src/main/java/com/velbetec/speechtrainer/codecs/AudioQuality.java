package com.velbetec.speechtrainer.codecs;

/**
 * The audio quality a codec is created with.
 */
public enum AudioQuality {
	High, Medium, Low
}
