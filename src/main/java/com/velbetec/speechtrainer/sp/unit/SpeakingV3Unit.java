/*
 * Holds a speaking lesson that adds a quiz and a vocabulary to the listening and interactive
 * dialogs that SpeakingUnit keeps. Instances come from the builder returned by
 * getSpeakingUnitBuilder, which collects the downloaded parts and calls the public constructor.
 * getQuiz exposes the quiz through Unit.IQuizable.
 */
package com.velbetec.speechtrainer.sp.unit;

import com.velbetec.speechtrainer.sp.unit.builders.SpeakingV3BuilderAlgorithm;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.MultiInteractiveDialog;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.Vocabulary;
import com.velbetec.speechtrainer.unit.builders.SpeakingUnitBuilderAlgorithm;

/**
 * represents speaking unit
 *
 */
public class SpeakingV3Unit extends SpeakingUnit implements Unit.IQuizable {
	public static final String TYPE_SPEAKING = "SpeakV3";


	/**
	 * In expressions inside this class, the bare names Quiz and Vocabulary refer to these fields
	 * rather than to the types, which is why getQuiz can return Quiz directly.
	 */
	public final Quiz Quiz;
	public final Vocabulary Vocabulary;


	public SpeakingV3Unit(UnitMetadata metadata,
			ListeningDialog listeningDialog, MultiInteractiveDialog interactiveDialogs, Quiz quiz , Vocabulary vocabulary) {
		// The public constructor always passes true for both the coverage flag and the last-score
		// flag.
		this(metadata , true,true, listeningDialog , interactiveDialogs , quiz, vocabulary);
	}

	protected SpeakingV3Unit(UnitMetadata metadata, boolean hasCoverage, boolean hasLastScore,
			ListeningDialog listeningDialog, MultiInteractiveDialog interactiveDialogs, Quiz quiz,  Vocabulary vocabulary) {
		super(metadata, hasCoverage, hasLastScore, listeningDialog, interactiveDialogs);
		Quiz = quiz;
		Vocabulary = vocabulary;
	}

	
	public static SpeakingUnitBuilderAlgorithm getSpeakingUnitBuilder(UnitMetadata md) {
		// A new builder is created for the given metadata on each call.
		return new SpeakingV3BuilderAlgorithm(md);
	}



	

	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.unit.Unit.IQuizable#getQuiz()
	 */
	@Override
	public Quiz getQuiz() {
		return Quiz;
	}
	
	
}
