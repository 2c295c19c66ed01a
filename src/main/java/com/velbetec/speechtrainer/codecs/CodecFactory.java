package com.velbetec.speechtrainer.codecs;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * The Codec Factory.
 * 
 */
public class CodecFactory {
	private static final String TAG = "SP_ST CdcFactory";

	/**
	 * Defines the type of codec we wish to use
	 * 
	 */
	public enum CodecType {
		PCM, Speex, Wave
	};

	/**
	 * This value matters only while msCodec is non-null; it records the quality the current codec
	 * was built with.
	 */
	private static AudioQuality msQuality = AudioQuality.Medium;
	private static Codec msCodec = null;

	/**
	 * Create a codec instance.
	 * <p>
	 * NOTE: The codec is created only once and reused thereafter
	 * </p>
	 * 
	 * @return A codec instance of the required type
	 */
	synchronized public static Codec createCodec() {
		// Quality is re-read on every call, so a quality change throws away and rebuilds the
		// cached codec.
		AudioQuality quality = TrainerApplication.getNaa().getCodecAudioQuality();
		// If already constructed simply return it
		if ((msCodec != null) && (msQuality == quality)) {
			return msCodec;
		}
		if (msCodec != null) {
			// The old codec is closed before it is replaced. Any caller still holding it gets a
			// closed codec.
			msCodec.close();
		}
		// Create the codec instance based on configuration
		switch (TrainerApplication.getConfig().getCodecType()) {
		// PCM, Wave and any other type fall back to the PCM codec.
		default:
			msCodec = new PcmCodec();
			break;
		case Speex:
			msCodec = new SpeexJni();
			SpLog.d(TAG, "Creating Speex codec at " + quality);
			((SpeexJni)msCodec).init(quality);
			break;
		}
		msQuality = quality;
		return msCodec;
	}

	/**
	 * Get the codec details
	 * 
	 * @return The codec details
	 */
	public static CodecDetails getCodecDetails() {
		CodecDetails codecDetails;
		switch (TrainerApplication.getConfig().getCodecType()) {
		// This switch must stay in step with the one in createCodec, or the details will describe
		// a different codec.
		default:
			codecDetails = new PcmCodec.PcmCodecDetails();
			break;
		case Speex:
			codecDetails = new SpeexJni.CodecDetails(); 
			break;
		}
		return codecDetails;
	}
}
