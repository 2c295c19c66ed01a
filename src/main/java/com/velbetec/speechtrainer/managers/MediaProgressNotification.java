package com.velbetec.speechtrainer.managers;

/**
 * Told by the screen playing a media when it is about to end and when it has ended.
 */
public interface MediaProgressNotification {

	void onVideoAboutToEnd();

	void onVideoEnded();
}
