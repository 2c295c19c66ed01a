/*
 * Splits each recorded sample buffer from an AudioInputWorker into two streams: the buffer itself
 * goes onto an encoding queue, and a little-endian byte copy goes onto a disk queue. threadJob
 * moves one input buffer per call and then notifies mMonitor. Two inner producer workers each
 * drain one queue and block on mMonitor while it is empty. Splitting stops once 30 seconds have
 * passed since start, when the base worker stops, or when the audio input reports it is no longer
 * working; stop also stops both producers.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.buffer.ShortsBuffer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Takes recorded buffers from the audio input and provides them both as shorts
 * (for encoding) and as little-endian bytes (for disk writing).
 */
public class AudioDataSplitter extends WorkerBase {
	
	private static final String TAG = "SP_ST DataSplitter";
	private long mStartTime;
	private boolean mStuckInRecord;
	private final Object mMonitor = new Object();
	private final AudioInputWorker mAudioInput;
	private final ConcurrentLinkedQueue<ShortsBuffer> mEncodingQueue;
	private final ConcurrentLinkedQueue<BytesBuffer> mDiskQueue;
	private final ShortsWorker mMyShortsProvider;
	private final BytesWorker mMyBytesProvider;
	
	public AudioDataSplitter(AudioInputWorker audioInput) {
		this.mAudioInput = audioInput;
		this.mEncodingQueue = new ConcurrentLinkedQueue<ShortsBuffer>();
		this.mDiskQueue = new ConcurrentLinkedQueue<BytesBuffer>();
		this.mMyShortsProvider = new ShortsWorker();
		this.mMyBytesProvider = new BytesWorker();
	}

	@Override
	protected boolean shouldRun() {
		// 30000 ms is a 30-second cap measured from start(); before start mStartTime is 0, so the
		// difference is huge and this is false.
		final boolean timeNotPassed = System.currentTimeMillis() -this.mStartTime < 30000;
		return timeNotPassed && super.shouldRun() && this.mAudioInput.isWorking();
	}

	public ProducerWorker<ShortsBuffer> getAudioData() {
		return this.mMyShortsProvider;
	}

	public ProducerWorker<BytesBuffer> getBytesData() {
		return this.mMyBytesProvider;
	}

	@Override
	public void start() {
		// Set before the thread starts so shouldRun, checked on the new thread, measures from this
		// call.
		this.mStartTime = System.currentTimeMillis();
		super.start();
		this.mMyShortsProvider.start();
		this.mMyBytesProvider.start();
		// Clearing the flag means the next empty poll waits once instead of producing noise
		// immediately.
		this.mStuckInRecord = false;
	}
	
	/**
	 * Polls a recorded buffer from the audio input and hands it to both queues.
	 * If no buffer is ready, waits once on the input's monitor; if still none is
	 * ready on the next pass, a buffer of low random noise is used instead.
	 */
	@Override
	protected void threadJob() {
		ShortsBuffer bufferToEncode = this.mAudioInput.getItemsReadyQueue().poll();

		if(null == bufferToEncode) {
			if(this.mStuckInRecord) {
				SpLog.w(TAG, "No recorded buffer. Waited too much. Filling with random.");
				// 1920*5 gives 9600 samples; nextInt(100) - 50 fills each one with a value from
				// -50 to 49.
				bufferToEncode = ShortsBuffer.allocate(1920*5);
				bufferToEncode.setArrayUsedLength(1920*5);
				final short[] array = bufferToEncode.getArray();
				for(int ii=0; ii<array.length; ++ii) {
					array[ii] = (short) (TrainerApplication.getApplicationRandomizer().nextInt(100) - 50);
				}
			} else {
				SpLog.w(TAG, "No recorded buffer. Waiting...");
				synchronized (this.mAudioInput.getQueueMonitor()) {
					try {
						// Set before waiting so that, if the next call also finds no buffer, it
						// produces noise instead of waiting again.
						this.mStuckInRecord = true;
						// Returns after at most 600 ms, or earlier when the input's reader thread
						// notifies this monitor after queuing a buffer or ending.
						this.mAudioInput.getQueueMonitor().wait(600);
					} catch (InterruptedException e) {
						SpLog.exception(TAG, e);
					}
				}
			}
		}

		if(null != bufferToEncode) {
			// Any real or noise buffer clears the stuck state, so a later gap waits once again
			// before producing noise.
			this.mStuckInRecord = false;
			// The same ShortsBuffer object goes to the encoder; only the disk side receives a
			// converted copy.
			this.mEncodingQueue.add(bufferToEncode);
			
			final BytesBuffer diskBuffer = createByteBuffer(bufferToEncode);
			this.mDiskQueue.add(diskBuffer);
			// Wakes both producers, which may be blocked in wait() with no timeout on this
			// monitor.
			synchronized(this.mMonitor) {
				this.mMonitor.notifyAll();
			}
		}
	}

