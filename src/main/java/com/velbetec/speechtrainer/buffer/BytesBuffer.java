package com.velbetec.speechtrainer.buffer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * An array of bytes with the count of bytes in use. Released buffers are kept by size and handed
 * out again by {@link #allocate(int)}, so the audio path does not allocate a new array per frame.
 */
public class BytesBuffer {

	private static final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<BytesBuffer>> msReleased = new ConcurrentHashMap<Integer, ConcurrentLinkedQueue<BytesBuffer>>();

	private final byte[] mArray;
	private int mUsedLength;

	private BytesBuffer(int size) {
		this.mArray = new byte[size];
	}

	public static BytesBuffer allocate(int size) {
		final ConcurrentLinkedQueue<BytesBuffer> released = msReleased.get(size);
		BytesBuffer buffer = (released == null) ? null : released.poll();
		if (buffer == null) {
			buffer = new BytesBuffer(size);
		}
		buffer.mUsedLength = 0;
		return buffer;
	}

	/**
	 * Hands the buffer back for reuse. The caller must not touch it afterwards.
	 */
	public void release() {
		ConcurrentLinkedQueue<BytesBuffer> released = msReleased.get(this.mArray.length);
		if (released == null) {
			msReleased.putIfAbsent(this.mArray.length, new ConcurrentLinkedQueue<BytesBuffer>());
			released = msReleased.get(this.mArray.length);
		}
		released.add(this);
	}

	public byte[] getArray() {
		return this.mArray;
	}

	public int getArrayUsedLength() {
		return this.mUsedLength;
	}

	public void setArrayUsedLength(int usedLength) {
		this.mUsedLength = usedLength;
	}
}
