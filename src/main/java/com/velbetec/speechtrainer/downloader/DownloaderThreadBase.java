/*
 * Runs one download job on its own thread. It fetches a URL over HTTP into a local file in 4 KB
 * chunks, reports progress at most about once a second and hands the finished file to the
 * subclass. Subclasses supply the URL, the target file and the completion, failure and progress
 * hooks. The loop repeats until mRun goes false, which happens on stopDownload, when
 * onDownloadCompeleted returns false, or when onDownloadFailed declines a retry. pauseDownload,
 * resumeDownload and stopDownload may be called from other threads; they flip volatile flags and
 * wake the waiter. A keep-alive key is held for the whole run and released in finally, followed by
 * onThreadEnded.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.OriginOfLifeService;
import com.velbetec.speechtrainer.VelbeTecReportException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

abstract class DownloaderThreadBase extends Thread {

    /**
     * Cleared to end the outer loop; its value when run exits is what onThreadEnded receives.
     */
    private volatile boolean mRun = true;
    /**
     * False while paused: the outer loop waits and the copy loop stops, so a pause abandons the
     * current transfer, and a later resume fetches the file from the start again.
     */
    private volatile boolean mDownload = true;
    private final Object mWaiter = new Object();
    private final DownloadStatusListener mDownloadStatusListener;
    /**
     * Set by getRemoteWebServerInput and read right after it for the content length, so the two
     * must run in that order on this thread.
     */
    private HttpEntity mHttpEntitty = null;
    private final Context mAppContext;

    /*   ***********************************************
    					PUBLIC METHODS
       ***********************************************
    */

    protected DownloaderThreadBase(DownloadStatusListener downloadStatusListener, Context appContext) {
        mDownloadStatusListener = downloadStatusListener;
        mAppContext = appContext;
    }

    @Override
    public void run() {

        // Stays null if keepMeAlive throws, and that null is still passed to noNeedToKeepMeAlive
        // in finally.
        Object keepAliveKey = null;

        try {

            keepAliveKey = OriginOfLifeService.keepMeAlive(mAppContext); //  this will make sure this thread has ample time for its execution

            // Thread.run only runs a Runnable target, and this class is constructed without one.
            super.run();

            while(mRun) {

                //  Wait for the thread to be unpaused.
                while(!mDownload && mRun) {
                    synchronized (mWaiter) {
                        try {
                            // The flags are set outside this lock, so a notify can arrive between
                            // the flag test and the wait; the 15-second timeout makes the loop
                            // recheck the flags anyway.
                            mWaiter.wait(15000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // A stop that arrives while paused lands here and skips the download entirely.
                if(!mRun) {
                    break;
                }

                File targetFile = null;
                InputStream remoteInput = null;
                FileOutputStream localOutput = null;

                try {

                    //  Get the object's URL and target file.
                    final String targetUrl = getUrl();
                    targetFile = getTargetFile();

                    final InputStream remoteWebInputStream = getRemoteWebServerInput(targetUrl);
                    remoteInput = remoteWebInputStream;

                    SpLog.d(getTag(), "Got input stream for remote object at " + targetUrl);

                    final FileOutputStream localFileOutput = new FileOutputStream(targetFile);
                    localOutput = localFileOutput;

                    // The content length may be unknown; it is then passed as 0, and onProgress
                    // has to cope with that.
                    int totalSize = (int) Math.max(0, mHttpEntitty.getContentLength());

                    int sizeWritten = 0;

                    byte[] buffer = new byte[4096];

                    // Starting at 0 makes the first chunk emit a tick, because the current time in
                    // milliseconds is far past 1000.
                    long previousTickTime = 0;

                    // Reports 0 before any bytes arrive, so listeners see the start.
                    onProgress(sizeWritten, totalSize);

                    while (mRun && mDownload) {

                        // read returns -1 at end of stream; zero is treated as the end too.
                        final int numRead = remoteWebInputStream.read(buffer);

                        if (numRead <= 0) {
                            break;
                        }

                        sizeWritten += numRead;
                        localFileOutput.write(buffer, 0, numRead);

                        // Example: with one 4096-byte read every 10 ms, about 100 reads, roughly
                        // 400 KB, pass between two ticks.
                        if(System.currentTimeMillis() - previousTickTime > 1000) {

                            SpLog.d(getTag(), "** sizeWritten: " + sizeWritten + " totalSize: " + totalSize);
                            onProgress(sizeWritten, totalSize);

                            previousTickTime = System.currentTimeMillis();
                        }
                    }

                    SpLog.d(getTag(), "Got out of the downloading loop.");

                    //  Close the remote input stream on a separate thread.
                    final Thread webInputCloseThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                remoteWebInputStream.close();
                            }
                            catch(Exception ex) {

                            }
                        }
                    };
                    webInputCloseThread.start();
                    // Nulling it keeps the catch blocks from closing the stream a second time.
                    remoteInput = null;

                    localFileOutput.close();

                    // Three outcomes: not paused and still running means complete; not paused but
                    // stopped means canceled; paused leaves the partial file for the next attempt
                    // to overwrite.
                    if (mDownload) {
                        if (mRun) {
                            SpLog.d(getTag(), "Download of '" + targetUrl + "' completed. Stored at: " + targetFile);

                            // The hook's result decides whether the outer loop fetches again: true
                            // repeats the whole download and false ends the thread. The mRun &&
                            // keeps a stop that came in meanwhile in force.
                            mRun = mRun && onDownloadCompeleted(targetFile);
                        }
                        else {
                            SpLog.d(getTag(), "Download of '" + targetUrl + "' has been canceled.");
                        }
                    }
                    else {
                        SpLog.d(getTag(), "Downloader paused!");
                    }

                } catch (VelbeTecReportException e) {
                    // Report exceptions leave run after the streams are closed; finally still
                    // releases the keep-alive and calls onThreadEnded.
                    closeQuietly(localOutput);
                    closeQuietly(remoteInput);
                    throw e;

                } catch (Exception e) {
                    closeQuietly(localOutput);
                    closeQuietly(remoteInput);
                    SpLog.d(getTag(), "Downloader failed: " + e.getMessage());
                    e.printStackTrace();

                    // targetFile is null here if getUrl or getTargetFile threw. A retry waits 15 s
                    // and then restarts from byte 0 in the next outer iteration.
                    if(onDownloadFailed(e, targetFile)) {

                        SpLog.d(getTag(), "Download thread decided to retry download...");

                        try {
                            Thread.sleep(15000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else {
                        SpLog.i(getTag(), "Download thread decided to stop download due to failure.");
                        mRun = false;
                    }
                }
            }

        }
        finally {

            OriginOfLifeService.noNeedToKeepMeAlive(mAppContext, keepAliveKey);
            onThreadEnded(mRun);
        }
    }

    /**
     * Runs on the download thread from run's finally; overrides must call super so the handler
     * frees this unit's slot.
     */
    protected void onThreadEnded(boolean success) {

        mDownloadStatusListener.onDownloaderFinished();
    }

    /**
     * Creates a new client per call and keeps the entity in a field. A status outside the 2xx
     * range is thrown as an IOException.
     */
    private InputStream getRemoteWebServerInput(String targetUrl) throws IOException {
        String httpResponse;
        SpLog.d(getTag(), "Connecting to '"+ targetUrl +"' for downloading...");
        final DefaultHttpClient oClient = new DefaultHttpClient();
        final HttpGet oGet = new HttpGet(targetUrl);


        final HttpResponse response = oClient.execute(oGet);

        httpResponse = response.getStatusLine().toString();
        SpLog.v(getTag(), "Got HTTP response: " + httpResponse);

        final int statusCode = response.getStatusLine().getStatusCode();
        // Example: a 404 fails this check, the client is shut down, and the IOException reaches
        // run's generic catch, where onDownloadFailed decides whether to retry.
        if (statusCode < 200 || statusCode >= 300) {
            oClient.getConnectionManager().shutdown();
            throw new IOException("Unexpected HTTP response: " + httpResponse);
        }

        mHttpEntitty = response.getEntity();
        return mHttpEntitty.getContent();
    }

    /**
     * Used on failure paths, where a close error must not replace the exception being handled.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }


    /**
     * The copy loop sees the volatile flag only between chunks, so a read that is blocked delays
     * the pause.
     */
    public void pauseDownload() {
        mDownload = false;

        synchronized (mWaiter) {
            mWaiter.notifyAll();
        }
    }

    public void resumeDownload() {
        mDownload = true;

        synchronized (mWaiter) {
            mWaiter.notifyAll();
        }
    }

    /**
     * Nothing in this class sets mRun back to true, so a stop cannot be undone.
     */
    public void stopDownload() {
        mRun = false;

        synchronized (mWaiter) {
            mWaiter.notifyAll();
        }
    }

    /*   ***********************************************
                        ABSTRACT METHODS
       ***********************************************
    */

    protected abstract File getTargetFile() throws Exception;

    protected abstract String getUrl() throws Exception;


    /**
     * Returning true downloads again; false ends the thread.
     */
    protected abstract boolean onDownloadCompeleted(File targetFile) throws Exception;
    /**
     * Callback method invoked in cases of failure. The decision whether to retry the download is determined by the return value.
     * @param ex
     * @return true if the download should be retried. false in case of a fatal error and the download should be stopped.
     */
    protected abstract boolean onDownloadFailed(Exception ex, File targetFile);
    /**
     * totalSize is 0 when the server sends no content length.
     */
    protected abstract void onProgress(int sizeWritten, int totalSize);
    protected abstract String getTag();
}
