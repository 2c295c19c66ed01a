/*
 * Android service that takes unit download requests, runs at most three at once through the
 * library's DownloadManager and holds the rest in a first-in, first-out queue. Each request gets
 * its own anonymous listener, which sends progress, cancel and failure to the static
 * UnitDownloadStatusListener list and unzips the finished archive into the unit's folder. A
 * finished request then goes to onDownloadFinished, which frees a slot, clears the bookkeeping
 * maps, starts the next queued request and may stop the service. A failed request goes to
 * onDownloadError, which frees the slot and submits the same unit and URL again. The queue,
 * counter and maps are created by initialize(), so onCreate must run before any request arrives.
 */
package com.velbetec.speechtrainer.downloadmanager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.github.snowdream.android.app.downloader.DownloadListener;
import com.github.snowdream.android.app.downloader.DownloadManager;
import com.github.snowdream.android.app.downloader.DownloadTask;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.AssetsDataAccess;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloader.UnitDownloadStatusListener;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that takes care of dispatching download request in a queued fashion
 * meaning in case there are more requests than currently available threads then extra 
 * requests are queued and dequeued upon happening.
 * 
 *
 */
public class DownloaderService extends Service implements IDownloadManager {	

	private static final String TAG = "SP_ST DownLoaderService";	
	private static final String FANCY_TAG = "DownLoaderService";	

	/**
	 * Static so isRunning() can be asked without a bound instance; set in onCreate and cleared in
	 * onDestroy.
	 */
	private static boolean mIsRunning = false;
	/**
	 * Static map of units whose download was actually started, not just queued; isDownloadingUnit
	 * reads it and the finish and error paths remove from it.
	 */
	private static ConcurrentHashMap<Long, DownloadRequest> mUnitsInDownloadProcess = new ConcurrentHashMap<Long, DownloadRequest>();
	/**
	 * A copy-on-write list lets the listener callbacks loop over it while other threads add or
	 * remove listeners.
	 */
	private static List<UnitDownloadStatusListener> mUnitDownloadStatusListeners =  new CopyOnWriteArrayList<UnitDownloadStatusListener>();
	
	private DownloadManager mDownloadManager;
	/**
	 * Requests waiting for a free slot; onDownloadFinished polls it to start the next one.
	 */
	private Queue<DownloadRequest>	mDownloadsQueue;  
	/**
	 * Every request that was started or queued, keyed by unit id; addUnitForDownloadQueue uses it
	 * to drop a second request for the same unit.
	 */
	private ConcurrentHashMap<Long, DownloadRequest> mAllDownloads;
	
	/**
	 * Counts the downloads now running, not a maximum; it is raised in onDownloadRequest and
	 * lowered in the finish and error paths, and compared to MAX_PARALLEL_THREADS.
	 */
	private AtomicInteger mMaxParallelDownloads;
	private final int MAX_PARALLEL_THREADS = 3;
	/**
	 * Read by onDownloadFinished so the service does not stop itself while a client is still
	 * bound.
	 */
	private boolean mIsBound = false;
	/**
	 * Links each per-task listener to its task, so a listener can find its task before onAdd has
	 * run and the error path can recover the task from the listener.
	 */
	private ConcurrentHashMap<DownloadListener<Integer, DownloadTask>, DownloadTask> mListenerTaskMap = new ConcurrentHashMap<DownloadListener<Integer, DownloadTask>, DownloadTask>();
	private final IBinder mBinder;
	
	public DownloaderService(){
		super();
		mBinder = new DownloadServiceBinder();
	}
	
	/**
	 * Static and synchronized; adding the same listener twice has no effect.
	 */
	public static synchronized void addUnitDownloadStatusListener(UnitDownloadStatusListener listner){
		if(!mUnitDownloadStatusListeners.contains(listner)){
			mUnitDownloadStatusListeners.add(listner);
		}
	}
	
	@Override
	public void onCreate() {
		initialize();
		mIsRunning = true;
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		mIsBound = true;
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		mIsBound = false;
		// Returning false tells Android not to call onRebind when clients bind again.
		return false;
	}
	
