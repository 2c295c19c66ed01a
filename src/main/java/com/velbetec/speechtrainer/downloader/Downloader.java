/*
 * Fronts unit downloading: add, cancel, pause and resume requests go to a UnitsDownloadingHandler,
 * and status events from the download threads are fanned out to registered listeners. Each added
 * unit gets its own DownloaderNotificationsHandler. That handler forwards every callback to a
 * snapshot of the listener list, so listeners can be added or removed during a callback without
 * disturbing the iteration. Control methods synchronize on the Downloader instance, while the
 * listener list has its own lock.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;
import java.util.LinkedList;

public class Downloader {

    /**
     * Created once in the constructor; it starts at most two downloads at a time and keeps every
     * download thread.
     */
    private final DownloadingHandler mUnitsDownloader;
    private static final String TAG = "SP_ST DL";

    /*   ***********************************************
    					PUBLIC METHODS
       ***********************************************
    */

    public Downloader(Context context) {
        mUnitsDownloader = new UnitsDownloadingHandler(context);
    }

    /**
     * If the handler already has a thread for this unit, the call is logged and ignored there, so
     * repeated adds do not start a second download and the new notifications handler is dropped.
     */
    public synchronized void addUnitForDownload(UnitMetadata unitMetadata, String url) {
        mUnitsDownloader.addDownloader(unitMetadata, url, new DownloaderNotificationsHandler());
    }

    public synchronized void cancelUnitDownload(UnitMetadata unitMetadata) {
        mUnitsDownloader.cancelDownload(unitMetadata);
    }

    public synchronized void pauseDownloads() {
        mUnitsDownloader.pauseAll();
    }

    public synchronized void resumeDownloads() {
        mUnitsDownloader.resumeWork();
    }

    /**
     * Duplicates are rejected on add, so a listener registered twice still gets each event once.
     */
    private final LinkedList<UnitDownloadStatusListener> mUnitDownloadStatusListeners = new LinkedList<UnitDownloadStatusListener>();
    public void addUnitDownloadStatusListener(UnitDownloadStatusListener listner) {
        synchronized (mUnitDownloadStatusListeners) {
            if(!mUnitDownloadStatusListeners.contains(listner)) {
                mUnitDownloadStatusListeners.add(listner);
            }
        }
    }

    public void removeUnitDownloadStatusListener(UnitDownloadStatusListener listner) {
        synchronized (mUnitDownloadStatusListeners) {
            if(mUnitDownloadStatusListeners.contains(listner)) {
                mUnitDownloadStatusListeners.remove(listner);
            }
        }
    }

    /**
     * Copies under the lock so callbacks run on the copy with the lock released; a listener that
     * removes itself mid-callback does not disturb the loop over the list.
     */
    private LinkedList<UnitDownloadStatusListener> snapshotListeners() {
        synchronized (mUnitDownloadStatusListeners) {
            return new LinkedList<UnitDownloadStatusListener>(mUnitDownloadStatusListeners);
        }
    }

    /**
     * Callbacks arrive on the download thread, so listeners run on that thread, not on the thread
     * that called addUnitForDownload.
     */
    private class DownloaderNotificationsHandler implements UnitDownloadStatusListener {
        @Override
        public void onUnitDownloadProgressTick(long unitId, int progress) {
            for(UnitDownloadStatusListener listener : snapshotListeners()) {
                listener.onUnitDownloadProgressTick(unitId, progress);
            }
        }

        @Override
        public void onUnitDownloadFailed(long unitId, Exception ex) {
            for(UnitDownloadStatusListener listener : snapshotListeners()) {
                listener.onUnitDownloadFailed(unitId, ex);
            }
        }

        @Override
        public void onUnitDownloaded(long unitId) {
            for(UnitDownloadStatusListener listener : snapshotListeners()) {
                listener.onUnitDownloaded(unitId);
            }

        }

        @Override
        public void onUnitDownloadCanceled(long unitId) {
            for(UnitDownloadStatusListener listener : snapshotListeners()) {
                listener.onUnitDownloadCanceled(unitId);
            }

        }
    }

    /**
     * Only signals each thread to stop; it does not wait for them or clear the handler's map, so
     * threads finish and report asynchronously.
     */
    public void close() {
        mUnitsDownloader.closeAll();
    }

    /**
     * Deletes depth first: each child of a directory is removed recursively before the directory
     * itself, because a non-empty directory cannot be deleted. The result comes only from the
     * top-level delete, so a child that could not be removed leaves the directory in place and
     * yields false.
     */
    public static boolean deleteFile(final String sFilePath) {
        SpLog.d(TAG, "Deleting "+ sFilePath);

        final File oFile = new File(sFilePath);

        if (oFile.isDirectory()) {
            // process directory files
            final File oFiles[] = oFile.listFiles();

            for (final File oFileCur : oFiles) {
                deleteFile(oFileCur.getAbsolutePath());
            }
        }

        return oFile.delete();
    }
}
