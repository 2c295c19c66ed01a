package com.velbetec.speechtrainer.codecs;

/**
 * Uncompressed 16-bit PCM in network byte order (L16), in frames of 20 ms at 16 kHz.
 */
class PcmCodec implements Codec {

	private static final int FRAME_SAMPLES = 320;

	@Override
	public int getRawInputFrameBytesSize() {
		return FRAME_SAMPLES * 2;
	}

	@Override
	public int getCompressedFrameBytesSize() {
		return FRAME_SAMPLES * 2;
	}

	@Override
	public void close() {
	}

	@Override
	public int decode(byte[] input, short[] output, int size) {
		final int samples = Math.min(size / 2, output.length);
		for (int i = 0; i < samples; i++) {
			output[i] = (short) (((input[2 * i] & 0xff) << 8) | (input[2 * i + 1] & 0xff));
		}
		return samples;
	}

	@Override
	public int encode(short[] input, int offset, byte[] output, int frames) {
		final int samples = Math.min(frames * FRAME_SAMPLES, Math.min(input.length - offset, output.length / 2));
		for (int i = 0; i < samples; i++) {
			output[2 * i] = (byte) (input[offset + i] >> 8);
			output[2 * i + 1] = (byte) input[offset + i];
		}
		return samples * 2;
	}

	/**
	 * L16 has no static payload type at 16 kHz, so it takes a dynamic one.
	 */
	public static class PcmCodecDetails implements CodecDetails {

		@Override
		public String getName() {
			return "L16";
		}

		@Override
		public int getRtpNumber() {
			return 96;
		}
	}
}
