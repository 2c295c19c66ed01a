package com.velbetec.speechtrainer.codecs;

/**
 * An audio codec working on frames of 16-bit samples.
 */
public interface Codec {

	/**
	 * @return The number of raw PCM bytes one frame takes.
	 */
	int getRawInputFrameBytesSize();

	/**
	 * @return The most bytes one compressed frame can take.
	 */
	int getCompressedFrameBytesSize();

	void close();

	/**
	 * Decodes size bytes of input.
	 * @return The number of samples written to output
	 */
	int decode(byte[] input, short[] output, int size);

	/**
	 * Encodes frames frames of input starting at offset.
	 * @return The number of bytes written to output
	 */
	int encode(short[] input, int offset, byte[] output, int frames);
}
