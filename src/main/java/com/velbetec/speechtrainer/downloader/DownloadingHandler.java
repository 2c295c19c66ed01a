/*
 * Schedules download threads, one per UnitMetadata key, with at most mMaxConcurrentDownloads
 * started at once. New threads are queued and started by startNextThreadIfNeeded in FIFO order,
 * unless a subclass overrides downloaderIsFifo. A thread is removed when its
 * DownloadingHandlerStatusListener hears onDownloaderFinished, which also starts the next queued
 * one. All map and queue changes happen under mThreadsMonitor, and a full Wi-Fi lock is held while
 * at least one thread counts as running.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

abstract class DownloadingHandler {

    private final int mMaxConcurrentDownloads;
    protected final Context mAppContext;

    /**
     * Holds both queued and started threads. The running count is map size minus queue size, so
     * every queued key must also be in the map.
     */
    private final HashMap<UnitMetadata, DownloaderThreadBase> mDownloaderThreads;
    /**
     * Keys of threads not yet started.
     */
    private final LinkedList<UnitMetadata> mWaitingDownloaderThreadQueue;
    private final Object mThreadsMonitor = new Object();
    private final WifiManager mWifi;
    private WifiManager.WifiLock mWifiLock = null;

    protected DownloadingHandler(int maxConcurrentDownloads, Context context) {
        mAppContext = context;
        mMaxConcurrentDownloads = maxConcurrentDownloads;

        mWaitingDownloaderThreadQueue = new LinkedList<UnitMetadata>();
        mDownloaderThreads = new HashMap<UnitMetadata, DownloaderThreadBase>();

        mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void addDownloader(UnitMetadata unitMetadata, String url, Object extendedStatusListener) {
        synchronized (mThreadsMonitor) {
            // Keys match by UnitMetadata's equals and hashCode.
            if(!mDownloaderThreads.containsKey(unitMetadata)) {

                final DownloadingHandlerStatusListener statusListener = new DownloadingHandlerStatusListener(unitMetadata);
                final DownloaderThreadBase downloadingThread = createThread(unitMetadata, url, statusListener, extendedStatusListener);
                // Set before the thread can start, because the listener later compares this
                // reference with the map entry.
                statusListener.mThread = downloadingThread;

                mWaitingDownloaderThreadQueue.add(unitMetadata);
                mDownloaderThreads.put(unitMetadata, downloadingThread);

                startNextThreadIfNeeded();
            }
            else {
                SpLog.d(getTag(), "Already have thread for ID %d. Will not create another.", unitMetadata.Id);
            }
        }
    }

    private void startNextThreadIfNeeded() {

        synchronized (mThreadsMonitor) {

            // Example: with 3 threads in the map and 2 queued, 1 is running; with a limit of 2,
            // one more is started.
            int currentRunningCount = mDownloaderThreads.size() - mWaitingDownloaderThreadQueue.size();

            while (mWaitingDownloaderThreadQueue.size() > 0 && currentRunningCount < mMaxConcurrentDownloads) {
                UnitMetadata nextDownloaderThreadKey = null;

                if(downloaderIsFifo()) {
                    nextDownloaderThreadKey = mWaitingDownloaderThreadQueue.remove(0);
                }
                else {
                    // The non-FIFO branch takes the newest request first.
                    nextDownloaderThreadKey = mWaitingDownloaderThreadQueue.remove(mWaitingDownloaderThreadQueue.size() - 1);
                }

                if (nextDownloaderThreadKey != null) {
                    final DownloaderThreadBase nextDownloaderThread = mDownloaderThreads.get(nextDownloaderThreadKey);

                    SpLog.i(getTag(), "Starting download of unit " + nextDownloaderThreadKey.Id);
                    // A thread leaves the queue before it is started, so it cannot be started
                    // twice.
                    nextDownloaderThread.start();

                    currentRunningCount++;
                }
                else {
                    break;
                }
            }

            //  Acquire or release the Wi-Fi lock according to the current state.
            if(currentRunningCount > 0) {
                // Created lazily and discarded on release, so each busy period gets a new lock
                // with a randomly suffixed tag.
                if(mWifiLock == null) {
                    mWifiLock = mWifi.createWifiLock(WifiManager.WIFI_MODE_FULL, getTag() + "_WifiLock_" + new Random().nextInt());
                }
                if(!mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                }
            }
            else {
                // Also runs when nothing was ever started, and then mWifiLock is already null.
                if(mWifiLock != null && mWifiLock.isHeld()) {
                    mWifiLock.release();
                }
                mWifiLock = null;
            }
        }
    }

    /**
     * Override to return false for newest-first order.
     */
    protected boolean downloaderIsFifo() {
        return true;
    }

    public void cancelDownload(UnitMetadata unitMetadata) {

        synchronized (mThreadsMonitor) {

            if(mDownloaderThreads.containsKey(unitMetadata)) {

                final DownloaderThreadBase downloadingThread = mDownloaderThreads.get(unitMetadata);

                // The stopped thread may still be winding down. The slot frees immediately, so a
                // waiting unit can start alongside it. Its later finish callback finds the key
                // gone or held by a newer thread and only tries to start more.
                downloadingThread.stopDownload();

                // Removing the key from the queue as well keeps a thread that never started from
                // being started later.
                mWaitingDownloaderThreadQueue.remove(unitMetadata);
                mDownloaderThreads.remove(unitMetadata);

                startNextThreadIfNeeded();
            }
        }
    }

    /**
     * Pauses started and queued threads alike; a queued thread started later begins in the paused
     * wait because its mDownload is already false.
     */
    public void pauseAll() {

        synchronized (mThreadsMonitor) {

            for(DownloaderThreadBase downloaderThread : mDownloaderThreads.values()) {

                downloaderThread.pauseDownload();
            }
        }
    }

    public void resumeWork() {

        synchronized (mThreadsMonitor) {

            //  Unpause the threads paused by pauseAll().
            for(DownloaderThreadBase downloaderThread : mDownloaderThreads.values()) {

                downloaderThread.resumeDownload();
            }

            // Resuming can also start queued threads when slots are free.
            startNextThreadIfNeeded();
        }
    }

    /**
     * Queued threads are only flagged and stay in the map and queue; they may still be started as
     * slots free, and then end at once because mRun is already false.
     */
    public void closeAll() {

        synchronized (mThreadsMonitor) {

            for(DownloaderThreadBase downloaderThread : mDownloaderThreads.values()) {

                downloaderThread.stopDownload();
            }
        }
    }

    protected abstract String getTag();

    protected abstract DownloaderThreadBase createThread(UnitMetadata unitMetadata, String url, DownloadStatusListener downloadStatusListener, Object extendedStatusListener);

    /**
     * One per unit; the thread reference lets it tell its own finish apart from a newer thread
     * added under the same key after a cancel.
     */
    private class DownloadingHandlerStatusListener implements DownloadStatusListener {

        private final UnitMetadata mMetadata;
        private DownloaderThreadBase mThread;

        DownloadingHandlerStatusListener(UnitMetadata metadata) {
            mMetadata = metadata;
        }

        @Override
        public void onDownloaderFinished() {

            synchronized (mThreadsMonitor) {

                // Example: unit A is canceled and re-added with thread T2; when the old T1
                // finishes, the map holds T2, so nothing is removed and only the queue is
                // advanced.
                if(mDownloaderThreads.containsKey(mMetadata) && mDownloaderThreads.get(mMetadata) == mThread) {

                    mDownloaderThreads.remove(mMetadata);
                    mWaitingDownloaderThreadQueue.remove(mMetadata);
                }

                startNextThreadIfNeeded();
            }
        }
    }
}
