package com.velbetec.speechtrainer.unit;

/**
 * One timed subtitle: the string id of its sentence, its speaker, and when it shows.
 */
public class Subtitle {
	public final int SentenceStringId;
	public final int SpeakerIndex;
	public final int SentenceTimingInMillisecondsFromVideoStart;

	public Subtitle(int sentenceStringId, int speakerIndex, int offsetMs) {
		SentenceStringId = sentenceStringId;
		SpeakerIndex = speakerIndex;
		SentenceTimingInMillisecondsFromVideoStart = offsetMs;
	}
}
