package com.velbetec.speechtrainer.workers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes the 44-byte RIFF/WAVE header of a PCM file, and later fixes its sizes once the length of
 * the data is known.
 */
public class WaveWriter {

	private static final int HEADER_SIZE = 44;

	private final int mChannels;
	private final int mSampleRate;
	private final int mBitsPerSample;

	public WaveWriter(int channels, int sampleRate, int bitsPerSample) {
		this.mChannels = channels;
		this.mSampleRate = sampleRate;
		this.mBitsPerSample = bitsPerSample;
	}

	/**
	 * Writes the header at the start of the stream, sized for dataSize bytes of samples.
	 */
	public void openWavContainer(FileOutputStream out, int dataSize) throws IOException {
		final int blockAlign = mChannels * mBitsPerSample / 8;
		final ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataSize).put("WAVE".getBytes("US-ASCII"));
		header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) mChannels);
		header.putInt(mSampleRate).putInt(mSampleRate * blockAlign).putShort((short) blockAlign).putShort((short) mBitsPerSample);
		header.put("data".getBytes("US-ASCII")).putInt(dataSize);
		out.getChannel().write((ByteBuffer) header.flip(), 0);
		out.getChannel().position(HEADER_SIZE);
	}

	/**
	 * Rewrites the RIFF and data sizes for dataBytes bytes of samples.
	 */
	public void resetWavSize(FileOutputStream out, long dataBytes) throws IOException {
		final ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		size.putInt(0, (int) (36 + dataBytes));
		out.getChannel().write(size, 4);
		size.clear();
		size.putInt(0, (int) dataBytes);
		out.getChannel().write(size, 40);
	}
}
