package com.velbetec.speechtrainer.unit.builders;

/**
 * Steps of building one unit: hand out the items to read one at a time, take each back once read,
 * then build the unit from them.
 */
public interface BuilderAlgorithm {

	ItemToDownload getNextItem() throws Exception;

	int getActionsLeft();

	boolean hasMoreToDownload();

	void setItemDownloaded(ItemToDownload downloadedItem);

	Object buildObject() throws Exception;
}
