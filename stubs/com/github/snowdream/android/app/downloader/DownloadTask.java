// Stand-in for the snowdream Android downloader library (not served): one download, from a URL
// to a file in the app's cache folder.
package com.github.snowdream.android.app.downloader;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask {

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_FINISHED = 5;

	private static final AtomicInteger msNextId = new AtomicInteger(1);

	private final int mId;
	private final String mPath;
	private String mUrl;
	private long mUnitId = -1;
	private volatile int mStatus = STATUS_PENDING;
	private volatile boolean mDownloadCompleted;

	public DownloadTask(Context context) {
		mId = msNextId.getAndIncrement();
		mPath = new File(new File(context.getCacheDir(), "downloads"), "task_" + mId).getPath();
	}

	public int getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public long getUnitId() {
		return mUnitId;
	}

	public void setUnitId(long unitId) {
		mUnitId = unitId;
	}

	public String getPath() {
		return mPath;
	}

	public int getStatus() {
		return mStatus;
	}

	void setStatus(int status) {
		mStatus = status;
	}

	public boolean isComplete() {
		return mStatus == STATUS_FINISHED;
	}

	public boolean isDownloadCompleted() {
		return mDownloadCompleted;
	}

	public void setDownloadCompleted(boolean downloadCompleted) {
		mDownloadCompleted = downloadCompleted;
	}
}
