package com.velbetec.speechtrainer.mrcp;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse.WordGrade;
import com.velbetec.speechtrainer.rtp.RtpSocket;

/**
 * A recognizer for demo mode: no server is asked. The user's audio is captured as usual, and after
 * a time that fits the sentence an extending class makes up the response.
 */
public abstract class FakeMrcpClient implements NetworkedRecognizer {

	private final RtpSocket mRtpSocket;
	private final Object mWaitMonitor = new Object();
	private MrcpClient.MrcpClientEventsListner mListener;
	private boolean mStopped;
	private boolean mClosed;

	public FakeMrcpClient(RtpSocket rtpSocket) {
		this.mRtpSocket = rtpSocket;
	}

	@Override
	public void setMrcpClientEventsListner(MrcpClient.MrcpClientEventsListner listener) {
		mListener = listener;
	}

	@Override
	public RecognizeOptionResponse recognizeRequest(RecognizeOption[] optionsData) {
		synchronized (mWaitMonitor) {
			if (mClosed) {
				return new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
			}
			mStopped = false;
		}
		final MrcpClient.MrcpClientEventsListner listener = mListener;
		if (listener != null) {
			listener.onMrcpAudioStreamingRequired(mRtpSocket);
		}
		return generateResponse(optionsData);
	}

	protected abstract RecognizeOptionResponse generateResponse(RecognizeOption[] optionsData);

	/**
	 * @return The least time in ms a made-up recognition takes, so the user has time to speak
	 */
	protected int getMinimumRecognizeTimeSpan() {
		return 3 * 1000;
	}

	/**
	 * @return The time in ms it takes to say the option, about 400 ms a word
	 */
	protected int calculateSentenceDelay(RecognizeOption option) {
		return Math.max(getMinimumRecognizeTimeSpan(), option.getSentenceForRecognize().split(" ").length * 400);
	}

	/**
	 * Waits the given time.
	 * @return false when recognition was stopped or the client closed meanwhile
	 */
	protected boolean waitForIt(int milliseconds) {
		final long end = System.currentTimeMillis() + milliseconds;
		synchronized (mWaitMonitor) {
			long remaining = milliseconds;
			while (!mStopped && !mClosed && remaining > 0) {
				try {
					mWaitMonitor.wait(remaining);
				} catch (InterruptedException e) {
					return false;
				}
				remaining = end - System.currentTimeMillis();
			}
			return !mStopped && !mClosed;
		}
	}

	/**
	 * Gives each word of the sentence a random score in the band of the sentence grade (0 to 3
	 * stars; 25 score points a star).
	 */
	protected WordGrade[] randomizeWordsScores(int grade, String sentence) {
		final String[] words = sentence.split(" ");
		final WordGrade[] grades = new WordGrade[words.length];
		for (int i = 0; i < words.length; i++) {
			final int score = Math.min(100, grade * 25 + TrainerApplication.getApplicationRandomizer().nextInt(25));
			grades[i] = new WordGrade(words[i], score, 50 + TrainerApplication.getApplicationRandomizer().nextInt(50));
		}
		return grades;
	}

	@Override
	public void stopRecognize() {
		synchronized (mWaitMonitor) {
			mStopped = true;
			mWaitMonitor.notifyAll();
		}
	}

	@Override
	public void close() {
		synchronized (mWaitMonitor) {
			mClosed = true;
			mWaitMonitor.notifyAll();
		}
	}

	@Override
	public void performKeepAlive() {
	}

	@Override
	public boolean isIdleEnough() {
		return false;
	}
}
