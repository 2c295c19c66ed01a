package com.velbetec.speechtrainer.sip;

import java.io.IOException;

public class SipClientFactory {

	/**
	 * @return A SIP client connected to the configured SIP server
	 */
	public static SipClient createSipClient() throws IOException {
		return new SipClientImpl();
	}
}
