/*
 * Holds one answer sentence in two forms: the text as given, for display, and a normalized form
 * for the recognition grammar, plus a zero-based index that yields its 1-based grammar id.
 */
package com.velbetec.speechtrainer.mrcp;

import java.util.Locale;
import java.util.regex.Pattern;

public class RecognizeOption
{
	private final String mOriginalSentenceText;
	private final String mSentenceText;
	private final int mSentenceIndex;

	private static Pattern msNoneLettersPattern;
	private static Pattern msWhiteSpacesCompressorPattern;

	static {
		// Since \w is ASCII-only by default, this removes accented letters as well as punctuation;
		// the second pattern collapses whitespace runs to one space.
		msNoneLettersPattern=Pattern.compile("[^\\w\\s]+");
		msWhiteSpacesCompressorPattern=Pattern.compile("[\\s]+");
	}

	public RecognizeOption(String aSentence,int aSentenceIndex)
	{
		mOriginalSentenceText=convertStringToView(aSentence);
		mSentenceText=convertStringToMrcp(aSentence);
		mSentenceIndex=aSentenceIndex;
	}

	private String convertStringToMrcp(String aOriginalSentence) {
		String adjustedSenetence;

		// Null becomes empty; example: "Hello,  World! " becomes "hello world".
		adjustedSenetence=(aOriginalSentence==null)?"":aOriginalSentence;
		adjustedSenetence=adjustedSenetence.toLowerCase(Locale.ENGLISH);
		adjustedSenetence=msNoneLettersPattern.matcher(adjustedSenetence).replaceAll("");
		adjustedSenetence=msWhiteSpacesCompressorPattern.matcher(adjustedSenetence).replaceAll(" ").trim();

		return adjustedSenetence;
	}
	private String convertStringToView(String aOriginalSentence) {
		return aOriginalSentence;
	}

	public String getOriginalSentence() {
		return mOriginalSentenceText;
	}

	public String getSentenceForRecognize()
	{
		return mSentenceText;
	}
	public String getSentenceId()
	{
		// Index 0 gives option1, the name used for grammar rules and tags.
		return "option"+(mSentenceIndex+1);
	}

	public int getSentenceIndex() {
		return mSentenceIndex;
	}

}
