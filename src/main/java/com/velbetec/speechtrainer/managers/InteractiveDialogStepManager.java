/*
 * Runs one device-then-user turn of a spoken dialog: it plays the device-side media, captures the
 * user's speech and sends it for recognition against the allowed user sentences, then turns the
 * result into a UserDialogNodeScores. doStep drives a chain of step0 to step3 on the caller's
 * thread and blocks at several points. It waits on UI callbacks through
 * mUiOperationInProgressMonitor, and on video and RTP readiness through mRecognizingStartMonitor.
 * Audio capture starts only after the video has ended and the recognizer has asked for an RTP
 * stream, whichever comes second. A network error or a failed recognition restarts the chain from
 * step0, nested on the same stack.
 */
package com.velbetec.speechtrainer.managers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.mrcp.FailedRecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.RecognizeOption;
import com.velbetec.speechtrainer.mrcp.RecognizeOptionResponse;
import com.velbetec.speechtrainer.mrcp.SuccessRecognizeOptionResponse;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.rtp.RtpSocket;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.workers.AudioDataSplitter;
import com.velbetec.speechtrainer.workers.AudioInputWorker;
import com.velbetec.speechtrainer.workers.DiskWriterWorker;
import com.velbetec.speechtrainer.workers.EncodingWorker;
import com.velbetec.speechtrainer.workers.RtpAudioSendingWorker;

import java.io.File;
import java.io.IOException;

public class InteractiveDialogStepManager implements DialogStepManager {

	private static final String TAG = "SP_ST DialogStepManager";
	private static final String SELF_RECORDING_FILE_NAME = "me_speaks.tmp";

	/**
	 * Paired with waitForUiOperationToComplete and onOperationCompleted: the caller waits on it
	 * and the UI callback wakes it.
	 */
	private final Object mUiOperationInProgressMonitor = new Object();

	protected final DialogFlowUi mUi;
	protected final long mUnitId;
	protected final int mTotalStepsCount;
	protected final int mStepIndex;
	protected final DialogNodeDeviceSide mCurrentDialogStep;
	protected final String mAudioFileFolder;

	// Engine
	protected AudioInputWorker mAudioInputWorker;

	protected boolean mSkipRequested = false;

	private AudioDataSplitter mAudioSpliter;
	private RtpAudioSendingWorker mSender;
	private EncodingWorker mEncoder;
	private DiskWriterWorker mDiskWriter;

	// State
	private boolean mVideoEnded;
	private boolean mRtpSenderReady;
	private boolean mUserOptionsShowed;
	private boolean mVideoAboutToEnd;
	/**
	 * Volatile because endManager sets it from another thread while the step thread polls it
	 * between blocking calls.
	 */
	private volatile boolean mCanceled = false;

	/**
	 * Guards the readiness flags and the worker references; waitForVideoToBeAlmostDone and
	 * endManager also wait on it and notify through it.
	 */
	private final Object mRecognizingStartMonitor = new Object();
	/**
	 * Result handed back by doStep; step3 sets it to null on cancel, so callers get null for a
	 * cancelled step.
	 */
	protected UserDialogNodeScores mScores = null;
	private File mTargetRecordingFile;

	// Current step data
	protected DialogNodeUserSide[] mCurrentDialogStepOptions;

	public InteractiveDialogStepManager(Unit unit, DialogFlowUi ui, 
			AudioInputWorker audioInputWorker, DialogNodeDeviceSide step, String sessionStoragePath, int totalSteps, int stepIndex) {
		this.mAudioInputWorker = audioInputWorker;
		this.mUi = ui;
		this.mUnitId = unit.Metadata.Id;
		this.mTotalStepsCount = totalSteps;
		this.mStepIndex = stepIndex;
		this.mCurrentDialogStep = step;
		this.mAudioFileFolder = sessionStoragePath;
		// Audio input is paused here and resumes only in showUserSentencesIfAllIsReady, so nothing
		// is captured while the device side plays.
		mAudioInputWorker.stopQueue();		
	}

	protected DialogNodeUserSide[] getUserSideOptions(DialogNodeDeviceSide currentDialogStep) {
		return currentDialogStep.UserOptions;
	}

