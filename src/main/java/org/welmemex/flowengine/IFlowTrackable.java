package org.welmemex.flowengine;

/**
 * Defines the allowed behaviors for trackers implementation.
 *
 */
public interface IFlowTrackable {
	
	/***
	 * Defines the operation to use when starting a flow
	 * 
	 * @param flowId the ID of the flow to start 
	 * @param stageId the ID of the start stage of the flow.
	 */
	void trackStartFlow(final String flowId, final String stageId);

	/***
	 * Defines the operation to use when starting a stage
	 * 
	 * @param stageId the ID of the stage to start 
	 */
	void trackStartStage(final String stageId);
	
	/**
	 * Lets a tracker be switched off without unregistering it; disabled trackers are skipped on
	 * notification.
	 */
	void setEnabled(boolean enabled);
	
	boolean isEnabled();
	
}