	@Override
	public void onDestroy() {
		mIsRunning = false;
		File file = new File("/mnt/sdcard/velbetec/");
		if (file.exists()) {
			AssetsDataAccess.deleteFile("/mnt/sdcard/velbetec/");
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent,
		// which may then be null, is not used.
		return Service.START_STICKY;
	}	
	
	@Override
	public synchronized void addUnitForDownload(long unitId, String url) {
		addUnitForDownloadQueue(unitId, url, false);		
	}
	
	public synchronized void addUnitForDownloadQueue(long unitId, String url, boolean premium) {
		// A unit already running or queued is ignored, so two calls with unit 7 result in only one
		// download.
		if(! mAllDownloads.containsKey(unitId)){			
			DownloadTask downloadTask = getDownloadTask(unitId, url);				
			DownloadListener<Integer, DownloadTask> downLoaderService = getDownloadListener();
			DownloadRequest downloadRequest = new DownloadRequest(downloadTask, downLoaderService);
			// The listener is registered before the request is dispatched, so its callbacks can
			// look up their task through mListenerTaskMap.
			mListenerTaskMap.put(downLoaderService, downloadTask);
			onDownloadRequest(downloadRequest,premium);
		}
	}

	/**
	 * Removes a listener from list of registered objects.
	 * @param listner the listener to remove.
	 */
	public synchronized void removeUnitDownloadStatusListener(UnitDownloadStatusListener listner){
		if(mUnitDownloadStatusListeners.contains(listner)){
			mUnitDownloadStatusListeners.remove(listner);
		}
	}
	
	/**
	 * Attempts to cancel unit download according to unit Id.
	 * @param unitId of the requested download 
	 */
	public synchronized void cancelUnitDownload(long unitId){
		// TODO: should call a method that handles cancellation of a previously requested unit.		
	}
	
	public synchronized void reportDownloadDone(int unitId) {
		// TODO: Should implement something for the Callback Approach.
	}

	public synchronized void reportDownloadFailed(int unitId) {
		// TODO: Should implement something for the Callback Approach.
	}
	
	@Override
	public void recreate() {
		// The library is reset first; initialize() then rebuilds only the fields that are still
		// null, so the queue and maps keep their entries, and it deletes the storage folder again.
		mDownloadManager.reset();
		initialize();
	}
	
	public static boolean isRunning(){
		return mIsRunning;
	}
	
	/**
	 *  Indicates whether there is an active download for a particular unit Id. 
	 * @param unitId of the requested download 
	 * @return true if the unit download is in progress, false otherwise. 
	 */
	public static boolean isDownloadingUnit(long unitId){
		return mUnitsInDownloadProcess.containsKey(unitId);
	}
	
	/**
	 * Initializes all the common parameters that should be used by the class.
	 */
	private void initialize(){
		if(mDownloadManager == null){
			mDownloadManager = new DownloadManager(getApplicationContext());
		}	
		if(mMaxParallelDownloads == null){
			mMaxParallelDownloads = new AtomicInteger();
		}
		if(mDownloadsQueue == null){
			mDownloadsQueue = new ConcurrentLinkedQueue<DownloadRequest>();
		}
		if(mAllDownloads == null){
			mAllDownloads = new ConcurrentHashMap<Long, DownloadRequest>();
		}		
		
		// Failing to delete the folder is only logged, so setup goes on.
		try {
			File file = new File("/mnt/sdcard/velbetec/");
			if (file.exists()) {
				AssetsDataAccess.deleteFile(file.getPath());
			}
		} catch (Exception e) {
			SpLog.e(TAG,
					"Trying to remove the storage path in %s failed",
					"/mnt/sdcard/velbetec/");
		}
		
	}
	
	/**
	 * Prepares a DownloadTask that is used by the DownloadManager 
	 * @param unitId is a id of the download unit.
	 * @param url is the full download path. 
	 * @return  initialized DownloadTask.
	 */
	private DownloadTask getDownloadTask(long unitId, String url){
		// The narrowing cast keeps only the low 32 bits of the long unit id.
		int id = (int)unitId;
		DownloadTask downloadTask = new DownloadTask(getApplication());
		downloadTask.setUrl(url);
		downloadTask.setUnitId(id);
		return downloadTask;
	}

	/**
	 * Private method the handles DownloadListener individual per task.
	 * @return a new listener for a single download task.
	 */
	private DownloadListener<Integer, DownloadTask> getDownloadListener(){
		DownloadListener<Integer, DownloadTask> downLoaderService = new DownloadListener<Integer, DownloadTask>() {
			private DownloadTask mDownloadTask;
			// Fills mDownloadTask from the shared map when callbacks arrive before onAdd has
			// stored the task.
			private void getSetDownloadTask(){
				if(mDownloadTask == null){
					mDownloadTask = mListenerTaskMap.get(this);
				}
			}
			
			@Override	
			public synchronized void onAdd(DownloadTask downloadTask) {
				super.onAdd(downloadTask);
				mDownloadTask = downloadTask;
			}
			
			@Override
			public synchronized void onDelete(DownloadTask downloadTask) {
				super.onDelete(downloadTask);				
			}
			
			@Override
			public synchronized void onStop(DownloadTask downloadTask) {
				super.onStop(downloadTask);
			}
			
			@Override
			public synchronized void onTryAgain(DownloadTask downloadTask) {
				DownloaderService.this.onDownloadError(downloadTask.getUnitId(), this);
			}
			
			@Override
			public synchronized void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				getSetDownloadTask();				
				if(mDownloadTask != null){					
					for (UnitDownloadStatusListener listener : mUnitDownloadStatusListeners) {
						if(listener != null){
							// The first progress value is forwarded as the unit's progress tick.
							listener.onUnitDownloadProgressTick(mDownloadTask.getUnitId(), values[0]);	
						}
					}
				}				
			}	
			
			@Override
			public synchronized void onCancelled() {
				super.onCancelled();
				getSetDownloadTask();				
				for (UnitDownloadStatusListener listener : mUnitDownloadStatusListeners) {
					if(listener != null){
						listener.onUnitDownloadCanceled(mDownloadTask.getUnitId());	
					}
				}
				
				// The local file is deleted only when it has a non-empty path and the task reports
				// itself complete.
				if(mDownloadTask.getPath() != null && mDownloadTask.isComplete() && mDownloadTask.getPath().length() > 0){
					AssetsDataAccess.deleteFile(mDownloadTask.getPath());
				}
			}

			
			@Override
			public void onDownloadedButUnzipped(DownloadTask downloadTask) {
				try {
					long unitId = downloadTask.getUnitId();
					String targetUnitFolder = getUnitFolderName(unitId);
					AssetsDataAccess.unCompress(downloadTask.getPath(), targetUnitFolder,
							mUnitDownloadStatusListeners, unitId);
					AssetsDataAccess.deleteFile(mDownloadTask.getPath());
					mListenerTaskMap.remove(this);
					onDownloadFinished(unitId);
				} catch (Exception e) {
					SpLog.e(TAG,
							"***************** Failed while unzipping *****************",e);
					if(mDownloadTask.getPath() != null && mDownloadTask.getPath().length() > 1){
						AssetsDataAccess.deleteFile(mDownloadTask.getPath());
					}
					onDownloadError(downloadTask.getUnitId(), this);
				}
			}
			
			@Override
			public synchronized void onError(Throwable thr) {
				super.onError(thr);
				getSetDownloadTask();
				for (UnitDownloadStatusListener listener : mUnitDownloadStatusListeners) {
					if(listener != null){
						listener.onUnitDownloadFailed(mDownloadTask.getUnitId(), (Exception)thr);	
					}
				}
				if(mDownloadTask.getPath() != null && mDownloadTask.isComplete() && mDownloadTask.getPath().length() > 0){
					AssetsDataAccess.deleteFile(mDownloadTask.getPath());
				}
				onDownloadError(mDownloadTask.getUnitId(), this);
			}
			
			@Override			
			public synchronized void onSuccess(DownloadTask downloadTask) {
				super.onSuccess(downloadTask);
				// status 5 marks a completed download
				if(downloadTask == null || downloadTask.getStatus() != 5){
					return;
				}
				long unitId = downloadTask.getUnitId();
				String targetUnitFolder = getUnitFolderName(unitId);
				SpLog.d(TAG,"Uncompressing of unit "+ unitId +" started.");

				try {
					// The status listener list is passed along so unCompress can report to the
					// same listeners.
					AssetsDataAccess.unCompress(downloadTask.getPath(), targetUnitFolder,
							mUnitDownloadStatusListeners, unitId);
					AssetsDataAccess.deleteFile(downloadTask.getPath());
					mListenerTaskMap.remove(this);
					onDownloadFinished(unitId);
				} catch (IOException e) {
					AssetsDataAccess.deleteFile(downloadTask.getPath());
					onDownloadError(downloadTask.getUnitId(), this);
				}
				catch (Exception e) {		
					onDownloadError(downloadTask.getUnitId(), this);
				}
			}			
		};
		
		return downLoaderService;
	}
	
	
	/**
	 * Builds the target folder from the configured storage path, e.g. unit 42 gives the storage
	 * path followed by "units/42/".
	 */
	private String getUnitFolderName(long unitId) {
		return TrainerApplication.getConfig().getStoragePath() + "units/"
				+ unitId + "/";
	}
	
	
	/**
	 * Reads the running count: below three, it increments the count, records the request in both
	 * maps and starts it; at exactly three, it queues the request and records it only in
	 * mAllDownloads, so isDownloadingUnit stays false for queued units. With two running, a new
	 * request starts; with three running, it waits in the queue. Both premium branches queue the
	 * request the same way.
	 */
	private synchronized void onDownloadRequest(DownloadRequest downloadRequest, boolean premium){
		int numberOfRunningDownLoadRequests = mMaxParallelDownloads.get();
		long unitId = downloadRequest.getDownloadTask().getUnitId();
		if(numberOfRunningDownLoadRequests < MAX_PARALLEL_THREADS){
			mMaxParallelDownloads.incrementAndGet();
			SpLog.i(TAG, "New Request %d running threads", numberOfRunningDownLoadRequests);
			mAllDownloads.put(unitId, downloadRequest);
			mUnitsInDownloadProcess.put(unitId, downloadRequest);
			mDownloadManager.start(downloadRequest.getDownloadTask(), downloadRequest.getDownloadListener());			
		}
		else if(numberOfRunningDownLoadRequests == MAX_PARALLEL_THREADS){
			if(premium){
				// TODO: Check what to do with the premium sections.
				mDownloadsQueue.add(downloadRequest);
			}
			else{
				mDownloadsQueue.add(downloadRequest);
			}
			mAllDownloads.put(unitId, downloadRequest);
		}
	}