	private BytesBuffer createByteBuffer(final ShortsBuffer array) {
		final int shortsCount = array.getArrayUsedLength();
		// Each 16-bit sample becomes two bytes, so 640 used shorts give a 1280-byte buffer.
		final BytesBuffer diskBuffer = BytesBuffer.allocate(2*shortsCount);
		diskBuffer.setArrayUsedLength(2*shortsCount);
		final short[] sourceArray = array.getArray();
		final byte[] buffer = diskBuffer.getArray();
		convertShortsToBytes(shortsCount, sourceArray, buffer);
		return diskBuffer;
	}

	@Override
	public void stop() {
		super.stop();
		// Without this notify, producers blocked in wait() would not wake to re-check shouldRun
		// and return null.
		synchronized(this.mMonitor) {
			this.mMonitor.notifyAll();
		}
		SpLog.d(TAG, "Waiting for shorts provider to die...");
		this.mMyShortsProvider.stop();
		SpLog.d(TAG, "Waiting for bytes provider to die...");
		this.mMyBytesProvider.stop();
	}

	@Override
	protected void onThreadEnd() {
		synchronized(this.mMonitor) {
			this.mMonitor.notifyAll();
		}
	}

	@Override
	protected void onThreadStart() {
	}
	
	/**
	 * Writes the first shortsCount samples of sourceArray into targetArray as
	 * little-endian byte pairs.
	 * 
	 * @param shortsCount
	 * @param sourceArray
	 * @param targetArray
	 */
	public static void convertShortsToBytes(int shortsCount, short[] sourceArray,
			byte[] targetArray) {
		for(int ii=0; ii<shortsCount; ++ii) {
			final short toBreak = sourceArray[ii];
			// Low byte first: for -2 (0xFFFE) this writes 0xFE and then 0xFF, since the short
			// widens to int before the shift and mask.
			targetArray[2*ii] = (byte) (toBreak & 0xff);
			targetArray[2*ii + 1] = (byte) ((toBreak >>> 8) & 0xff);
		}
	}

	@Override
	protected String getThreadName() {
		return "DataSpliter";
	}

	private class ShortsWorker extends ProducerWorkerBase<ShortsBuffer> {
		@Override
		protected boolean shouldRun() {
			// Producers stop as soon as the splitter itself should stop, including after the
			// 30-second cap.
			return (super.shouldRun() && AudioDataSplitter.this.shouldRun());
		}

		@Override
		protected ShortsBuffer produceItem() {
			ShortsBuffer ret = null;
			if (this.shouldRun()) {
				ret = AudioDataSplitter.this.mEncodingQueue.poll();
				if (ret == null) {
					synchronized (AudioDataSplitter.this.mMonitor) {
						try {
							// Woken by threadJob after each buffer, and by stop and onThreadEnd
							// during shutdown.
							AudioDataSplitter.this.mMonitor.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The recursive call re-checks shouldRun, so after a shutdown notify it
					// returns null instead of waiting again.
					ret = this.produceItem();
				}
			}
			return ret;
		}

		@Override
		protected void onThreadStart() {
		}

		@Override
		protected void onThreadEnd() {
		}

		@Override
		protected String getThreadName() {
			return "ShortsSpliter";
		}
	}

	private class BytesWorker extends ProducerWorkerBase<BytesBuffer> {
		@Override
		protected boolean shouldRun() {
			return (super.shouldRun() && AudioDataSplitter.this.shouldRun());
		}

		@Override
		protected BytesBuffer produceItem() {
			BytesBuffer ret = null;
			if(this.shouldRun()) {
				// Same wait-and-retry pattern as the shorts producer, but drains the byte copies
				// meant for disk.
				ret = AudioDataSplitter.this.mDiskQueue.poll();
				if(null == ret) {
					synchronized (AudioDataSplitter.this.mMonitor) {
						try {
							AudioDataSplitter.this.mMonitor.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					ret = this.produceItem();
				}
			}
			return ret;
		}

		@Override
		protected void onThreadStart() {
		}

		@Override
		protected void onThreadEnd() {
		}

		@Override
		protected String getThreadName() {
			return "BytesSpliter";
		}
	}

}
