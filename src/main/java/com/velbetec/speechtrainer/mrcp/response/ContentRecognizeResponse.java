package com.velbetec.speechtrainer.mrcp.response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The body of a successful RECOGNITION-COMPLETE: an NLSML result whose input is the recognized
 * sentence with its grade (0 to 3 stars), followed by the grade of each word as spoken, e.g.
 * <pre>
 * &lt;result&gt;&lt;interpretation grammar="session:rec123@asr.example" confidence="0.87"&gt;
 * &lt;instance&gt;option1&lt;/instance&gt;
 * &lt;input mode="speech" grade="2"&gt;hello world&lt;/input&gt;
 * &lt;word score="80" confidence="90"&gt;hello&lt;/word&gt;&lt;word score="55" confidence="85"&gt;world&lt;/word&gt;
 * &lt;/interpretation&gt;&lt;/result&gt;
 * </pre>
 */
public class ContentRecognizeResponse extends ContentResponse {

	public final String RecognizedSentence;
	public final int SpGrade;
	public final WordGrade[] WordGrades;

	private static final Pattern msInputRegex = Pattern.compile("<input\\b[^>]*\\bgrade=\"(\\d+)\"[^>]*>([^<]*)</input>");
	private static final Pattern msWordRegex = Pattern.compile("<word\\s+score=\"(\\d+)\"\\s+confidence=\"(\\d+)\"\\s*>([^<]*)</word>");

	public ContentRecognizeResponse(String content) throws IOException {
		super(content);
		final Matcher input = msInputRegex.matcher(content);
		if (!input.find()) {
			throw new IOException("Got a recognition result with no graded input: " + content);
		}
		this.SpGrade = Integer.parseInt(input.group(1));
		this.RecognizedSentence = input.group(2).trim();
		final ArrayList<WordGrade> grades = new ArrayList<WordGrade>();
		final Matcher word = msWordRegex.matcher(content);
		while (word.find()) {
			grades.add(new WordGrade(word.group(3).trim(), Integer.parseInt(word.group(1)), Integer.parseInt(word.group(2))));
		}
		this.WordGrades = grades.toArray(new WordGrade[0]);
	}

	/**
	 * One word's grade: its score from 0 to 100, the recognizer's confidence from 0 to 100, and
	 * the score on the 0 to 3 star scale (25 points a star).
	 */
	public static class WordGrade {
		public final String Word;
		public final int Score;
		public final int Confidence;
		public final int SpGrade;

		public WordGrade(String word, int score, int confidence) {
			this.Word = word;
			this.Score = score;
			this.Confidence = confidence;
			this.SpGrade = Math.min(3, Math.max(0, score / 25));
		}
	}
}
