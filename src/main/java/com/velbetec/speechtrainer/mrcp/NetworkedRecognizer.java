package com.velbetec.speechtrainer.mrcp;

import java.io.IOException;

/**
 * A speech recognizer reached over the network.
 */
public interface NetworkedRecognizer {

	void setMrcpClientEventsListner(MrcpClient.MrcpClientEventsListner listener);

	/**
	 * Blocks until the user's speech is recognized as one of the options, or recognition fails.
	 */
	RecognizeOptionResponse recognizeRequest(RecognizeOption[] optionsData) throws IOException;

	/**
	 * Ends a running recognize request.
	 */
	void stopRecognize();

	void close();

	/**
	 * @throws IOException when the recognizer can no longer be reached
	 */
	void performKeepAlive() throws IOException;

	/**
	 * @return true when the recognizer has not been used for long enough to be let go
	 */
	boolean isIdleEnough();
}
