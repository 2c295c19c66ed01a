package com.velbetec.speechtrainer.workers;

/**
 * A unit of background work running on its own thread.
 */
public interface Worker {

	void start();

	/**
	 * Asks the worker to end and waits until its thread has ended.
	 */
	void stop();

	boolean isWorking();

	void setOnFinishedListener(OnFinishedListener listener);

	interface OnFinishedListener {
		void onWorkerFinished();
	}
}
