/*
 * A listening unit carrying a quiz and a listening dialog, exposed through the dialog and quiz
 * interfaces. The public constructor turns coverage support off and last-score support on.
 * getListeningUnitBuilder returns a new builder for the given metadata.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.ListeningUnitBuilderAlgorithm;

public class ListeningUnit extends Unit implements Unit.IDialogable, Unit.IQuizable
{
	protected ListeningUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore, Quiz quiz, ListeningDialog dialog)
	{
		super(md, supportsCoverage, supportsLastScore);
		Quiz = quiz;
		Dialog = dialog;
	}
	
	public final Quiz Quiz;
	public final ListeningDialog Dialog;
	
	public static final String TYPE_LISTENING = "Listening";

	public static ListeningUnitBuilderAlgorithm getListeningUnitBuilder(UnitMetadata md) {
		return new ListeningUnitBuilderAlgorithm(md);
	}

	public ListeningUnit(UnitMetadata md, Quiz quiz, ListeningDialog dialog)
	{
		this(md, false, true, quiz, dialog);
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
