package com.velbetec.speechtrainer.naa;

import static org.junit.Assert.assertEquals;

import com.velbetec.speechtrainer.codecs.AudioQuality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Round trips step the network quality, and with it the codec quality, the packet size and the
 * no-input timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkQualityTest {

	@Test
	public void roundTripsStepTheQuality() throws Exception {
		NetworkAdaptiveAlgorithmImpl naa = new NetworkAdaptiveAlgorithmImpl(RuntimeEnvironment.getApplication());
		List<NetworkingQuality> changes = new ArrayList<NetworkingQuality>();
		naa.setNetworkQualityStateListener(changes::add);
		assertEquals(NetworkingQuality.Unknown, naa.getCurrentNetworkingQuality());
		assertEquals(420, naa.maximumAudioPacketSize());
		assertEquals(8000, naa.getMrcpRecognizeNoInputTimeout());

		// A quick RECOGNIZE round trip: Good.
		naa.notifyRecognizeRequestStart();
		Thread.sleep(20);
		naa.notifyRecognizeRequestEnd();
		assertEquals(NetworkingQuality.Good, naa.getCurrentNetworkingQuality());
		assertEquals(AudioQuality.High, naa.getCodecAudioQuality());
		assertEquals(520, naa.maximumAudioPacketSize());
		assertEquals(6500, naa.getMrcpRecognizeNoInputTimeout());
		assertEquals(Arrays.asList(NetworkingQuality.Unknown, NetworkingQuality.Good), changes);

		// A RECOGNIZE pending longer than the average decides alone: 1.6 s is Fair.
		naa.notifyRecognizeRequestStart();
		Thread.sleep(1600);
		assertEquals(NetworkingQuality.Fair, naa.getCurrentNetworkingQuality());
		assertEquals(AudioQuality.Medium, naa.getCodecAudioQuality());
		assertEquals(420, naa.maximumAudioPacketSize());
	}
}
