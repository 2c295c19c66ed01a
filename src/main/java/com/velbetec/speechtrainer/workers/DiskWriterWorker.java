/*
 * Appends byte buffers from a producer's ready queue to a target file on a thread at background
 * priority; the constructor recreates the file empty. When the configured self-record type is
 * Wave, a WaveWriter writes a container header at construction, and onThreadEnd patches its size
 * from the total data bytes counted before flushing and closing the stream. Each threadJob call
 * handles at most one buffer.
 */
package com.velbetec.speechtrainer.workers;

import android.os.Process;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.codecs.CodecFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DiskWriterWorker extends WorkerBase {

	private static final String TAG = "SP_ST DiskWriterWorker";

	private final FileOutputStream mOutputStream;
	private final WaveWriter mWavWriter;
	private long mDataBytes;
	private int mBuffersWritten;
	
	private final ProducerWorker<BytesBuffer> mItemsProducer;
	
	public DiskWriterWorker(ProducerWorker<BytesBuffer> itemsProducer, File targetFile) throws IOException {
		this.mDataBytes = 0;
		this.mBuffersWritten = 0;
		this.mItemsProducer = itemsProducer;
		// Deleting, then creating the file and any missing parent folders, makes every recording
		// start from an empty file.
		targetFile.delete();
		targetFile.getParentFile().mkdirs(); 
		targetFile.createNewFile();
		this.mOutputStream = new FileOutputStream(targetFile, false);
		
		if (TrainerApplication.getConfig().getSelfRecordType() == CodecFactory.CodecType.Wave) {
			this.mWavWriter = new WaveWriter(1, TrainerApplication.getConfig().getAudioSamplingRate(), 16);
			this.mWavWriter.openWavContainer(this.mOutputStream, 1024);
		} else {
			this.mWavWriter = null;
		}
	}

	@Override
	protected void onThreadStart() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		this.mDataBytes = 0;
		this.mBuffersWritten = 0;
	}

	@Override
	protected void threadJob() {
		final ConcurrentLinkedQueue<BytesBuffer> buffersToWrite = this.mItemsProducer.getItemsReadyQueue();
		final Object queueMonitor = this.mItemsProducer.getQueueMonitor();
		
		final BytesBuffer buffer = buffersToWrite.poll(); 
		if(null == buffer) {
			try {
				synchronized (queueMonitor) {
					// The timeout makes the loop re-check whether to keep running even if no
					// notify arrives.
					queueMonitor.wait(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				this.mOutputStream.write(buffer.getArray(), 0, buffer.getArrayUsedLength());
				// mDataBytes counts only audio data, not the header, and is what the WAV size
				// patch uses.
				this.mDataBytes += buffer.getArrayUsedLength();
				++this.mBuffersWritten;
				// Logs on the 1st, 101st, 201st and later buffers.
				if(this.mBuffersWritten % 100 == 1) {
					SpLog.d(TAG, String.format("Written %d buffers. Each %d bytes long.", this.mBuffersWritten, buffer.getArrayUsedLength()));
				}
			} catch(IOException ex) {
				ex.printStackTrace();
			} finally {
				// The buffer is released whether or not the write succeeded.
				buffer.release();
			}
		}
	}

	@Override
	protected void onThreadEnd() {
		SpLog.d(TAG, String.format("Done writing. Wrote %d buffers.", this.mBuffersWritten));
		try {
			if(null != this.mWavWriter) {
				// The size can only be patched once every buffer has been written and the total is
				// known.
				this.mWavWriter.resetWavSize(this.mOutputStream, this.mDataBytes);
			}
			this.mOutputStream.flush();
		} catch(IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				this.mOutputStream.close();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected String getThreadName() {
		return "DiskWriter";
	}

}
