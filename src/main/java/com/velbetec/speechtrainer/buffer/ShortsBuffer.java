package com.velbetec.speechtrainer.buffer;

/**
 * An array of 16-bit audio samples with the count of samples in use.
 */
public class ShortsBuffer {

	private final short[] mArray;
	private int mUsedLength;

	private ShortsBuffer(int size) {
		this.mArray = new short[size];
		this.mUsedLength = 0;
	}

	public static ShortsBuffer allocate(int size) {
		return new ShortsBuffer(size);
	}

	public short[] getArray() {
		return this.mArray;
	}

	public int getArrayOffset() {
		return 0;
	}

	public int getArrayUsedLength() {
		return this.mUsedLength;
	}

	public void setArrayUsedLength(int usedLength) {
		this.mUsedLength = usedLength;
	}
}
