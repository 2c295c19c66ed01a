package com.velbetec.speechtrainer.mrcp;

import com.velbetec.speechtrainer.mrcp.response.ContentRecognizeResponse.WordGrade;

/**
 * The option the user said, its grade and the grade of each of its words.
 */
public class SuccessRecognizeOptionResponse implements RecognizeOptionResponse {

	private final int mSentenceIndex;
	private final int mSentenceScore;
	private final WordGrade[] mWordsScores;

	public SuccessRecognizeOptionResponse(String sentence, int sentenceIndex, int sentenceScore, WordGrade[] wordsScores) {
		this.mSentenceIndex = sentenceIndex;
		this.mSentenceScore = sentenceScore;
		this.mWordsScores = wordsScores;
	}

	public int getSentenceIndex() {
		return mSentenceIndex;
	}

	public int getSentenceScore() {
		return mSentenceScore;
	}

	public WordGrade[] getWordsScores() {
		return mWordsScores;
	}
}