	/**
	 * Blocks until the step finishes, is cancelled, or the connection test fails; the finally
	 * block releases keep-screen-on even when a step throws.
	 */
	@Override
	public UserDialogNodeScores doStep() {
		try {
			mCurrentDialogStepOptions = getUserSideOptions(mCurrentDialogStep);
			mUi.runForMe(new Runnable() {

				@Override
				public void run() {
					mUi.setKeepScreenOn(true);
				}
			});
			// Reset on each call so a cancel from an earlier run does not abort this one at once.
			mCanceled = false;
			step0_initiateState();
			return mScores;
		} finally {
			mUi.notifyRecordingDone();
			mUi.runForMe(new Runnable() {

				@Override
				public void run() {
					mUi.setKeepScreenOn(false);
				}
			});
		}
	}

	/**
	 * Can be called from any thread: it wakes a step thread blocked in waitForVideoToBeAlmostDone,
	 * then stops the workers and the recognizer on a separate thread so the caller does not block.
	 */
	@Override
	public void endManager() {
		mCanceled = true;
		synchronized (mRecognizingStartMonitor) {
			mRecognizingStartMonitor.notifyAll();
		}
		new Thread() {
			@Override
			public void run() {
				stopRecognizeWorkers();
				RecognizerChannelProvider.getChannel().stopRecognize();
			}
		}.start();
	}

	private void step0_initiateState()
	{	
		mVideoEnded = false;
		mRtpSenderReady = false;
		mUserOptionsShowed = false;
		mSkipRequested = false;
		mVideoAboutToEnd = false;
		
		// With no connection, doneFlow(true) is called and mScores is left as it is.
		boolean haveConnection = mUi.startASRConnectionTest();
		
		if (!haveConnection){
			mUi.doneFlow(true);
		} else {
			step1_showServerSideVideo();
		}
	}

