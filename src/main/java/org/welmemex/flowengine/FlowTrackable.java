package org.welmemex.flowengine;

/**
 * Defines the allowed behaviors for trackers implementation.
 *
 */
public abstract class FlowTrackable {

	private boolean mPersistant;

	private boolean mEnabled;
	
	/*** 
	 * Creates an enabled, non-persistant tracker.
	 */
	public FlowTrackable() {
		// this(false) already enables the tracker, so the default is enabled and non-persistent.
		this(false);
		mEnabled = true;
	}
	
	/***
	 * Creates an enabled tracker. A non-persistant tracker is unregistered by the engine
	 * after it has been notified once.
	 */
	public FlowTrackable(boolean persistant) {
		mPersistant = persistant;
		mEnabled = true; 			// defaults to enabled
	}
	
	public void setEnabled(boolean enabled){
		mEnabled = enabled;
	}
	
	public boolean isEnabled(){
		return mEnabled;
	}
	
	/**
	 * Package-private so only the engine decides whether to drop the tracker after notification.
	 */
	boolean isPersistant(){
		return mPersistant;
	}
	
	
	/***
	 * Defines the operation to use when starting a flow
	 * 
	 * @param flowId the ID of the flow to start 
	 * @param initialStageId the ID of the begin stage of this flow.
	 * 
	 */
	public abstract void trackStartFlow(String flowId, String initialStageId, String initializerId);
	

	/***
	 * Defines the operation to use when starting a stage
	 * 
	 * @param stageId the ID of the stage to start 
	 */
	public abstract void trackStartStage(String stageId, String initializerId);
	
	
	
}
