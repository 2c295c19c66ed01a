package com.velbetec.speechtrainer.workers;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A worker that queues the items it produces. Consumers poll the queue and wait on the monitor,
 * which is notified whenever an item is added.
 */
public interface ProducerWorker<T> extends Worker {

	ConcurrentLinkedQueue<T> getItemsReadyQueue();

	Object getQueueMonitor();
}
