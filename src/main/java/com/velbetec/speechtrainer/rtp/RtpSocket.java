package com.velbetec.speechtrainer.rtp;

import java.io.IOException;

/**
 * Sends audio to the server as RTP.
 */
public interface RtpSocket {

	/**
	 * Sends one packet.
	 * @param payload The encoded audio
	 * @param length The number of payload bytes to send
	 * @param samples The number of audio samples the payload holds
	 */
	void send(byte[] payload, int length, int samples) throws IOException;

	void close();
}
