/*
 * A unit built from a listening dialog and a set of interactive dialogs. The public constructor
 * turns coverage and last-score support on, and the protected one lets subclasses such as
 * WelcomeUnit turn them off.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.SpeakingUnitBuilderAlgorithm;

public class SpeakingUnit extends Unit implements Unit.IDialogable {
	
	public static final String TYPE_SPEAKING = "Speaking";
	
	public final ListeningDialog Dialog;
	public final MultiInteractiveDialog InteractiveDialogs;

    public SpeakingUnit(UnitMetadata md, ListeningDialog dialog,
			MultiInteractiveDialog interactiveDialogs) {
        this (md, true, true, dialog, interactiveDialogs);
    }
    
    protected SpeakingUnit(UnitMetadata md, boolean supportsCoverage, boolean supportsLastScore, 
			ListeningDialog dialog, MultiInteractiveDialog interactiveDialogs) {
        super(md, supportsCoverage, supportsLastScore);
        Dialog = dialog;
        InteractiveDialogs = interactiveDialogs;
	}
    
	/**
	 * Returns a fresh builder algorithm on each call, bound to the given metadata.
	 */
	public static SpeakingUnitBuilderAlgorithm getSpeakingUnitBuilder(UnitMetadata md) {
		return new SpeakingUnitBuilderAlgorithm(md);
	}

	@Override
	public ListeningDialog getDialog() {
		return Dialog;
	}

	/**
	 * Needs InteractiveDialogs to be non-null. Two or more device-side nodes mark a multi-dialog
	 * unit.
	 */
	public boolean isMulti() {
		return InteractiveDialogs.DeviceSideNodes.length > 1;
	}

}
