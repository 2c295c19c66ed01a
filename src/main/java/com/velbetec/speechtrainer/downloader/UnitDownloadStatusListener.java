/*
 * Callbacks for one unit's download, keyed by unit id: percent progress, failure, completion and
 * cancellation.
 */
package com.velbetec.speechtrainer.downloader;

public interface UnitDownloadStatusListener {
    void onUnitDownloadProgressTick(long unitId, int progress);

    void onUnitDownloadFailed(long id, Exception ex);

    void onUnitDownloaded(long unitId);

    void onUnitDownloadCanceled(long unitId);
}
