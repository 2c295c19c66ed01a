package com.velbetec.speechtrainer.recognizer;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.mrcp.NetworkedRecognizer;
import com.velbetec.speechtrainer.mrcp.PresentationMrcpClient;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.mrcp.RecognizeOptionResponse;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider.RecognizerChannelState;
import com.velbetec.speechtrainer.sip.SipClient;
import com.velbetec.speechtrainer.sip.SipClientFactory;

import java.io.IOException;

/**
 * The connection to the speech recognizer: a SIP session with its MRCP recognizer, or in demo mode
 * a recognizer that needs no server. Connecting runs on its own thread; a keep-alive thread sends
 * SIP OPTIONS while connected and lets an idle session go.
 */
public class RecognizerChannel {

	private static final String TAG = "SP_ST RecognizerChannel";
	private static final int KEEP_ALIVE_INTERVAL = 30 * 1000;

	private final Object mStateMonitor = new Object();
	/**
	 * Serializes connecting, keeping alive and closing, which all use the SIP session.
	 */
	private final Object mConnectionLock = new Object();
	private RecognizerChannelState mState = RecognizerChannelState.Disconnected;
	private int mPendingConnections = 0;
	private volatile boolean mClosed = false;
	private SipClient mSipClient;
	private NetworkedRecognizer mRecognizer;
	private MrcpClient.MrcpClientEventsListner mListener;
	private Thread mKeepAliveThread;

	/**
	 * Waits up to the given time for the connecting in progress to end.
	 * @return The state of the channel
	 */
	public RecognizerChannelState waitForConnection(int milliseconds) {
		final long end = System.currentTimeMillis() + milliseconds;
		synchronized (mStateMonitor) {
			long remaining = milliseconds;
			while (mPendingConnections > 0 && remaining > 0) {
				try {
					mStateMonitor.wait(remaining);
				} catch (InterruptedException e) {
					break;
				}
				remaining = end - System.currentTimeMillis();
			}
			return mState;
		}
	}

	/**
	 * Closes the current connections and connects again, in the background.
	 */
	public void recreateConnections() {
		synchronized (mStateMonitor) {
			if (mClosed) {
				return;
			}
			mPendingConnections++;
		}
		new Thread("RecognizerConnect") {
			@Override
			public void run() {
				connect();
			}
		}.start();
	}

	private void connect() {
		RecognizerChannelState state;
		SipClient sipClient = null;
		NetworkedRecognizer recognizer = null;
		synchronized (mConnectionLock) {
			closeConnections();
			if (mClosed) {
				synchronized (mStateMonitor) {
					mPendingConnections--;
					mStateMonitor.notifyAll();
				}
				return;
			}
			try {
				if (TrainerApplication.getConfig().getInFakeMode()) {
					recognizer = new PresentationMrcpClient(null);
					state = RecognizerChannelState.Connected;
				} else if (!LmsConnectorImpl.isApplicationAsrLicensed()) {
					state = RecognizerChannelState.NoSessionKeyError;
				} else {
					sipClient = SipClientFactory.createSipClient();
					recognizer = sipClient.createMrcpChannel();
					state = RecognizerChannelState.Connected;
				}
			} catch (SecurityException e) {
				SpLog.w(TAG, "The speech server refused the session: " + e.getMessage());
				state = RecognizerChannelState.NoLicenseError;
			} catch (IOException e) {
				SpLog.w(TAG, "Failed connecting to the speech server: " + e);
				state = RecognizerChannelState.NetworkError;
			}
			if (state != RecognizerChannelState.Connected && sipClient != null) {
				sipClient.close();
				sipClient = null;
			}
			synchronized (mStateMonitor) {
				mSipClient = sipClient;
				mRecognizer = recognizer;
				if (recognizer != null) {
					recognizer.setMrcpClientEventsListner(mListener);
				}
				mState = state;
				mPendingConnections--;
				mStateMonitor.notifyAll();
				if (state == RecognizerChannelState.Connected && mKeepAliveThread == null) {
					startKeepAlive();
				}
			}
		}
		SpLog.i(TAG, "Recognizer channel is " + state);
	}

	private void startKeepAlive() {
		mKeepAliveThread = new Thread("RecognizerKeepAlive") {
			@Override
			public void run() {
				while (!mClosed) {
					try {
						Thread.sleep(KEEP_ALIVE_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
					keepAlive();
				}
			}
		};
		mKeepAliveThread.setDaemon(true);
		mKeepAliveThread.start();
	}

	/**
	 * Sends the keep-alives of a connected channel. An idle channel is disconnected, to be
	 * connected again when next needed; one that fails its keep-alive turns to NetworkError.
	 */
	private void keepAlive() {
		synchronized (mConnectionLock) {
			final SipClient sipClient;
			final NetworkedRecognizer recognizer;
			synchronized (mStateMonitor) {
				sipClient = mSipClient;
				recognizer = mRecognizer;
			}
			if (recognizer == null) {
				return;
			}
			if (recognizer.isIdleEnough()) {
				SpLog.i(TAG, "Recognizer is idle, disconnecting.");
				closeConnections();
				return;
			}
			try {
				if (sipClient != null) {
					sipClient.performKeepAlive();
				}
				recognizer.performKeepAlive();
			} catch (IOException e) {
				SpLog.w(TAG, "Keep-alive failed: " + e);
				closeConnections();
				synchronized (mStateMonitor) {
					mState = RecognizerChannelState.NetworkError;
				}
			}
		}
	}

	private void closeConnections() {
		final SipClient sipClient;
		final NetworkedRecognizer recognizer;
		synchronized (mStateMonitor) {
			sipClient = mSipClient;
			recognizer = mRecognizer;
			mSipClient = null;
			mRecognizer = null;
			mState = RecognizerChannelState.Disconnected;
		}
		if (recognizer != null) {
			recognizer.close();
		}
		if (sipClient != null) {
			sipClient.close();
		}
	}

	/**
	 * Sets the listener of the current recognizer and of those connected later.
	 */
	public void setMrcpClientEventsListner(MrcpClient.MrcpClientEventsListner listener) {
		synchronized (mStateMonitor) {
			mListener = listener;
			if (mRecognizer != null) {
				mRecognizer.setMrcpClientEventsListner(listener);
			}
		}
	}

	/**
	 * @return The recognizer's response, or null when the channel is not connected
	 */
	public RecognizeOptionResponse recognizeRequest(RecognizeOption[] options) throws IOException {
		final NetworkedRecognizer recognizer;
		synchronized (mStateMonitor) {
			recognizer = mRecognizer;
		}
		return (recognizer == null) ? null : recognizer.recognizeRequest(options);
	}

	public void stopRecognize() {
		final NetworkedRecognizer recognizer;
		synchronized (mStateMonitor) {
			recognizer = mRecognizer;
		}
		if (recognizer != null) {
			recognizer.stopRecognize();
		}
	}

	void close() {
		synchronized (mStateMonitor) {
			mClosed = true;
			if (mKeepAliveThread != null) {
				mKeepAliveThread.interrupt();
			}
		}
		new Thread("RecognizerClose") {
			@Override
			public void run() {
				synchronized (mConnectionLock) {
					closeConnections();
				}
			}
		}.start();
	}
}
