package com.velbetec.speechtrainer.userdata.ranking;

/**
 * A spoken sentence with its rounded score and the level of its unit.
 */
public class Sentence {

	public final int SentenceId;
	public final int Score;
	public final int Difficulty;

	public Sentence(int sentenceId, int score, int difficulty) {
		SentenceId = sentenceId;
		Score = score;
		Difficulty = difficulty;
	}
}
