package com.velbetec.speechtrainer.downloadmanager;

import com.github.snowdream.android.app.downloader.DownloadListener;
import com.github.snowdream.android.app.downloader.DownloadTask;

/**
 * Simple class that represents a new download request to the DownLoaderService
 * which takes care of queueing and dispatching of the requests based on the 
 * number of available threads.
 * 
 */
public class DownloadRequest {
	private DownloadTask mDownloadTask;
	private DownloadListener<Integer, DownloadTask> mDownloadListener;
	
	
	/**
	 * Pairs one task with the listener that receives its callbacks. The service stores the pair
	 * and looks it up again by the task's unit id.
	 */
	public DownloadRequest(
			DownloadTask donwloadTask,
			DownloadListener<Integer, DownloadTask> downloadListener) {
		super();
		this.mDownloadTask = donwloadTask;
		this.mDownloadListener = downloadListener;
	}

	public DownloadTask getDownloadTask() {
		return mDownloadTask;
	}

	public DownloadListener<Integer, DownloadTask> getDownloadListener() {
		return mDownloadListener;
	}

}