	/**
	 * With no user options, the method only plays the media and blocks until it ends; otherwise
	 * recognition setup starts as soon as showMedia is acknowledged.
	 */
	private void step1_showServerSideVideo()
	{
		final Media media = mCurrentDialogStep.NodeMedia;
		if (mCurrentDialogStep.UserOptions == null || mCurrentDialogStep.UserOptions.length <= 0){
			final Object waiter = new Object();

			SpLog.d(TAG, "No user side sentences. Device side was the last.");
			// Holding waiter while starting playback means onVideoEnded cannot notify before
			// wait() below releases the lock, so the wake-up is not lost.
			synchronized (waiter) {
				waitForUiOperationToComplete(new Runnable() {

					@Override
					public void run() {
						// Progress is passed doubled; for example step 3 of 5 is shown as 6 of 10.
						mUi.showMedia(media,
								mCurrentDialogStep.DeviceSentences,
								mStepIndex*2, mTotalStepsCount*2,
								new MediaProgressNotification() {

							@Override
							public void onVideoEnded() {
								synchronized (waiter) {
									waiter.notifyAll();
								}
							}
							@Override
							public void onVideoAboutToEnd() {
							}
						},			
						InteractiveDialogStepManager.this);

					}
				});

				try {
					waiter.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} else {
			waitForUiOperationToComplete(new Runnable() {

				@Override
				public void run() {
					// This object is both the progress listener, so onVideoEnded and
					// onVideoAboutToEnd arrive here, and the completion listener.
					mUi.showMedia(media, mCurrentDialogStep.DeviceSentences, mStepIndex*2, mTotalStepsCount*2, InteractiveDialogStepManager.this,  InteractiveDialogStepManager.this);
				}
			});

			step2_startRecognizeResources();
		}
	}

	private void step2_startRecognizeResources()
	{
		// Clears any workers left from an earlier attempt before new ones are built over the same
		// input.
		stopRecognizeWorkers();
		final File tempRecordingFile = new File(mAudioFileFolder, SELF_RECORDING_FILE_NAME);
		boolean networkError = false;
		mTargetRecordingFile = null;
		
		try{
			// Registered before recognition starts so that onMrcpAudioStreamingRequired reaches
			// this object and builds the RTP sender.
			RecognizerChannelProvider.getChannel().setMrcpClientEventsListner(this);
			
			if (mCanceled) {
				return;
			}
			
			mAudioSpliter = new AudioDataSplitter(mAudioInputWorker);
			try {
				mEncoder = new EncodingWorker(mAudioSpliter.getAudioData());
			} catch (UnsatisfiedLinkError e) {
					e.printStackTrace();
					SpLog.e(TAG, "Failed to create audio encoder. Error:" + e.getMessage());
					mCanceled = true;
					return;
			}
			mDiskWriter = new DiskWriterWorker(mAudioSpliter.getBytesData(), tempRecordingFile);
			// Blocks until the video is about to end or the step is cancelled, so the recognize
			// request is sent only near the end of playback.
			waitForVideoToBeAlmostDone();

			if (mCanceled) {
				return;
			}

			RecognizeOption[] currentStepOptions = createRecognizeOptions(mCurrentDialogStepOptions);
			// Blocking call; its result is null, a success or a failure, and each case is handled
			// below.
			RecognizeOptionResponse recognizedOption = RecognizerChannelProvider.getChannel().recognizeRequest(currentStepOptions);

			if (mCanceled) {
				return;
			}
			mUi.notifyRecordingDone();

			// Capture stops once a result is in, so the temp file holds only this attempt's
			// speech.
			stopRecognizeWorkers();
			if (mSkipRequested) {
				return;
			}

			if (null == recognizedOption) {
				networkError = true;
				SpLog.i(TAG, "No recognized option!"); 
			} else if (recognizedOption instanceof SuccessRecognizeOptionResponse){
				final SuccessRecognizeOptionResponse actualResponse = (SuccessRecognizeOptionResponse) recognizedOption;
				SpLog.d(TAG, "Got recognize response index: " + actualResponse.getSentenceIndex() + " and score Score: " + actualResponse.getSentenceScore());
				onRecognitionSuccessful(actualResponse);
				// The recording is named after the scores, so the temp file is renamed in step3
				// only when scores exist.
				mTargetRecordingFile = new File(mAudioFileFolder, mScores.getUserRecordingFilename());
			} else {
				final FailedRecognizeOptionResponse actualResponse = (FailedRecognizeOptionResponse) recognizedOption;
				waitForUiOperationToComplete(new Runnable() {

					@Override
					public void run() {
						mUi.clearUserOptions(InteractiveDialogStepManager.this);						
					}
				});
				onFailedRecognition(actualResponse);
				if (mSkipRequested) {
					// A skip after a failed recognition still yields scores: the first option,
					// score 0, no word scores, and the final flag set to true.
					mScores = new UserDialogNodeScores(mCurrentDialogStep, mCurrentDialogStepOptions[0], 0, null, true);
					mTargetRecordingFile = new File(mAudioFileFolder, mScores.getUserRecordingFilename());
				}
			}
		}catch (IOException e) {
			SpLog.exception(TAG, e);
			networkError = true;
		} finally {
			mUi.notifyRecordingDone();
			step3_finishUserStep(tempRecordingFile, mTargetRecordingFile, networkError);
		}
	}
	
	/**
	 * Highlight and score display run one after the other, each waiting for the UI to confirm
	 * before mScores is built.
	 */
	protected void onRecognitionSuccessful(final SuccessRecognizeOptionResponse recognizedOption) {
		mUi.onRecognitionSuccessful(recognizedOption);
		waitForUiOperationToComplete(new Runnable() {
			@Override
			public void run() {
				mUi.highlightUserOption(recognizedOption.getSentenceIndex(), InteractiveDialogStepManager.this);
			}
		});
		waitForUiOperationToComplete(new Runnable() {
			@Override
			public void run() {
				mUi.showSentenceScore(recognizedOption.getSentenceScore(), InteractiveDialogStepManager.this);
			}
		});
		// The response index is the position given in createRecognizeOptions, so index 2 selects
		// mCurrentDialogStepOptions[2].
		DialogNodeUserSide selectedUserOption = mCurrentDialogStepOptions[recognizedOption.getSentenceIndex()];
		
		// take data
		mScores = new UserDialogNodeScores(mCurrentDialogStep, selectedUserOption, recognizedOption.getSentenceScore(), recognizedOption.getWordsScores(), false);
		
	}
	
	/**
	 * Maps the user's choice on a failed attempt onto the two flags that step2 and step3 read.
	 */
	protected void onFailedRecognition(final FailedRecognizeOptionResponse response) {
		DialogFlowUi.UserSelection userSelection = mUi.onFailedRecognition(response);
		switch (userSelection) {
		case CANCELLED:
			mCanceled = true;
			break;

		case SKIPPED:
			mSkipRequested = true;
			break;
		// Any other choice clears both flags, so step3 sees no target file, no skip and no cancel
		// and restarts from step0.
		default:
			mCanceled = false;
			mSkipRequested = false;
			break;
		}
	}

	/**
	 * Exactly one outcome applies, checked in this order: cancel drops the scores, a network error
	 * resets connections and retries, a named recording is renamed, a skip without a recording
	 * ends the step, and anything else retries.
	 */
	private void step3_finishUserStep(File tempRecordingFile, File targetRecordingFile, boolean networkError)
	{
		stopRecognizeWorkers();

		if (mCanceled) {
			SpLog.i(TAG, "User canceled");
			mScores = null;
		} else if (networkError) {
			// Connections are rebuilt before the retry because a null response or an IOException
			// leaves the channel in an unknown state.
			RecognizerChannelProvider.getChannel().recreateConnections();
			waitForUiOperationToComplete(new Runnable() {

				@Override
				public void run() {					
					mUi.clearUserOptions(InteractiveDialogStepManager.this);
				}
			});
			step0_initiateState();
		} else if (targetRecordingFile != null) {
			// renameTo reports failure only through its return value; the step still counts as
			// done and the scores are kept.
			if (tempRecordingFile.renameTo(targetRecordingFile)) {
				SpLog.d(TAG, "Renamed recording to: " + targetRecordingFile);
			} else {
				SpLog.e(TAG, "Failed renameing '" + tempRecordingFile + "' to '" + targetRecordingFile + "'!");
			}
		}  else if (mSkipRequested) {
			// skipped without a recording: nothing to retry
		} else {
			step0_initiateState();
		}
	}

	@Override
	public boolean isCanceled() {
		return mCanceled;
	}

	@Override
	public boolean isSkipped() {
		return mSkipRequested;
	}

	// UI notifications

	@Override
	public void onOperationCompleted() {
		synchronized (mUiOperationInProgressMonitor) {
			mUiOperationInProgressMonitor.notifyAll();
		}
	}

	// Support functions

	protected RecognizeOption[] createRecognizeOptions(DialogNodeUserSide[] currentDialogStepOptions) {
		// Each option carries its array index, which the recognizer returns as the sentence index.
		RecognizeOption[] options = new RecognizeOption[currentDialogStepOptions.length];
		for( int i = 0; i < options.length; i++) {
			String userSentence = StringsManager.getInstance().getString(mUnitId, currentDialogStepOptions[i].UserSentenceId);
			options[i] = new RecognizeOption(userSentence, i);
		}
		return options;
	}

	private void stopRecognizeWorkers()
	{
		// Safe to call repeatedly: the references are swapped to null under the monitor, so a
		// second call finds nothing to stop.
		SpLog.d(TAG, "Stopping workers....");
		SpLog.d(TAG, "Stopping workers.... (pausing input)");
		final AudioDataSplitter audioSpliter;
		final EncodingWorker encoder;
		final RtpAudioSendingWorker sender;
		final DiskWriterWorker diskWriter;
		// Nulling the fields under the lock keeps a late showUserSentencesIfAllIsReady from
		// starting workers that are being stopped.
		synchronized (mRecognizingStartMonitor) {
			mAudioInputWorker.stopQueue();
			audioSpliter = mAudioSpliter;
			mAudioSpliter = null;
			encoder = mEncoder;
			mEncoder = null;
			sender = mSender;
			mSender = null;
			diskWriter = mDiskWriter;
			mDiskWriter = null;
		}
		// The stops run on their own thread in splitter, encoder, sender, disk-writer order, so
		// the caller does not wait for them.
		new Thread() {
			public void run() {
				if (audioSpliter != null) {
					SpLog.d(TAG, "Stopping workers.... (splitter)");
					audioSpliter.stop();
				}
				if (encoder != null ) {
					SpLog.d(TAG, "Stopping workers.... (encoder)");
					encoder.stop();
				}
				if (sender !=null) {
					SpLog.d(TAG, "Stopping workers.... (sender)");
					sender.stop();
				}
				if (diskWriter!= null) {
					SpLog.d(TAG, "Stopping workers.... (disk)");
					diskWriter.stop();
				}
				SpLog.d(TAG, "Workers stopped");
			};
		}.start();
	}

	/**
	 * The runnable runs while the monitor is held, so a completion callback from another thread
	 * cannot notify before wait() releases it.
	 */
	protected void waitForUiOperationToComplete(final Runnable runnable) {
		SpLog.d(TAG, "Waiting for UI to complete operation....");
		synchronized (mUiOperationInProgressMonitor) {
			runnable.run();
			try {
				mUiOperationInProgressMonitor.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		SpLog.d(TAG, "UI operation complete.");
	}

	// Recognizer client callbacks

	@Override
	public void onMrcpAudioStreamingRequired(RtpSocket rtpSocket) {
		// The sender reads from the current encoder, so it must be built after step2 has created
		// mEncoder.
		SpLog.d(TAG, "Mrcp server requested audio to be transmitted");
		mSender = new RtpAudioSendingWorker(mEncoder, rtpSocket);
		SpLog.d(TAG, "RTP is ready");
		synchronized (mRecognizingStartMonitor) {
			mRtpSenderReady = true;
		}
		showUserSentencesIfAllIsReady();
	}

	private void showUserSentencesIfAllIsReady() {
		
		SpLog.d(TAG, "showUserSentencesIfAllIsReady");

		// Runs on a new thread because it can block on the UI while holding
		// mRecognizingStartMonitor.
		new Thread(){
			public void run() {
				SpLog.d(TAG, "showUserSentencesIfAllIsReady run");

				synchronized (mRecognizingStartMonitor) {
					SpLog.d(TAG, "showUserSentencesIfAllIsReady passed lock mVideoEnded " + mVideoEnded +
							" mRtpSenderReady " + mRtpSenderReady +
							" mUserOptionsShowed " + mUserOptionsShowed +
							" mCanceled " + mCanceled);
					// Both onVideoEnded and onMrcpAudioStreamingRequired call in here; only the
					// second one passes, and mUserOptionsShowed keeps the start from happening
					// twice.
					if (mVideoEnded && mRtpSenderReady && !mUserOptionsShowed && !mCanceled) {
						mUserOptionsShowed = true;
						SpLog.d(TAG, "Starting audio capture, encoding and sending via RTP");
						// The input queue resumes before the consumers start, followed by
						// splitter, encoder, disk writer and sender, all reading from it.
						mAudioInputWorker.startQueue();
						if (mAudioSpliter != null) {
							mAudioSpliter.start();
						}
						if (mEncoder != null) {
							mEncoder.start();
						}
						if (mDiskWriter != null) {
							mDiskWriter.start();
						}
						if (mSender != null) {
							mSender.start();
						}

						SpLog.d(TAG, "Showing user sentences");
						// The monitor stays held during this UI wait, so stopRecognizeWorkers and
						// endManager's notify wait until the options are shown.
						waitForUiOperationToComplete(new Runnable() {
							@Override
							public void run() {
								mUi.showUserOptions(mCurrentDialogStepOptions, InteractiveDialogStepManager.this);
							}
						});
						mUi.notifyRecordingReady();
					}
				}
			}
		}.start();

	}

	@Override
	public void onVideoEnded() {
		SpLog.d(TAG, "Video has ended");
		synchronized (mRecognizingStartMonitor) {
			mVideoEnded = true;
			// Also marks about-to-end, so the step thread is released even if onVideoAboutToEnd
			// never fired.
			mVideoAboutToEnd = true;
			mRecognizingStartMonitor.notifyAll();
		}
		showUserSentencesIfAllIsReady();

	}

	@Override
	public void onVideoAboutToEnd() {
		SpLog.d(TAG, "Video about to end");
		synchronized (mRecognizingStartMonitor) {
			mVideoAboutToEnd = true;
			mRecognizingStartMonitor.notifyAll();
		}
	}

	/**
	 * The flag is checked again after each wake-up by recursion, so a wake-up that did not set it
	 * leads to another wait. An interrupt returns without the condition holding.
	 */
	private void waitForVideoToBeAlmostDone() {
		synchronized (mRecognizingStartMonitor) {
			if (!mVideoAboutToEnd && !mCanceled) {
				try {
					synchronized (mRecognizingStartMonitor) {
						mRecognizingStartMonitor.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}

				waitForVideoToBeAlmostDone();
			}
		}
	}

	/**
	 * Only logs; capture and sending are already running by the time the server reports input.
	 */
	@Override
	public void onMrcpRecognizeStartOfInput() {
		SpLog.d(TAG, "MRCP Server got audio input");		
	}
}
