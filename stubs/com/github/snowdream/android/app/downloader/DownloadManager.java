// Stand-in for the snowdream Android downloader library (not served): downloads each started task
// over HTTP on its own thread into the task's file, telling its listener of the start, the
// progress in percent, and the success or error. Callbacks run on the download thread.
package com.github.snowdream.android.app.downloader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {

	private final Map<DownloadTask, Thread> mRunning = new ConcurrentHashMap<DownloadTask, Thread>();

	public DownloadManager(Context context) {
	}

	public void start(final DownloadTask task, final DownloadListener<Integer, DownloadTask> listener) {
		listener.onAdd(task);
		Thread thread = new Thread("download " + task.getId()) {
			@Override
			public void run() {
				try {
					download(task, listener);
					if (mRunning.remove(task) != null) {
						listener.onSuccess(task);
					}
				} catch (Exception e) {
					if (mRunning.remove(task) != null) {
						task.setStatus(DownloadTask.STATUS_FAILED);
						listener.onError(e);
					}
				} finally {
					listener.onFinish();
				}
			}
		};
		mRunning.put(task, thread);
		thread.start();
	}

	private void download(DownloadTask task, DownloadListener<Integer, DownloadTask> listener) throws IOException {
		task.setStatus(DownloadTask.STATUS_RUNNING);
		listener.onStart();
		HttpURLConnection connection = (HttpURLConnection) new URL(task.getUrl()).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + task.getUrl());
			}
			long total = connection.getContentLengthLong();
			File file = new File(task.getPath());
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int lastPercent = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					if (!mRunning.containsKey(task)) {
						throw new IOException("Download of " + task.getUrl() + " was reset");
					}
					out.write(buffer, 0, read);
					done += read;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != lastPercent) {
						lastPercent = percent;
						listener.onProgressUpdate(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			task.setDownloadCompleted(true);
			task.setStatus(DownloadTask.STATUS_FINISHED);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Forgets the task and deletes its file.
	 */
	public void deleteforever(DownloadTask task, DownloadListener<Integer, DownloadTask> listener) {
		mRunning.remove(task);
		new File(task.getPath()).delete();
		listener.onDelete(task);
	}

	/**
	 * Drops every running download; their threads end at their next read.
	 */
	public void reset() {
		mRunning.clear();
	}
}
