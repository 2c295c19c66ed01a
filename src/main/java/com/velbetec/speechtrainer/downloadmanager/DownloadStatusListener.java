/*
 * Logs each download lifecycle callback of the download library through SpLog under one fixed tag,
 * after first calling the superclass version of the same callback. The task callbacks log the
 * task's unit id and URL, while start, cancel, error and finish log plain messages. Progress
 * updates are passed to the superclass without any logging.
 */
package com.velbetec.speechtrainer.downloadmanager;

import com.github.snowdream.android.app.downloader.DownloadListener;
import com.github.snowdream.android.app.downloader.DownloadTask;
import com.velbetec.common.SpLog;

/**
 * Status listener of the downloads initiated from the downloader service.
 * 
 *
 */
public class DownloadStatusListener extends DownloadListener<Integer, DownloadTask>{

	/**
	 * Log tag shared by every message of this listener; the prefix groups these lines with the
	 * rest of the app's log output.
	 */
	private String TAG = "SP_ST DownloadStatusListener";

	@Override	
	public void onAdd(DownloadTask downloadTask) {
		super.onAdd(downloadTask);
		SpLog.d(TAG, String.format("Task %d with url %s has been added to sql db", downloadTask.getUnitId(), downloadTask.getUrl()));
	}
	
	
	@Override
	public void onDelete(DownloadTask downloadTask) {
		super.onDelete(downloadTask);
		SpLog.d(TAG, String.format("Task %d with url %s has been deleted from sql db", downloadTask.getUnitId(), downloadTask.getUrl()));
	}
	
	
	@Override
	public void onStop(DownloadTask downloadTask) {
		super.onStop(downloadTask);
		SpLog.d(TAG, String.format("Task %d with url %s has been added to sql db", downloadTask.getUnitId(), downloadTask.getUrl()));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		SpLog.d(TAG, String.format("Download task started"));
	}
	
	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	public void onSuccess(DownloadTask downloadTask) {
		super.onSuccess(downloadTask);
		SpLog.d(TAG, String.format("Task %d with url %s has been added to sql db", downloadTask.getUnitId(), downloadTask.getUrl()));
	}
	
	@Override
	public void onCancelled() {
		super.onCancelled();
		SpLog.d(TAG, String.format("Task Cancelled"));
	}
	
	@Override
	public void onError(Throwable thr) {
		super.onError(thr);
		// Only the throwable's message is logged, not its stack trace.
		SpLog.d(TAG, String.format("An error has occured\n more info - \n%s", thr.getMessage()));
	}
	
	@Override
	public void onFinish() {
		super.onFinish();
		SpLog.d(TAG, String.format("Task Finished"));
	}
}
