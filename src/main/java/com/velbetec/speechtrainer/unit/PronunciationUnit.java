/*
 * A pronunciation unit holding a quiz and a listening dialog, exposed through the dialog and quiz
 * interfaces. Unlike ListeningUnit, the public constructor turns off both coverage and last-score
 * support. getPronunciationUnitBuilder returns a new builder for the metadata.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.PronunciationUnitBuilderAlgorithm;

public class PronunciationUnit extends Unit implements Unit.IDialogable, Unit.IQuizable
{
	protected PronunciationUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore, Quiz quiz, ListeningDialog dialog)
	{
		super(md, supportsCoverage, supportsLastScore);
		Quiz = quiz;
		Dialog = dialog;
	}
	
	public final Quiz Quiz;
	public final ListeningDialog Dialog;
	
	public static final String TYPE_PRONUNCIATION = "Pronounciation";

	public static PronunciationUnitBuilderAlgorithm getPronunciationUnitBuilder(UnitMetadata md) {
		return new PronunciationUnitBuilderAlgorithm(md);
	}

	public PronunciationUnit(UnitMetadata md, Quiz quiz, ListeningDialog dialog)
	{
		this(md, false, false, quiz, dialog);
	}

	@Override
	public ListeningDialog getDialog()
	{
		return Dialog;
	}

	@Override
	public Quiz getQuiz() {
		return Quiz;
	}
}
