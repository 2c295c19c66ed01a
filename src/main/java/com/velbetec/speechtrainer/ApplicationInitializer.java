package com.velbetec.speechtrainer;

/**
 * The state of the application's background initialisation.
 */
public interface ApplicationInitializer {

	int getInitializationState();

	boolean isInitializationDone();

	boolean isInitializationFailed();

	boolean isCopyingAssetsFiles();
}
