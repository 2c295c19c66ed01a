/*
 * Runs a spoken dialog step by step on a background thread, following
 * Session.CurrentLiveSessionDeviceNode until it becomes null or the flow is canceled. For each
 * step the worker asks the UI (through mUi.runForMe) to build a step manager and blocks until that
 * is done. It then runs the step itself, stores the score in the live session and moves to the
 * node linked from the chosen option. cancelFlow can come from another thread: it clears
 * mFlowAlive, ends the current step manager and stops the audio input queue.
 */
package com.velbetec.speechtrainer.managers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

public class SpeakingDialogFlowManager {
	private static final String TAG = "SP_ST SpeakingDialogFlowManager"; 
	protected final Unit mUnit;
	protected final DialogFlowUi mUi;	
	protected AudioInputWorker mAudioInputWorker;
	
	protected int mStepIndex = 1;
	protected final int mTotalStepsCount;
	private volatile boolean mFlowAlive = true;
	private DialogStepManager mStepManager;
	
	/**
	 * The step total is counted by following the first user option of each node until a node has
	 * none. For example, a start node whose option leads to node B, where B has no options, gives
	 * a total of 2. A null starting node gives 1.
	 */
	public SpeakingDialogFlowManager(DialogFlowUi ui, long unitId) {
		this.mUi = ui;
		this.mUnit = UnitsProvider.getInstance().retreiveReadyUnit(unitId);
		
		int currentStepIndex = 1;
		DialogNodeDeviceSide sideToExplore = Session.CurrentLiveSessionDeviceNode;
		while(sideToExplore != null){
			if (sideToExplore.UserOptions == null || sideToExplore.UserOptions.length == 0){
				sideToExplore = null;
			}
			else{
				sideToExplore = sideToExplore.UserOptions[0].NextDeviceSide;
				currentStepIndex++;
			}
		}
		mTotalStepsCount = currentStepIndex;
	}
	
	public void startFlow() {
		mFlowAlive  = true;
		mAudioInputWorker = TrainerApplication.getAudioInput();
		Thread myThread = new Thread(){
			
			@Override
			public void run() {
				while (Session.CurrentLiveSessionDeviceNode != null && mFlowAlive){
					Object waiter = new Object();
					// The worker holds the waiter's monitor from before posting the runnable until
					// wait() releases it. The runnable's synchronized block therefore cannot call
					// notifyAll early, so the notification is not lost.
					synchronized (waiter) {
						mUi.runForMe(new Runnable() {
							@Override
							public void run() {
								mStepManager = createStepManager(mTotalStepsCount, mStepIndex);
								synchronized (waiter) {
									waiter.notifyAll();
								}
							}
						});
						
						try {
							waiter.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// doStep runs on this worker thread, not on the UI thread, and blocks until
					// the step finishes.
					UserDialogNodeScores stepScore = mStepManager.doStep();
					if (mStepManager.isSkipped()){
						SpLog.i(TAG, "User pressed Skip!");
					}
					if (stepScore == null || mStepManager.isCanceled())
					{
						// A null score on a node with no user options is the normal last step and
						// passes false to doneFlow. Any other null score, or a canceled step,
						// passes true. Both paths clear the node, which ends the loop.
						if (stepScore == null && Session.CurrentLiveSessionDeviceNode != null && (Session.CurrentLiveSessionDeviceNode.UserOptions == null || Session.CurrentLiveSessionDeviceNode.UserOptions.length == 0)){
							mStepIndex++;
							Session.CurrentLiveSessionDeviceNode = null;
							mUi.doneFlow(false);
						}
						else{
							Session.CurrentLiveSessionDeviceNode = null;
							mUi.doneFlow(true);
						}
					}
					else{
					
						
						Session.CurrentLiveSession.addUserDialogNodeScores(stepScore);
						
						mStepIndex++;

						Session.CurrentLiveSessionDeviceNode = getNextDialogDeviceNode(stepScore);

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// The flow can be canceled during the one-second pause, so mFlowAlive is
						// checked again here. doneFlow gets true when canceled and false when the
						// nodes simply ran out.
						if (Session.CurrentLiveSessionDeviceNode == null || !mFlowAlive){
							SpLog.i(TAG, "No more steps left in session.");
							mUi.doneFlow(mFlowAlive ? false : true);
						}
						else{
							SpLog.i(TAG, "Moving to next session step.");
						}
					}
				}
				// Stops the audio queue after every exit from the loop, whether the flow finished
				// or was canceled.
				closeAudioThread();
			}
		};
		myThread.start();
	}
	
	public void cancelFlow(){
		mFlowAlive = false;
		SpLog.d(TAG, "**************   Cancel flow requested ********************");
		if (mStepManager != null){
			mStepManager.endManager();
		}
		closeAudioThread();
	}
	
	private void closeAudioThread(){
		if (mAudioInputWorker != null){
			mAudioInputWorker.stopQueue();
		}
	}
	
	/**
	 * Called on the UI side from the flow loop. It builds the manager for the current session node
	 * and storage path, and subclasses may override it to supply another manager.
	 */
	protected InteractiveDialogStepManager createStepManager(int totalStepsCount, int stepIndex) {
		return new InteractiveDialogStepManager(mUnit,
				mUi,
				mAudioInputWorker, 
				Session.CurrentLiveSessionDeviceNode, 
				Session.CurrentLiveSession.getSessionStoragePath(), 
				mTotalStepsCount, 
				mStepIndex);
	}

	/**
	 * The next node is the one attached to the user option recorded in the step's score.
	 */
	protected DialogNodeDeviceSide getNextDialogDeviceNode(UserDialogNodeScores stepScore) {
		return stepScore.UserNode.NextDeviceSide;
	}
	
}
