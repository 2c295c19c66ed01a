package com.velbetec.speechtrainer.recognizer;

/**
 * Holds the application's one channel to the speech recognizer.
 */
public class RecognizerChannelProvider {

	public enum RecognizerChannelState {
		Connected, Disconnected, NetworkError, NoLicenseError, NoSessionKeyError
	}

	private static RecognizerChannel msChannel;

	public static synchronized RecognizerChannel getChannel() {
		if (msChannel == null) {
			msChannel = new RecognizerChannel();
		}
		return msChannel;
	}

	/**
	 * Closes the channel's connections; the next getChannel creates a new channel.
	 */
	public static synchronized void releaseChannel() {
		if (msChannel != null) {
			msChannel.close();
			msChannel = null;
		}
	}
}
