/*
 * Contract for a store of unit metadata tagged with a version string, per-unit progress counts
 * keyed by string unit ids, and the list of available category ids.
 */
package com.velbetec.speechtrainer.unit;

import java.util.List;

public interface UnitsDataStorage {
	
	UnitMetadata[] getAllUnitsMetadata();	
	
	void clearUnitsMetadata();	
	
	void setUnitsMetadata(String version, UnitMetadata[] metadata);

	// Progress data
	Integer getNumberOfStarsEarned(String unitId);
	Integer getNumberOfSpokenSentences(String unitId);
	int getNumberOfDoneDialogs(String unitId);
	int getNumberOfDoneQuizes(String unitId);
	String getCurrentMetadataVersion();
	
	// Categories filtering
	List<Long> getAvailableCategories();

}