	/**
	 * Called upon succesful download and insert of all the data of the unit .zip file.
	 * @param unitId 
	 */
	private synchronized void onDownloadFinished(Long unitId) {
		// The count is lowered before the next queued request is dispatched, so onDownloadRequest
		// sees the freed slot.
		SpLog.e(FANCY_TAG,"Request just finished number of running threads is %d", mMaxParallelDownloads.decrementAndGet());
			
		if(mAllDownloads.containsKey(unitId)){
			// TODO : Check is this need to be called from here.
			DownloadRequest downloadRequest = mAllDownloads.get(unitId);
			if(downloadRequest != null && mListenerTaskMap.containsKey(downloadRequest.getDownloadListener())){ 
				mListenerTaskMap.remove(downloadRequest.getDownloadListener());
			}
			mAllDownloads.remove(unitId);
			// deleteforever removes the finished task and its listener from the library's records.
			mDownloadManager.deleteforever(downloadRequest.getDownloadTask(), downloadRequest.getDownloadListener());
		}
		if(mUnitsInDownloadProcess.containsKey(unitId)){
			mUnitsInDownloadProcess.remove(unitId);
		}
		// Queued requests start in arrival order and are passed on as non-premium.
		DownloadRequest nextDownload = mDownloadsQueue.poll();		
		if(nextDownload != null){
			onDownloadRequest(nextDownload,false); // TODO: find out what should be the logic of queued request. FIFO or none ...
		}
		else if(nextDownload == null && mIsBound == false && mMaxParallelDownloads.get() == 0){
			stopSelf();
		}
	}

