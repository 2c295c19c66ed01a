/*
 * Each threadJob call either waits briefly for frames or drains queued frames into one reused
 * buffer and sends it as a single packet; frames are released once copied, even without a socket.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.buffer.BytesBuffer;
import com.velbetec.speechtrainer.rtp.RtpSocket;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends the encoded frames as RTP packets. Each packet carries whole frames, as many as fit in the
 * network adaptive algorithm's maximum packet size (at least one).
 */
public class RtpAudioSendingWorker extends WorkerBase {

	private static final String TAG = "SP_ST RtpSender";

	private final ProducerWorker<BytesBuffer> mFramesProducer;
	private final RtpSocket mRtpSocket;
	/**
	 * Frames are 20 ms of audio.
	 */
	private final int mSamplesPerFrame = TrainerApplication.getConfig().getAudioSamplingRate() / 50;
	private byte[] mPayload = new byte[0];
	private int mPacketsSent;

	/**
	 * @param rtpSocket The socket to send on; null (demo mode) consumes the frames without sending.
	 */
	public RtpAudioSendingWorker(ProducerWorker<BytesBuffer> framesProducer, RtpSocket rtpSocket) {
		this.mFramesProducer = framesProducer;
		this.mRtpSocket = rtpSocket;
	}

	@Override
	protected void onThreadStart() {
		android.os.Process.setThreadPriority(-1);
		mPacketsSent = 0;
	}

	@Override
	protected void threadJob() {
		final ConcurrentLinkedQueue<BytesBuffer> frames = mFramesProducer.getItemsReadyQueue();
		if (frames.isEmpty()) {
			synchronized (mFramesProducer.getQueueMonitor()) {
				try {
					// Bounded at 200 ms, so a missed notification delays the next look at the
					// queue by at most that much.
					mFramesProducer.getQueueMonitor().wait(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		final int maxPacketSize = TrainerApplication.getNaa().maximumAudioPacketSize();
		int length = 0;
		int framesCount = 0;
		BytesBuffer frame;
		// Peek before poll: a frame that would overflow stays queued for the next call, while the
		// first is taken even if larger; e.g. max 200, 80-byte frames: 160 fits, a third would
		// make 240.
		while ((frame = frames.peek()) != null && (framesCount == 0 || length + frame.getArrayUsedLength() <= maxPacketSize)) {
			frames.poll();
			if (mPayload.length < length + frame.getArrayUsedLength()) {
				// Grows to at least maxPacketSize so normal packets later need no new array.
				final byte[] payload = new byte[Math.max(maxPacketSize, length + frame.getArrayUsedLength())];
				System.arraycopy(mPayload, 0, payload, 0, length);
				mPayload = payload;
			}
			System.arraycopy(frame.getArray(), 0, mPayload, length, frame.getArrayUsedLength());
			length += frame.getArrayUsedLength();
			framesCount++;
			frame.release();
		}
		if (mRtpSocket == null) {
			return;
		}
		try {
			mRtpSocket.send(mPayload, length, framesCount * mSamplesPerFrame);
			// Logs packets 1, 51, 101 and so on.
			if (++mPacketsSent % 50 == 1) {
				SpLog.d(TAG, String.format("Sent %d packets, last with %d frames in %d bytes.", mPacketsSent, framesCount, length));
			}
		} catch (IOException e) {
			// A failed send is only logged; its frames are already released.
			SpLog.exception(TAG, e);
		}
	}

	@Override
	protected void onThreadEnd() {
		SpLog.d(TAG, String.format("Done sending. Sent %d packets.", mPacketsSent));
	}

	@Override
	protected String getThreadName() {
		return "RtpSender";
	}
}
