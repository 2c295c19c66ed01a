/*
 * Extends the base branding for this app. It registers two extra unit builder algorithms with
 * AlgorithmsFactory, loads flow definitions and extra-passing rules into the FlowEngine singleton,
 * and turns on special interstitials for devices whose MCC appears in the indian_mcc resource
 * array. registerFlow is not an override; SpTrainerApplication.onCreate calls it directly after
 * casting its branding to this class.
 */
package com.velbetec.speechtrainer.sp;

import android.content.Context;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.Utils;
import com.velbetec.speechtrainer.branding.Branding;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.sp.unit.builders.PronunciationUnitBuilderAlgorithm;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.builders.AlgorithmsFactory;
import com.velbetec.speechtrainer.unit.builders.BuilderAlgorithm;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.enums.ExtraType;
import org.welmemex.flowengine.rules.PassExtra;

/**
 * VelbeTec's Branding.
 * this class will contain all the VelbeTec specific default branding.
 *
 */
public class SpBranding extends Branding 
{	
	@Override
	public void registerUnitBuilders(final Context ctx) 
	{
		// The base registrations run first, then two more keys are added next to them.
		super.registerUnitBuilders(ctx);
        // Each creator is called with a unit's metadata. "SpeakV3" delegates to a static factory
        // on SpeakingV3Unit, while "Pronounciation" builds a new PronunciationUnitBuilderAlgorithm
        // each time.
        AlgorithmsFactory.registerAlgorithm("SpeakV3", new AlgorithmsFactory.BuilderAlgorithmCreator() {
            @Override
            public BuilderAlgorithm createAlgorithm(final UnitMetadata md) {
                return SpeakingV3Unit.getSpeakingUnitBuilder(md);
            }
        });
        
        AlgorithmsFactory.registerAlgorithm("Pronounciation", new AlgorithmsFactory.BuilderAlgorithmCreator() {
            @Override
            public BuilderAlgorithm createAlgorithm(final UnitMetadata md) {
                return new PronunciationUnitBuilderAlgorithm(md);
            }
        });
	}

    /**
     * Loads two raw flow-definition resources, then registers five PassExtra rules on the same
     * engine.
     */
    protected void registerFlow(Context ctx) {
    	// Flow definitions are registered one file at a time
    	FlowEngine.getEngine().registerFlowDefinitions(ctx, R.raw.ettr_unit_flow_definitions);
    	FlowEngine.getEngine().registerFlowDefinitions(ctx, R.raw.ettr_login_flow_definition);

    	// Each rule pairs an extra key with its expected type: the unit and category ids are
    	// longs, the title and type are strings, and DOUBLE_DIALOG is a boolean.
    	FlowEngine.getEngine().registerRule(new PassExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", ExtraType.LONG));
    	FlowEngine.getEngine().registerRule(new PassExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", ExtraType.LONG));
    	FlowEngine.getEngine().registerRule(new PassExtra("com.velbetec.speechtrainer.sp.KEY_TITLE", ExtraType.STRING));
    	FlowEngine.getEngine().registerRule(new PassExtra("type", ExtraType.STRING));
    	FlowEngine.getEngine().registerRule(new PassExtra("DOUBLE_DIALOG", ExtraType.BOOLEAN));
	}
	
	/**
	 * Returns true only when the MCC reported by TrainerApplication is found in the indian_mcc
	 * integer array; any other value, or an MCC missing from the array, gives false.
	 */
	@Override
	public boolean showSpecialInterstitials(Context ctx) {
		if ( Utils.GeneralUtils.isInIntArray(ctx, TrainerApplication.getMCC(), R.array.indian_mcc) ) {
			return true;
		}
		
		return false;
	}	
}
