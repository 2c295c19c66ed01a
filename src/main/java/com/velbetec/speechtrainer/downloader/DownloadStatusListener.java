package com.velbetec.speechtrainer.downloader;

/**
 * Told by a download thread when it has ended, whatever the outcome.
 */
interface DownloadStatusListener {
    void onDownloaderFinished();
}
