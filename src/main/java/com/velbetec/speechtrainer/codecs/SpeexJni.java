package com.velbetec.speechtrainer.codecs;

import com.velbetec.common.SpLog;

/**
 * Java Native Interface binding to the Speex encoding library
 * 
 *
 */
class SpeexJni implements Codec {

	static {
		// The native library loads when the class is first initialized. If it is missing,
		// UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("speex_jni");
	}
	
	/**
	 * Create an encoder
	 */
	public SpeexJni() {
	}
	
	/**
	 * Initialize the encoder
	 */
	public void init(AudioQuality quality) {
		int speexQuality;
		switch (quality) {
		// Quality maps to Speex levels High 8, Medium 6, Low 4. Any other value also gets 6.
		case High: speexQuality = 8; break;
		case Low: speexQuality = 4; break;
		case Medium: // No break;
		default: speexQuality = 6; break;
		}
		SpLog.d("SpeexCodec", "Using " + speexQuality + " Speex codec quality");
		open(speexQuality);
	}

	/**
	 * Number of input PCM bytes needed by the encoding algorithm
	 * @return
	 */
	@Override
	public int getRawInputFrameBytesSize() {
		// The frame size is in 16-bit samples, so it is doubled to get bytes: 160 samples need 320
		// bytes.
		return getEncoderFrameSize() * 2;
	}

	/**
	 * Number of compressed bytes needed by the encoding algorithm
	 * @return
	 */
	@Override
	public int getCompressedFrameBytesSize() {
		// This is a fixed compressed frame budget of 112 bytes.
		return 28*4;
	}
	
	/**
	 * An implementation of codec details specific to the Speex codec
	 *
	 */
	public static class CodecDetails implements com.velbetec.speechtrainer.codecs.CodecDetails {
		
		public CodecDetails() {}

		@Override
		public String getName() {
			return "speex";
		}

		@Override
		public int getRtpNumber() {
			// 102 lies in the RTP dynamic payload type range (96–127).
			return 102;
		}
	}

	
	private native int getEncoderFrameSize();
	@Override
	public native void close();
	@Override
	public native int decode(byte[] input, short[] output, int size);
	@Override
	public native int encode(short[] input, int size, byte[] output, int packetCapacity);

	public native int open(int paramInt);

}
