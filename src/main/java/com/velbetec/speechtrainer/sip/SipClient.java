package com.velbetec.speechtrainer.sip;

import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;

import java.io.IOException;

/**
 * A SIP session with the speech server, through which MRCP recognizer channels are set up.
 * {@link SipClientFactory} creates it.
 */
public interface SipClient {

	/**
	 * @throws SecurityException when the server refuses the session (4xx)
	 */
	NetworkedRecognizer createMrcpChannel() throws IOException, SecurityException;

	void performKeepAlive() throws IOException;

	void close();
}
