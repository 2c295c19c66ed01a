/*
 * Operations a bound client can call on the download service: queue a unit, rebuild the manager,
 * cancel or report downloads, and remove a status listener.
 */
package com.velbetec.speechtrainer.downloadmanager;

import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;

public interface IDownloadManager {
	void reportDownloadDone(int unitId);

	void reportDownloadFailed(int unitId);

	void recreate();

	void addUnitForDownload(long unitId, String url);

	void removeUnitDownloadStatusListener(UnitDownloadStatusListener listner);

	void cancelUnitDownload(long unitId);
}
