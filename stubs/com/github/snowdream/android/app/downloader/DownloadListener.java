// Stand-in for the snowdream Android downloader library (not served): the listener of one
// download task. Every callback does nothing unless overridden.
package com.github.snowdream.android.app.downloader;

public abstract class DownloadListener<P, V> {

	public void onAdd(V task) {
	}

	public void onDelete(V task) {
	}

	public void onStop(V task) {
	}

	public void onStart() {
	}

	@SuppressWarnings("unchecked")
	public void onProgressUpdate(P... values) {
	}

	public void onSuccess(V task) {
	}

	public void onCancelled() {
	}

	public void onError(Throwable thr) {
	}

	public void onFinish() {
	}

	public void onTryAgain(V task) {
	}

	public void onDownloadedButUnzipped(V task) {
	}
}
