/*
 * Returns scripted results without a server: each request picks an option index from a fixed
 * cycle, waits a delay that depends on the sentence, and reports success with a random grade.
 */
package com.velbetec.speechtrainer.mrcp;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse;
import com.velbetec.speechtrainer.rtp.RtpSocket;

public class PresentationMrcpClient extends FakeMrcpClient{
	private static final String TAG = "SP_ST PrsntMrcp";
	/**
	 * Option indexes handed out in turn, wrapping around; the position restarts after 90 seconds
	 * without a request.
	 */
	private int[] mSpokenSentenceIndex = {1,0,1,1};
	private int mSpokenSentenceIndexIndex = 0;
	private long mLastRecRequest = 0;
	private static long MAX_REMEBERING_TIME_SPAN = 1000 * 90;

	public PresentationMrcpClient(RtpSocket rtpSocket) {
		super(rtpSocket);
		mSpokenSentenceIndexIndex = 0;
	}

	@Override
	protected int getMinimumRecognizeTimeSpan() {
		return 6 * 1000;
	}
	
	@Override
	protected RecognizeOptionResponse generateResponse(
			RecognizeOption[] optionsData) {
		RecognizeOptionResponse returnVal;
		// mLastRecRequest starts at 0, so the first call always restarts the cycle.
		if (mLastRecRequest + MAX_REMEBERING_TIME_SPAN < System.currentTimeMillis()){
			mSpokenSentenceIndexIndex  = 0;
		}
		mLastRecRequest = System.currentTimeMillis();
		// For example, a fifth call within 90 seconds wraps to position 0 and picks index 1. With
		// only one option that index is clamped to 0 below.
		int indexRes = mSpokenSentenceIndex[mSpokenSentenceIndexIndex % mSpokenSentenceIndex.length];
		mSpokenSentenceIndexIndex++;
		if (indexRes >= optionsData.length){
			indexRes = optionsData.length-1;  
		}
		RecognizeOption option = optionsData[indexRes];
		int sleepTime = calculateSentenceDelay(option);
		SpLog.i(TAG, "Faking success "+Integer.toString(indexRes)+" in "+ Integer.toString(sleepTime) + "ms...");
		// When the wait is cut short, the result is MrcpClientDead instead of a success.
		if (!waitForIt(sleepTime)){
			returnVal = new FailedRecognizeOptionResponse(CompletionCause.MrcpClientDead);
		}
		else{
			
			String recognizedSentence = option.getOriginalSentence();
			int recognizedSentenceIndex = option.getSentenceIndex();
			// nextInt(3)+2 gives a grade from 2 to 4.
			int grade = TrainerApplication.getApplicationRandomizer().nextInt(3)+2;
			SpLog.i(TAG, "Faking presentation success with score "+Integer.toString(grade)+" for sentence " + Integer.toString(recognizedSentenceIndex));
			ContentRecognizeResponse.WordGrade[] words = randomizeWordsScores(grade, option.getOriginalSentence());
			returnVal = new SuccessRecognizeOptionResponse(recognizedSentence, recognizedSentenceIndex, grade, words);
		}
		return returnVal;
	}

}
