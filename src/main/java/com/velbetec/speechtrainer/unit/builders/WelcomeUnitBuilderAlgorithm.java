package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.WelcomeUnit;

/**
 * Reads the welcome unit like a speaking unit and wraps it as a WelcomeUnit.
 */
public class WelcomeUnitBuilderAlgorithm extends SpeakingUnitBuilderAlgorithm {

	public WelcomeUnitBuilderAlgorithm(UnitMetadata md) {
		super(md);
	}

	@Override
	public Object buildObject() throws Exception {
		return new WelcomeUnit((SpeakingUnit) super.buildObject());
	}
}
