package com.velbetec.speechtrainer.codecs;

/**
 * How a codec is named in SDP: its encoding name and RTP payload type.
 */
public interface CodecDetails {

	String getName();

	int getRtpNumber();
}
