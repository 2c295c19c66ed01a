package com.velbetec.speechtrainer.codecs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xiph.speex.SpeexDecoder;

/**
 * The native Speex codec (libspeex_jni) encodes wideband frames within the 112-byte budget; its own
 * decoder and the recognizer stand-in's pure-Java decoder both give the signal back.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeexCodecTest {

	@Test
	public void encodedFramesDecodeBackToTheSignal() throws Exception {
		Codec codec = CodecFactory.createCodec();
		assertTrue(codec instanceof SpeexJni);
		assertEquals(640, codec.getRawInputFrameBytesSize());
		int frames = 50;
		short[] pcm = new short[320 * frames];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
		}
		SpeexDecoder javaDecoder = new SpeexDecoder();
		javaDecoder.init(1, 16000, 1, false);
		short[] nativeOut = new short[pcm.length];
		short[] javaOut = new short[pcm.length];
		byte[] frame = new byte[codec.getCompressedFrameBytesSize()];
		short[] decoded = new short[320];
		for (int f = 0; f < frames; f++) {
			int bytes = codec.encode(pcm, f * 320, frame, 1);
			assertTrue(bytes > 0 && bytes <= 112);
			assertEquals(320, codec.decode(frame, decoded, bytes));
			System.arraycopy(decoded, 0, nativeOut, f * 320, 320);
			javaDecoder.processData(frame, 0, bytes);
			assertEquals(320, javaDecoder.getProcessedData(decoded, 0));
			System.arraycopy(decoded, 0, javaOut, f * 320, 320);
		}
		double in = rms(pcm, 3200);
		assertEquals(1, rms(nativeOut, 3200) / in, 0.3);
		assertEquals(1, rms(javaOut, 3200) / in, 0.3);
	}

	/** The RMS of the signal after its first skip samples (the codec's start-up). */
	private static double rms(short[] samples, int skip) {
		double sum = 0;
		for (int i = skip; i < samples.length; i++) {
			sum += (double) samples[i] * samples[i];
		}
		return Math.sqrt(sum / (samples.length - skip));
	}
}
