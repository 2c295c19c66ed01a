package com.velbetec.speechtrainer.downloadmanager;

/**
 * The interface is meant to allow for an entity to inform when a certain download finished. 
 */
public interface IDownloadListener {	
	
	/**
	 * Progress reports a completed amount together with the total for that unit.
	 */
	void onUnitDownloadProgressTick(long unitId, int sizeCompleted, int totalSize);
	
	void onUnitDownloadFailed(long unitId, Exception e);
	
	void onUnitDownloadCanceled(long unitId);

	void onUnitDownloaded(long unitId);
}
