/*
 * A static registry maps unit type strings to creators: callers register creators, then ask for an
 * algorithm per unit, found by the metadata's Type, and all three methods lock on the class.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder algorithms by unit type. A later registration of a type replaces the earlier one.
 */
public class AlgorithmsFactory {

	private static final String TAG = "SP_ST AlgFactory";

	public interface BuilderAlgorithmCreator {
		BuilderAlgorithm createAlgorithm(UnitMetadata md);
	}

	/**
	 * LinkedHashMap keeps first-registration order, which getUnitTypes reports; replacing a type
	 * keeps its place.
	 */
	private static final Map<String, BuilderAlgorithmCreator> msCreators = new LinkedHashMap<String, BuilderAlgorithmCreator>();

	public static synchronized void registerAlgorithm(String unitType, BuilderAlgorithmCreator creator) {
		msCreators.put(unitType, creator);
	}

	/**
	 * Returns null for a type nobody registered.
	 */
	public static synchronized BuilderAlgorithm getAlgorithm(UnitMetadata md) {
		BuilderAlgorithmCreator creator = msCreators.get(md.Type);
		if (creator == null) {
			SpLog.w(TAG, "No builder algorithm for unit type '" + md.Type + "' of unit " + md.Id);
			return null;
		}
		return creator.createAlgorithm(md);
	}

	public static synchronized String[] getUnitTypes() {
		// A new array each call, so changing it leaves the registry as is.
		return msCreators.keySet().toArray(new String[0]);
	}
}
