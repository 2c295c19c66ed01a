package com.velbetec.speechtrainer.workers;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A {@link WorkerBase} whose job is producing items: each {@link #produceItem()} that returns an
 * item has it queued. Producers may also queue items themselves with {@link #addItemToQueue(Object)}.
 */
public abstract class ProducerWorkerBase<T> extends WorkerBase implements ProducerWorker<T> {

	private final ConcurrentLinkedQueue<T> mItemsReady = new ConcurrentLinkedQueue<T>();
	private final Object mQueueMonitor = new Object();

	/**
	 * @return The next item, or null when there is none to queue.
	 */
	protected abstract T produceItem();

	@Override
	protected void threadJob() {
		final T item = produceItem();
		if (item != null) {
			addItemToQueue(item);
		}
	}

	protected void addItemToQueue(T item) {
		mItemsReady.add(item);
		synchronized (mQueueMonitor) {
			mQueueMonitor.notifyAll();
		}
	}

	@Override
	public ConcurrentLinkedQueue<T> getItemsReadyQueue() {
		return mItemsReady;
	}

	@Override
	public Object getQueueMonitor() {
		return mQueueMonitor;
	}
}
