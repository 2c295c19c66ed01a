/*
 * Binds the generic scheduler to unit downloads: at most two run at a time, each in a
 * UnitDownloaderThread.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.speechtrainer.unit.UnitMetadata;

class UnitsDownloadingHandler extends DownloadingHandler {

    UnitsDownloadingHandler(Context context) {

        super(2, context);
    }

    @Override
    protected DownloaderThreadBase createThread(UnitMetadata unitMetadata, String url, DownloadStatusListener downloadStatusListener, Object extendedStatusListener) {
        // The cast requires the listener passed in by Downloader to implement
        // UnitDownloadStatusListener.
        return new UnitDownloaderThread(mAppContext, unitMetadata, url, downloadStatusListener, (UnitDownloadStatusListener)extendedStatusListener);
    }

    @Override
    protected String getTag() {
        return "SP_ST UDL";
    }
}
