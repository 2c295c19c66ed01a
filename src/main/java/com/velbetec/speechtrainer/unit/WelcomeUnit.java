/*
 * A speaking unit rebuilt from an existing one. It reuses that unit's metadata and dialogs but
 * turns coverage and last-score support off.
 */
package com.velbetec.speechtrainer.unit;

import com.velbetec.speechtrainer.unit.builders.WelcomeUnitBuilderAlgorithm;

public class WelcomeUnit extends SpeakingUnit {

	public static final long WELCOME_UNIT_ID = 0L;
	public static final String TYPE_WELCOME = "Welcome";
	
	public WelcomeUnit(SpeakingUnit unit) {
		super(unit.Metadata, false, false, unit.Dialog, unit.InteractiveDialogs);
	}

	public static WelcomeUnitBuilderAlgorithm getWelcomeUnitBuilderBuilder(UnitMetadata md) {
		return new WelcomeUnitBuilderAlgorithm(md);
	}
}
