/*
 * Downloads one unit's zip to the storage path, unpacks it into a per-unit folder and deletes the
 * zip, reporting to a UnitDownloadStatusListener. Failures are retried unless the LMS error code
 * says the unit or its version is missing. Failures that are not LMS errors stop the thread at the
 * tenth failure. Progress is turned into a percentage, which falls back to the metadata's UnitSize
 * when the server sends no length.
 */
package com.velbetec.speechtrainer.downloader;

import android.content.Context;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.speechtrainer.AssetsDataAccess;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;

class UnitDownloaderThread extends DownloaderThreadBase {

    private static final String TAG = "SP_ST UDL-THRD";
    private final String mUrl;
    private final UnitMetadata mUnitMetadata;
    /**
     * Counts every failure of this thread, LMS ones included, though only the limit for other
     * failures reads it.
     */
    private int mDownloadFailures = 0;
    private final UnitDownloadStatusListener mUnitStatusListener;
    private int mItemsDownloaded;
    private int mItemsToDownload;

    /*   ***********************************************
    					PUBLIC METHODS
       ***********************************************
    */

    public UnitDownloaderThread(Context appContext, UnitMetadata unitMetadata, String url, DownloadStatusListener downloadStatusListener, UnitDownloadStatusListener extendedStatusListener) {
        super(downloadStatusListener, appContext);

        mUnitMetadata = unitMetadata;
        mUnitStatusListener = extendedStatusListener;
        mUrl = url;
    }

    UnitMetadata getUnitMetadata() {
        return mUnitMetadata;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /*   ***********************************************
                        PROTECTED OVERRIDES
       ***********************************************
    */

    @Override
    protected File getTargetFile() {
        // Example: unit 42 is fetched to SP_UNIT_42.zip in the storage path, and a retry
        // overwrites the same file.
        return new File(TrainerApplication.getConfig().getStoragePath(), "SP_UNIT_" + mUnitMetadata.Id + ".zip");
    }

    @Override
    protected String getUrl() throws Exception {
        return mUrl;
    }

    @Override
    protected boolean onDownloadCompeleted(File targetFile) throws Exception {

        // Built by string concatenation, so the storage path must end with a separator for this to
        // give e.g. units/42/ under it.
        final File targetUnitFolder = new File(TrainerApplication.getConfig().getStoragePath() + "units/" + mUnitMetadata.Id + "/");

        SpLog.d(TAG, "Uncompressing of unit " + mUnitMetadata.Id + " started.");

        try {
            AssetsDataAccess.unCompressZipFile(targetFile, targetUnitFolder);

            // Reported only if unzipping did not throw; an exception goes to run's failure
            // handling, and by then the zip is already deleted.
            mUnitStatusListener.onUnitDownloaded(mUnitMetadata.Id);

        } finally {
            //  Make sure to unlink the downloaded zip file.
            targetFile.delete();
        }

        // False ends the thread after one unzipped unit instead of downloading it again.
        return false;
    }

    @Override
    protected boolean onDownloadFailed(Exception ex, File targetFile) {

        boolean decision = false;
        mDownloadFailures++;

        // LMS errors are retried with no count limit, except the two codes that mean the unit or
        // this device's version of it is missing.
        if (ex instanceof FailedLmsServiceCallException) {
            final FailedLmsServiceCallException unitException = (FailedLmsServiceCallException) ex;
            final int errorCode = unitException.getLmsErrorCode();

            switch (errorCode) {
                case LmsErrorCodes.ERROR_Unit_does_not_exist:
                case LmsErrorCodes.ERROR_user_device_does_not_have_a_version_for_this_unit:
                    decision = false;
                    break;
                default:
                    decision = true;
                    break;
            }
        } else if (mDownloadFailures < 10) {
            decision = true;
        }

        //  If the decision is to stop the thread, report to the listener.
        if (!decision) {
            // Only the last failure of a stopping thread is reported; retried failures stay
            // silent.
            mUnitStatusListener.onUnitDownloadFailed(mUnitMetadata.Id, ex);
        }

        return decision;
    }

    @Override
    protected void onProgress(int sizeWritten, int totalSize) {

        mItemsDownloaded = sizeWritten;
        // Example: 1,500,000 of 3,000,000 bytes gives 50; with no content length and a UnitSize of
        // 3,000,000, the same byte count also gives 50.
        if (totalSize == 0) {
            mItemsToDownload = mUnitMetadata.UnitSize;
        } else {
            mItemsToDownload = totalSize;
        }

        int progress;

        if (mItemsToDownload > 0) {
            // The long multiply keeps sizeWritten times 100 from overflowing an int past about 21
            // MB.
            progress = (int) ((mItemsDownloaded * 100L) / mItemsToDownload);
        } else {
            progress = 0;
        }

        mUnitStatusListener.onUnitDownloadProgressTick(mUnitMetadata.Id, progress);
    }

    @Override
    protected void onThreadEnded(boolean success) {
        super.onThreadEnded(success);

        // success is the base class's mRun when run exits. Whenever it is false the unit is
        // reported canceled, after the handler has already been told that the thread finished.
        if (!success) {
            mUnitStatusListener.onUnitDownloadCanceled(mUnitMetadata.Id);
        }
    }
}
