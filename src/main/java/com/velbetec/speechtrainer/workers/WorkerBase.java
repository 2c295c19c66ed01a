package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * A base implementation of {@link Worker}.
 * <br>
 * The implementation simply runs {@link #threadJob()} in a loop.
 * <br>
 * Extending classes must:<br>
 * - Implement {@link #getThreadName()};<br>
 * - Implement {@link #onThreadStart()};<br>
 * - Implement {@link #threadJob()};<br>
 * - Implement {@link #onThreadEnd()};<br>
 */
public abstract class WorkerBase implements Worker {
	
    private static final String TAG = "SP_ST WorkerBase";

    private volatile boolean mWorking = false;
    private volatile boolean mShouldRun = false;
    private OnFinishedListener mFinishedListener;
    private final WorkerThread mWorkerThread;

    
    
    /**
     * Create a stopped worker base instance.
     */
    protected WorkerBase() {
        // Overrides of getThreadName run here before subclass fields are initialized, so they must
        // not depend on them.
        SpLog.d(TAG, "Creating " + getThreadName());
    	this.mWorkerThread = new WorkerThread();
    }
    
    
    @Override
    public final boolean isWorking() {
        return mWorking;  
    }
    
    
    /**
     * @return Will return false also between calling {@link #stop()} and
     * actually stopping, i.e. during the {@link #onThreadEnd()} call if
     * called.
     */
    protected boolean shouldRun() {
        return mShouldRun;
    }

    @Override
    public void start() {
        SpLog.d(TAG, "Starting " + getThreadName());
    	// Both flags are set before the thread starts, so the first shouldRun check in run sees
    	// true. A Thread can be started only once, so start works once per instance.
    	mWorking = true;
    	mShouldRun = true;
        mWorkerThread.start();
    }

    @Override
    public void stop() {
        SpLog.d(TAG, "Stopping " + getThreadName());
        // This only ends the loop after the current threadJob call returns. join blocks until run
        // completes; before start it returns at once, and from the worker thread itself it never
        // returns.
        mShouldRun = false;
        try {
			mWorkerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        SpLog.d(TAG, "Stopped " + getThreadName());
    }

    @Override
    public void setOnFinishedListener(OnFinishedListener listener) {
        mFinishedListener = listener;
    }
    
    
    private void fireOnFinished() {
        // Copying to a local means a concurrent setOnFinishedListener(null) cannot cause a call on
        // null after the check.
        OnFinishedListener listener = mFinishedListener;
        if (listener != null) {
        	listener.onWorkerFinished();
        }
        System.gc();
    }
    
    
    /**
     * @return Thread name for logging.
     */
    protected abstract String getThreadName();
    
    
    /**
     * Perform whatever needed immediately after the worker thread has
     * been started.
     */
    protected abstract void onThreadStart();
    
    
    /**
     * Job to be ran again and again inside a loop while {@link #shouldRun()}
     * returns true.
     */
    protected abstract void threadJob();

    
    /**
     * Perform whatever needed immediately before the worker has been stopped.
     */
    protected abstract void onThreadEnd();
    

	/**
     * A thread that calls the handler's functions when a thread is started,
     * in a while loop, and when it is ended, catching and printing the
     * exceptions thrown while ending.
     */
    private class WorkerThread extends Thread {
    	
        @Override
        public void run() {
            super.run();
            // The finally block clears mWorking and notifies the listener even if onThreadStart or
            // threadJob throws; that exception still propagates afterwards.
            try {
            	if (TrainerApplication.getConfig().DEBUG()) {
	               SpLog.d(TAG, "Starting worker thread: " + getThreadName());
	            }
                onThreadStart();
            	while (shouldRun()) {
            		threadJob();
            	}
            } finally {
            	// Exceptions from onThreadEnd are caught so they cannot skip the steps below.
            	try {
            		if (TrainerApplication.getConfig().DEBUG()) {
	                   SpLog.d(TAG, "Worker thread ended: " + getThreadName());
	                }
	                onThreadEnd();
            	} catch (Exception e) {
            		e.printStackTrace();
            	}
                // This is cleared before notifying, so the listener already sees isWorking()
                // false.
                mWorking = false;
                fireOnFinished();
            }
        }
       
    }
    
	
}