	private synchronized void onDownloadError(long unitId, DownloadListener<Integer, DownloadTask> downloadListener) {
		DownloadTask downloadTask =null;
		// The slot is freed first; because the unit is also removed from mAllDownloads, the later
		// resubmission is not dropped as a duplicate.
		int numberOfRunningtasks = mMaxParallelDownloads.decrementAndGet();
		SpLog.e(FANCY_TAG,"Request failed number of running threads is %d", numberOfRunningtasks);
		if(mAllDownloads.containsKey(unitId)){
			DownloadRequest downloadRequest = mAllDownloads.get(unitId);
			downloadTask = downloadRequest.getDownloadTask();
			mAllDownloads.remove(unitId);
			
			// A downloaded file from a failed attempt is deleted and its flag cleared, so the
			// retry starts from an empty state.
			if(downloadTask.isDownloadCompleted()){
				try {
					downloadTask.setDownloadCompleted(false);
					AssetsDataAccess.deleteFile(downloadTask.getPath());
				} catch (Exception e) {
					// TODO: should handle the situation in which the file for some reason could not be deleted 
				}
			}
		}
		// When the unit was not in mAllDownloads, the task is taken from the listener map instead.
		if(mListenerTaskMap.containsKey(downloadListener) && downloadTask == null){
			downloadTask = mListenerTaskMap.get(downloadListener);
			mListenerTaskMap.remove(downloadListener);
		}
		if(mUnitsInDownloadProcess.containsKey(unitId)){
			mUnitsInDownloadProcess.remove(unitId);
		}		
		// A negative unit id on the task is replaced with the id passed to this method before
		// resubmission.
		if(downloadTask.getUnitId() < 0){
			downloadTask.setUnitId(unitId);
		}
		// Each failure with a non-empty URL submits the unit again through addUnitForDownload,
		// with a new task and listener.
		if(downloadTask.getUrl() != null && downloadTask.getUrl().length() > 0){
			addUnitForDownload(downloadTask.getUnitId(), downloadTask.getUrl());
		}	
	}

	/**
	 * This should implement a binder for the download manager service.
	 */
	public class DownloadServiceBinder extends Binder{
		/**
		 * Gives bound clients the running service through the IDownloadManager interface.
		 */
		public IDownloadManager getService(){
			return DownloaderService.this;
		}
	}
}
