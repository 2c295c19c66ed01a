package com.velbetec.speechtrainer.bsp;

/**
 * BSP specific build configuration.
 *
 */
public final class BuildConfig {

	public static final boolean DEBUG = false;
}
