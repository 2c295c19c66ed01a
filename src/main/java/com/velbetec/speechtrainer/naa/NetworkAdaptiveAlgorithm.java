package com.velbetec.speechtrainer.naa;

import com.velbetec.speechtrainer.codecs.AudioQuality;

/**
 * Adapts codec quality, packet size and recognizer timeouts to the measured round trips of MRCP
 * RECOGNIZE and SIP OPTIONS requests.
 */
public interface NetworkAdaptiveAlgorithm {

	void setNetworkQualityStateListener(NetworkQualityStateListener newListenerToSet);

	AudioQuality getCodecAudioQuality();

	int maximumAudioPacketSize();

	int mrcpRecognizeRequestRoundTripMillisecondsTime();

	int getMrcpRecognizeNoInputTimeout();

	NetworkingQuality getCurrentNetworkingQuality();

	void notifyRecognizeRequestStart();

	void notifyRecognizeRequestEnd();

	void notifyRecognizeRequestTimingDone();

	void notifySipOptionsStart();

	void notifySipOptionsEnd();

	void notifySipOptionsTimingDone();
}
