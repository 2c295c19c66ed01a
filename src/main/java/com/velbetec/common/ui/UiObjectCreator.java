package com.velbetec.common.ui;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Builds a UI object on the activity's UI thread and hands it to the calling thread.
 */
public abstract class UiObjectCreator<T> {

	private T mObject;

	protected abstract T buildObjectNow(Activity activity);

	/**
	 * On the UI thread the object is built at once; from another thread the call waits until the
	 * UI thread has built it.
	 */
	public T createObject(final Activity activity) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return buildObjectNow(activity);
		}
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mObject = buildObjectNow(activity);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return mObject;
	}
}
