/*
 * Captures microphone audio on a dedicated thread at audio priority through Android's AudioRecord
 * and publishes sample buffers on a queue that consumers poll, notifying mMonitor whenever buffers
 * arrive or recording ends. start launches the reader thread; startQueue and stopQueue only decide
 * whether read buffers are queued or dropped, so capture can run while nothing is kept. Each
 * queued buffer also updates a running audio level held in static fields shared by all instances
 * and read through getLastAudioLevel. stop clears the recording flag and joins the reader, which
 * then releases the recorder, clears mWorking, notifies waiters and fires the finished listener.
 * The reader is one Thread object, so start can succeed only once per instance.
 */
package com.velbetec.speechtrainer.workers;

import android.media.AudioRecord;
import android.os.Process;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.ShortsBuffer;

import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioInputWorker implements ProducerWorker<ShortsBuffer> {

	private static final String TAG = "SP_ST AudioInputWorker";
	
	/**
	 * Size of the level history that getLastAudioLevel averages.
	 */
	private static final int LEVEL_CALC_SAMPLES = 5;
	private static final int LEVEL_SAMPLES_IN_COUNT = 32;
	/**
	 * 5*32 gives 160 stepped samples per window; with the step of 8, one window spans 161 steps,
	 * or 1288 raw samples, of which only the first 256 feed the level.
	 */
	private static final int LEVEL_SAMPLES_SKIP_COUNT = (LEVEL_CALC_SAMPLES*LEVEL_SAMPLES_IN_COUNT);
	private static final int LEVEL_SAMPLES_STEP_COUNT = 8;
	private Worker.OnFinishedListener mFinishedListener;
	private final Object mMonitor;
	private volatile boolean mSaveToQueue; // 'saving' here does not mean disk store.
	private volatile boolean mRecording;
	/**
	 * True from start until the reader thread ends; AudioDataSplitter polls it through isWorking
	 * to decide whether to keep running.
	 */
	private volatile boolean mWorking;
	private final AudioReaderThread mAudioReaderThread;
	private final ConcurrentLinkedQueue<ShortsBuffer> mBuffersToWrite; // Recorded buffers ready.
	/**
	 * Buffers held back, which are forwarded ahead of the next buffer when forwarding happens.
	 */
	private final ConcurrentLinkedQueue<ShortsBuffer> mBuffersForLater;
	// Set when the level history is cleared; the next computed level then fills the whole history.
	private static boolean msAudioLevelResetted;
	// Number of levels written into msLastAudioLevel since the last reset.
	private static int msAudioLevelCellIndex;
	// Ring of the most recent LEVEL_CALC_SAMPLES audio levels.
	private static final double[] msLastAudioLevel;
	
	// Counter of stepped samples within the current level window.
	private static int msAudioSampleCellIndex;
	// Maximum sample value seen in the current level window.
	private static double msMaximumSampleLevel;
 
	static {
		AudioInputWorker.msAudioLevelCellIndex = 0;
		msLastAudioLevel = new double[LEVEL_CALC_SAMPLES];
		AudioInputWorker.msAudioSampleCellIndex = 0;
		AudioInputWorker.msMaximumSampleLevel = 0;
		AudioInputWorker.msAudioLevelResetted = true;
	}
	
	public AudioInputWorker() {
		this.mMonitor = new Object();
		this.mSaveToQueue = false;
		this.mRecording = false;
		this.mWorking = false;
		this.mAudioReaderThread = new AudioReaderThread();
		this.mBuffersToWrite = new ConcurrentLinkedQueue<ShortsBuffer>();
		this.mBuffersForLater = new ConcurrentLinkedQueue<ShortsBuffer>();
	}

	@Override
	public void start() {
		this.mSaveToQueue = false;
		this.mRecording = true;
		this.mWorking = true;
		this.mAudioReaderThread.start();
	}

	public void startQueue() {
		SpLog.d(TAG, "Starting audio queue saving");
		// Old buffers are dropped so consumers see only audio read after this call.
		this.mBuffersToWrite.clear();
		this.mBuffersForLater.clear();
		// Zeroes the history only if a level was stored since the last reset; the reset flag makes
		// the next computed level fill every slot.
		if (!AudioInputWorker.msAudioLevelResetted) {
			for (int i = 0; i < AudioInputWorker.msLastAudioLevel.length; i++) {
				AudioInputWorker.msLastAudioLevel[i] = 0;
			}
			AudioInputWorker.msAudioLevelResetted = true;
		}
		this.mSaveToQueue = true;
	}
	
	public void stopQueue() {
		SpLog.d(TAG, "Stopping audio queue saving");
		// The flag is cleared first so the reader thread starts discarding new buffers before the
		// queues are emptied.
		this.mSaveToQueue = false;
		this.mBuffersToWrite.clear();
		this.mBuffersForLater.clear();
	}
	
	public boolean isWorkingQueue() {
		return this.mSaveToQueue;
	}
	
	@Override
	public void stop() {
		this.mRecording = false;
		try {
			this.mAudioReaderThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isWorking() {
		return this.mWorking;
	}

	@Override
	public ConcurrentLinkedQueue<ShortsBuffer> getItemsReadyQueue() {
		return this.mBuffersToWrite;
	}

	@Override
	public Object getQueueMonitor() {
		return this.mMonitor;
	}

	private WhatToDoWithFrame whatToDoWithFrame() {
		return (this.mSaveToQueue) ? WhatToDoWithFrame.EnqueueForward : WhatToDoWithFrame.Discard;
	}

	@Override
	public void setOnFinishedListener(Worker.OnFinishedListener listener) {
		this.mFinishedListener = listener;
	}
	
	private void fireOnFinished() {
		final Worker.OnFinishedListener listner = this.mFinishedListener;
		if(null != listner) {
			listner.onWorkerFinished();
		}
	}
	
	// Arithmetic mean of the most recent stored audio levels.
	public static double getLastAudioLevel() {
		double sum = 0;
		// At index 0, either just after a reset fill or after recording ended, all five slots are
		// averaged; otherwise only the slots written so far, e.g. index 3 averages slots 0 to 2;
		// once the ring has wrapped, all five are averaged.
		final int indexMax = (AudioInputWorker.msAudioLevelCellIndex == 0) ? AudioInputWorker.msLastAudioLevel.length
				: Math.min(AudioInputWorker.msLastAudioLevel.length, AudioInputWorker.msAudioLevelCellIndex);
		for(int i=0; i < indexMax; i++) {
			sum += AudioInputWorker.msLastAudioLevel[i];
		}
		return sum / indexMax;
	}

	private class AudioReaderThread extends Thread {
		
		@Override
		public void run() {
			super.run();
			
			// Each recording session starts with an empty level history.
			for(int i=0; i < AudioInputWorker.msLastAudioLevel.length; ++i) {
				AudioInputWorker.msLastAudioLevel[i] = 0;
			}
			AudioInputWorker.msAudioLevelResetted = true;
			
			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
			final int minBufferSize = AudioRecord.getMinBufferSize(
					TrainerApplication.getConfig().getAudioSamplingRate(),
					TrainerApplication.getConfig().getAudioInputChannelMode(),
					TrainerApplication.getConfig().getAudioEncodingFormat());
			
			// The size is rounded up to a multiple of 640; e.g. a minimum of 1700 gives 3*640 =
			// 1920 samples per read and a recorder buffer of 7680.
			final int pollBufferSize = this.fixMinBufferSize(minBufferSize);
			final int bufferSize = 4*pollBufferSize;
			SpLog.i(TAG, String.format("About to start audio recording from source %d, sampling rate %d, channels %d, audio format %d, buffer size %d, poll buffer size %d", 
					TrainerApplication.getConfig().getAudioInputSource(),
					TrainerApplication.getConfig().getAudioSamplingRate(),
					TrainerApplication.getConfig().getAudioInputChannelMode(),
					TrainerApplication.getConfig().getAudioEncodingFormat(),
					bufferSize, pollBufferSize));
			AudioRecord record = this.createAudioRecorder(bufferSize);
			
			// Retries every 100 ms, releasing each failed recorder, until one initializes or stop
			// clears mRecording.
			while(AudioInputWorker.this.mRecording && record.getState() == AudioRecord.STATE_UNINITIALIZED) {
				SpLog.w(TAG, "Failed to initialize audio recorder! Trying again...");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				record.release();
				record = this.createAudioRecorder(bufferSize);
			}
			// Reached uninitialized only when stop ended the retry loop, which leads to the else
			// branch.
			if(record.getState() != AudioRecord.STATE_UNINITIALIZED) {
				record.startRecording();
				long loops = 0;
				try {
					while(AudioInputWorker.this.mRecording) {
						final ShortsBuffer buffer = ShortsBuffer.allocate(pollBufferSize);
						// The read count becomes the buffer's used length; AudioRecord returns a
						// negative error code on failure, and such results, like zero, leave the
						// buffer unused and the loop reads again.
						final int numBytesRead = record.read(buffer.getArray(), buffer.getArrayOffset(), pollBufferSize);
						if(numBytesRead > 0) {
							buffer.setArrayUsedLength(numBytesRead);
							++loops;
							final WhatToDoWithFrame whatToDo = AudioInputWorker.this.whatToDoWithFrame();
							switch(whatToDo) {
							case EnqueueForward:
								// forward frames kept for later first, then the current one
								while(AudioInputWorker.this.mBuffersForLater.size() > 0) {
									this.addBufferToForwardQueue(AudioInputWorker.this.mBuffersForLater.poll());
								}
								this.addBufferToForwardQueue(buffer);
								
								// Wakes consumers such as AudioDataSplitter that wait on
								// getQueueMonitor when the queue was empty.
								synchronized(AudioInputWorker.this.mMonitor) {
									AudioInputWorker.this.mMonitor.notifyAll();
								}
								break;
							case EnqueueForLater:
								AudioInputWorker.this.mBuffersForLater.add(buffer);
								break;
							case Discard:
								// the buffer is dropped
								break;
							}
						}
					}
				} finally {
					// Runs even if a read throws, so getLastAudioLevel returns 0 once recording
					// has ended.
					for(int i=0; i < AudioInputWorker.msLastAudioLevel.length; ++i) {
						AudioInputWorker.msLastAudioLevel[i] = 0;
					}
					AudioInputWorker.msAudioLevelCellIndex = 0;
					
					SpLog.d(TAG, String.format("Done recording. Got %d recorded buffers.", loops));
					record.stop();
					record.release();

					// Cleared before the notify so woken waiters already see isWorking as false
					// and can stop.
					AudioInputWorker.this.mWorking = false;
					synchronized(AudioInputWorker.this.mMonitor) {
						AudioInputWorker.this.mMonitor.notifyAll();
					}
					AudioInputWorker.this.fireOnFinished();
				}
			} else {
				SpLog.w(TAG, "Failed to initialize audio recorder!!!");
				record.release();
				AudioInputWorker.this.mWorking = false;
				synchronized(AudioInputWorker.this.mMonitor) {
					AudioInputWorker.this.mMonitor.notifyAll();
				}
				AudioInputWorker.this.fireOnFinished();
			}
		}

		protected void addBufferToForwardQueue(ShortsBuffer buffer) {
			// Only forwarded buffers update the level, so discarded audio leaves the meter
			// unchanged.
			this.calculateAudioLevel(buffer);
			AudioInputWorker.this.mBuffersToWrite.add(buffer);
		}

		/**
		 * fixMinBufferSize makes sure the returned size is at least 640 and rounded up to a multiple of 640
		 * @param minBufferSize
		 * @return
		 */
		private int fixMinBufferSize(int minBufferSize) {
			// Negative error codes from getMinBufferSize and sizes below 640 are raised to 640, so
			// at least one 640-sample read is used.
			final double frameCount = Math.max(minBufferSize, 640.0) / 640.0;
			return 640*(int)Math.ceil(frameCount);
		}

		private AudioRecord createAudioRecorder(int bufferSize) {
			return new AudioRecord(
					TrainerApplication.getConfig().getAudioInputSource(),
					TrainerApplication.getConfig().getAudioSamplingRate(),
					TrainerApplication.getConfig().getAudioInputChannelMode(),
					TrainerApplication.getConfig().getAudioEncodingFormat(),
					bufferSize);
		}

		/**
		 * calculateAudioLevel looks at every LEVEL_SAMPLES_STEP_COUNT-th sample of the buffer. The maximum of
		 * LEVEL_SAMPLES_IN_COUNT such samples, relative to Short.MAX_VALUE, is stored as one level; further
		 * samples are then skipped until LEVEL_SAMPLES_SKIP_COUNT is reached and a new window starts.
		 * @param buffer
		 */
		private void calculateAudioLevel(ShortsBuffer buffer) {
			
			// After a reset the window restarts from its first sample with a zero peak.
			if (AudioInputWorker.msAudioLevelResetted) {
				AudioInputWorker.msAudioSampleCellIndex = 0;
				AudioInputWorker.msMaximumSampleLevel = 0;
			}
			
			int bufferCellIndex = buffer.getArrayOffset();
			final int maxBufferCellIndex = bufferCellIndex + buffer.getArrayUsedLength();
			short[] buff = buffer.getArray();
			
			// The window counters are static and persist between calls, so a window can span
			// several buffers, while the step always restarts at each buffer's offset.
			for (; bufferCellIndex < maxBufferCellIndex; bufferCellIndex += LEVEL_SAMPLES_STEP_COUNT) {
				
				if (AudioInputWorker.msAudioSampleCellIndex < LEVEL_SAMPLES_IN_COUNT) {
					// The maximum is taken over signed samples starting from 0, so negative peaks
					// never raise the level.
					AudioInputWorker.msMaximumSampleLevel =
							Math.max(buff[bufferCellIndex], AudioInputWorker.msMaximumSampleLevel);
				} else if (AudioInputWorker.msAudioSampleCellIndex == LEVEL_SAMPLES_IN_COUNT) {
					
				    // The peak is scaled by 32767, so a peak of 16384 gives about 0.5.
				    final double currentLevel = (AudioInputWorker.msMaximumSampleLevel / Short.MAX_VALUE);
				    if (AudioInputWorker.msAudioLevelResetted) {
						for(int i=0; i<AudioInputWorker.msLastAudioLevel.length; ++i) {
							AudioInputWorker.msLastAudioLevel[i] = currentLevel;
						}
						AudioInputWorker.msAudioLevelResetted = false;
						AudioInputWorker.msAudioLevelCellIndex = 0;
					} else {
						// Writes round the five-slot ring using the count of stored levels modulo
						// five.
						AudioInputWorker.msLastAudioLevel[AudioInputWorker.msAudioLevelCellIndex % LEVEL_CALC_SAMPLES] = currentLevel;
						AudioInputWorker.msAudioLevelCellIndex++;
					}
				    
				} else if (AudioInputWorker.msAudioSampleCellIndex >= LEVEL_SAMPLES_SKIP_COUNT) {
					// start a new window
					AudioInputWorker.msMaximumSampleLevel = 0;
					// Set to -1 so the increment below makes the next stepped sample index 0.
					AudioInputWorker.msAudioSampleCellIndex = -1;
				}
				
				AudioInputWorker.msAudioSampleCellIndex++;
			}
		}
	}

	private enum WhatToDoWithFrame {
		EnqueueForward,
		EnqueueForLater,
		Discard
	}

}
