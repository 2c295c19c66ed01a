/*
 * Uses the same downloads and item handling as the listening builder, but buildObject wraps the
 * parsed dialog and quiz in a PronunciationUnit instead.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.PronunciationUnit;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.UnitMetadata;

public class PronunciationUnitBuilderAlgorithm extends ListeningUnitBuilderAlgorithm {

	public PronunciationUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}
	/**
	 * Also depends on both the listening and the quiz items having arrived.
	 */
	@Override public Object buildObject() throws Exception {		

		final ListeningDialog listen = new ListeningDialog(mUnitMetadata.getStoragePath(), mListeningData.getDownloadResult());
		final Quiz quiz = (Quiz) super.parseXML(Quiz.class, mQuizData.getDownloadResult());
		
		return new PronunciationUnit(mUnitMetadata, quiz, listen);

	}
}
