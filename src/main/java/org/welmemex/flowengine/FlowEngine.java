/*
 * Drives screen-to-screen navigation on Android from flows parsed from raw XML resources, where
 * each flow is an ordered list of stages and each stage names an activity plus the goto stages
 * reachable from it. One process-wide engine holds the parsed definitions, merged properties,
 * rules, trackers and ad settings, so definitions must be registered before any flow or stage
 * lookup can succeed. The current position travels inside the intents: buildIntent stamps FLOW_ID
 * and STAGE_ID extras, and the stage-level methods read them back from the current intent to find
 * the flow and stage. startFlow, skipToStage, back and the click listeners bound by
 * registerFlowActions and registerStageActions build the next intent and run the rules. Depending
 * on the path, they also let an optional NextIntentAction adjust the intent, add configured
 * extras, notify trackers and launch the activity, sometimes only after an interstitial ad closes
 * or fails.
 */
package org.welmemex.flowengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.welmemex.flowengine.ads.AdProviderFactory;
import org.welmemex.flowengine.ads.InterstitialAd;
import org.welmemex.flowengine.enums.ExtraType;
import org.welmemex.flowengine.exceptions.FlowNotFoundException;
import org.welmemex.flowengine.exceptions.StageNotFoundException;
import org.welmemex.flowengine.exceptions.WorkflowException;
import org.welmemex.flowengine.pojos.Extra;
import org.welmemex.flowengine.pojos.Flow;
import org.welmemex.flowengine.pojos.FlowDefinitions;
import org.welmemex.flowengine.pojos.GoToStage;
import org.welmemex.flowengine.pojos.Stage;
import org.welmemex.flowengine.rules.Rule;
import org.welmemex.flowengine.utils.Task;

/**
 * The main class for activity workflow management.
 * 
 * <br>
 * <br>
 * Flow definitions are read from raw XML resources with
 * {@link #registerFlowDefinitions(Context, int)}. Each flow has an id, an initializer view id
 * and a list of stages; each stage names the activity to launch and the stages that can be
 * navigated to from it ("goto stages"). A goto stage may be marked as 'back', may carry a
 * request code, may request an interstitial ad and may carry extras to insert into the intent.
 * <br>
 * <br>
 * Extra values that contain the property indicator (@@) are resolved from the properties
 * section of the XML, e.g.
 * <code>&lt;extra key="EMAIL" value="@@USER_EMAIL" /&gt;</code> in which case
 * <code>&lt;property key="USER_EMAIL" value="..."/&gt;</code>
 * defines this property within the XML config.
 * <br>
 * <br>
 * Rules registered with {@link #registerRule(Rule)} are executed on every transition, and
 * trackers registered with {@link #registerFlowTracker(FlowTrackable)} are notified when
 * flows and stages start.
 */
public class FlowEngine {

	public static final String INITIALIZER_ID = "INITIALIZER_ID";

	/**
	 * Extra keys that every intent from buildIntent carries, naming its flow and stage; hasBack,
	 * back, skipToStage and registerStageActions depend on them being present on the current
	 * intent.
	 */
	public static final String FLOW_ID = "FLOW_ID";

	public static final String STAGE_ID = "STAGE_ID";

	/**
	 * Lazily created by getEngine and kept for the life of the process, so registered definitions,
	 * rules and trackers accumulate across activities.
	 */
	private static FlowEngine engine; 

	public static final String TAG ="WORKFLOW_ENGINE";

	private static final String PROPERTY_PREFIX = "@@";

	private static final String EMPTY_STRING = "";
	
	/**
	 * Boolean extra set to true on intents produced by a back link, so the receiving activity can
	 * tell a backward transition from a forward one.
	 */
	public static final String KEY_PENDING_TRANSITION_SHOULD_EXIT = "org.welmemex.flowengine.KEY_PENDING_TRANSITION_SHOULD_EXIT";
	
	/***
	 * The flow that the engine consumes. 
	 */
	private Set<FlowDefinitions> flows = new HashSet<FlowDefinitions>();

	/***
	 * Saves all the properties that can be used in the flows in key-value format.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	
	/**
	 * Ads are requested only when this is true; adProviderFactory must be set before enabling it,
	 * because the ad paths call the factory without a null check.
	 */
	private boolean showAds;
	
	/***
	 * The rules that the engine will execute after each 'turn' in the workflow.
	 */
	private List<Rule> rules = new ArrayList<Rule>();

	/***
	 * Optional trackers that are notified when flows and stages start.
	 */
	private List<FlowTrackable> flowTrackers = new ArrayList<FlowTrackable>();
	
	private AdProviderFactory adProviderFactory;

	/**
	 * Synchronized so two threads calling first at the same time cannot create two engines.
	 */
	public static synchronized FlowEngine getEngine() {
		if (engine == null) {
			engine = new FlowEngine();
		}
		return engine;
	}

	private FlowEngine() {
	}
	
	public FlowEngine registerFlowDefinitions(final Context ctx,
			final int unitFlowDefinitionsXMLResourceId) {
		try {
			Log.i(TAG, "Reading the flow definitions xml");
			Serializer serializer = new Persister();
			// The stream is closed in the finally block even when parsing throws, and any failure,
			// I/O or XML, is logged and rethrown as an unchecked WorkflowException.
			InputStream in = ctx.getResources().openRawResource(unitFlowDefinitionsXMLResourceId);
			FlowDefinitions flowDefinition;
			try {
				flowDefinition = serializer.read(FlowDefinitions.class, in);
			} finally {
				in.close();
			}
			flows.add(flowDefinition);
			if (flowDefinition.getProperties() != null) {
				// Properties from all registered files share one map, so a key defined in a later
				// file overwrites the same key from an earlier one.
				properties.putAll(flowDefinition.getProperties());
			} 
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			throw new WorkflowException("Problem initializing flows", ex);
		}
		return this;
	}

	private List<Flow> getAllUnitFlows() {
		List<Flow> allUnits = new LinkedList<Flow>();
		for (FlowDefinitions ufd : flows) {
			allUnits.addAll(ufd.getUnitFlows());
		}
		return allUnits;
	}
	
	/**
	 * Returns the first flow whose id matches, or null for an empty or unknown id; flows sit in a
	 * HashSet, so when two files define the same id, which one wins follows set iteration order,
	 * not registration order.
	 */
	private Flow getUnitFlow(final String flowId){
		Flow out = null;
		if (!TextUtils.isEmpty(flowId)) {
			outer: for (FlowDefinitions ufd : flows) {
				for (Flow uf : ufd.getUnitFlows()) {
					if (uf.getId().equals(flowId)) {
						out = uf;
						break outer;
					}
				}
			}
		}
		return out;
	}
	
	
	
	/**
	 * Picks the forward transition for the current stage without user input; the result carries no
	 * stage extras from insertExtras and is not launched here.
	 */
	public Intent skipToNextStage(final Context ctx, final Intent intent) {
		Flow currentFlow = getUnitFlow(intent.getStringExtra(FLOW_ID));
		
		if(currentFlow == null){
			throw new FlowNotFoundException(FlowNotFoundException.Cause.FLOW_NOT_FOUND);
		}
		
		Stage currentStage = currentFlow.getStage(intent.getStringExtra(STAGE_ID));
		
		List<GoToStage> stages = currentStage.getGotoStages();
		
		Intent nextIntent = null;
		
		// this is the case where the stage only points to one stage
		if(stages.size() == 1){
			nextIntent = skipToStage(ctx, intent, stages.get(0).getStageId());
			nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			// a stage having multiple pointers to other stages: take the first one that is not a back link
			boolean found = false; 
			for(GoToStage stage : stages){
				if(stage.isBack()) {
					continue;
				}
				found = true;
				nextIntent = skipToStage(ctx, intent, stage.getStageId());
				break;
			}
			
			// Also reached when the stage has no goto stages at all: a size of 0 falls into the
			// else branch, the loop never runs and found stays false.
			if(!found){
				throw new StageNotFoundException(StageNotFoundException.Cause.STAGE_NOT_FOUND);
			}
		}
		
		return nextIntent;
	}
	
	public Intent skipToStage(final Context ctx, final Intent intent, final String nextStageId) {
		return skipToStage(ctx, intent, nextStageId, null);
	}
	
	/**
	 * The flow comes from the FLOW_ID extra of the given intent, so nextStageId must belong to
	 * that same flow; otherwise StageNotFoundException is thrown.
	 */
	public Intent skipToStage(final Context ctx, final Intent intent, final String nextStageId, final NextIntentAction nextIntentAction) {
		
		String flowId = intent.getStringExtra(FLOW_ID);
		Flow currentFlow = getUnitFlow(flowId);
		
		if(currentFlow == null){
			throw new FlowNotFoundException(FlowNotFoundException.Cause.FLOW_NOT_FOUND);
		}
		
		Stage nextStage = currentFlow.getStage(nextStageId);
		
		if(nextStage == null){
			throw new StageNotFoundException(StageNotFoundException.Cause.STAGE_NOT_FOUND);
		}
		
		Intent nextIntent = buildIntent(ctx, currentFlow, nextStage);
		
		if(nextIntent != null && nextIntentAction != null){
			String flowID = intent.getStringExtra(FLOW_ID);
			// The callback receives the flow's initializer id as its callbackId and runs before
			// the rules, so rules see any changes it made to nextIntent.
			nextIntentAction.onNextIntent(flowID, nextIntent.getStringExtra(STAGE_ID), currentFlow.getInitializerId(), intent, nextIntent);
		}
		
		doRules(intent, nextIntent);
		
		return nextIntent;
	}

	public void startFlowIntent(final Activity activity, Intent nextIntent, final Integer requestCode, boolean showInterstitial) {
		Task alternateRunnable = null;
		InterstitialAd ad = null; 
		// brings an already running instance of the target activity to the front
		final Intent next = nextIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		if(showInterstitial){
			if(showAds){
				ad = adProviderFactory.getInterstitialAd(activity);
				if(ad != null){
					alternateRunnable = new Task() {
						@Override
						public void run() {
							if(requestCode != null){
								activity.startActivityForResult(next, requestCode);
							} else {
								activity.startActivity(next);
							}
						}
					};
				}
			}
		} 

		// The same Task is set for close and for failure, so the activity starts whether the ad is
		// dismissed or fails to load; with no ad it starts immediately.
		if(ad != null && alternateRunnable != null && showInterstitial){
			ad.setOnClose(alternateRunnable);
			ad.setOnFailed(alternateRunnable);
			ad.loadAd();
		} else {
			if(requestCode != null){
				activity.startActivityForResult(next, requestCode);
			} else {
				activity.startActivity(next);
			}
		}
	}

	public void startFlow(final String flowId, final Activity activity) {
		// Passes request code 0, not null, so this overload launches with startActivityForResult
		// and request code 0.
		startFlow(flowId, activity, null, 0);
	}
	
	public void startFlow(final String flowId, final Activity activity, final NextIntentAction intentAction, final Integer requsetCode) {
		Intent initialIntent = getFlowIntent(flowId, activity, intentAction);
		
		// brings an already running instance of the target activity to the front
		initialIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		// Tracker calls receive a null initializer id here, because the flow is started by code
		// rather than by a known view.
		trackStartFlow(flowId, initialIntent.getStringExtra(STAGE_ID), null);

		if(requsetCode != null){
			activity.startActivityForResult(initialIntent, requsetCode); 
		} else {
			activity.startActivity(initialIntent);
		}
	}

	/**
	 * The entry stage is always the first stage in the flow's list. Rules run before the stage
	 * extras are inserted, so a rule cannot see those extras, while the NextIntentAction callback
	 * runs last and can see them.
	 */
	public Intent getFlowIntent(final String flowId, final Activity activity,
			final NextIntentAction intentAction) {
		Flow flow = getUnitFlow(flowId);
		Intent previousIntent = activity.getIntent();
		Intent initialIntent = buildIntent(activity, flow,
				flow.getStages().get(0));

		// setFlags replaces any flags already present rather than adding to them.
		initialIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		doRules(previousIntent, initialIntent);
		insertExtras(flow.getStages().get(0).getExtras(), initialIntent);

		if (intentAction != null) {
			intentAction.onNextIntent(flowId,
					initialIntent.getStringExtra(STAGE_ID), flow
							.getInitializerId(), previousIntent, initialIntent);
		}
		return initialIntent;
	}


	public Intent getFlowIntent(final String flowId, final Activity activity) {
		return getFlowIntent(flowId, activity, null);
	}

	public void registerFlowActions(final Activity activity) {
		registerFlowActions(activity, null, null);
	}
	
	/**
	 * Binds a click listener to the view named by each flow's initializer id, looked up as an "id"
	 * resource in the app package; flows whose view is not in this activity's layout are skipped.
	 */
	public void registerFlowActions(final Activity activity,
			final NextIntentAction intentAction, final Integer requestCode) {

		List<Flow> flows = getAllUnitFlows();
		
		for(final Flow flow : flows){
			int unitInitializerId = getId(flow.getInitializerId(), activity);
			View action = activity.findViewById(unitInitializerId);
			if(action != null){
				action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						// Goes through getEngine rather than this, which is the same singleton
						// instance.
						FlowEngine.getEngine().startFlow(flow.getId(), activity, intentAction, requestCode);
					}
				});
			}
		}
	}

	public void registerStageActions(final Activity activity, final Intent currentIntent) {
		
		registerStageActions(activity, currentIntent, null);
	}
	
	/**
	 * Binds one click listener per goto stage of the current stage, using each goto stage's
	 * initializer id as the view name; goto stages without an initializer id, or whose view is
	 * missing, get no listener.
	 */
	public void registerStageActions(final Activity activity, final Intent currentIntent, final NextIntentAction intentAction) {
		
		final String currentFlowId = currentIntent.getStringExtra(FLOW_ID);
		final String currentStageId = currentIntent.getStringExtra(STAGE_ID);
		
		Flow currentFlow = getUnitFlow(currentFlowId);
		
		if (currentFlow != null){
			Stage currentStage = currentFlow.getStage(currentStageId);
			
			if (currentStage != null) {

				List<GoToStage> gotoStages = currentStage.getGotoStages();

				if (!gotoStages.isEmpty()) {
					for (final GoToStage gotoStage : gotoStages) {
						if(!TextUtils.isEmpty(gotoStage.getInitializerId())){
							int newStageInitializerId = getId(gotoStage.getInitializerId(), activity);
							View action = activity.findViewById(newStageInitializerId);
							if(action != null){
								action.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// the next intent created here
										Intent previousIntent = activity.getIntent();
										final Intent nextIntent = skipToStage(activity, activity.getIntent(), gotoStage.getStageId()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										doRules(previousIntent, nextIntent);
										
										if(intentAction != null){
											intentAction.onNextIntent(currentFlowId, gotoStage.getStageId(), gotoStage.getInitializerId(), previousIntent,
													nextIntent);
										} 
										// Extras from the XML are inserted after the
										// NextIntentAction callback, so for the same key the
										// configured value replaces anything the callback put.
										insertExtras(gotoStage.getExtras(), nextIntent); 
										
										if(gotoStage.isBack()){
											nextIntent.putExtra(KEY_PENDING_TRANSITION_SHOULD_EXIT, true);
										}
										
										trackStartStage(gotoStage.getStageId(), gotoStage.getInitializerId());
										
										// An ad is requested only when both the goto stage asks
										// for one and ads are enabled globally.
										InterstitialAd ad = (gotoStage.showInterstitialAd() && showAds) ? adProviderFactory.getInterstitialAd(activity) : null;
										if(ad != null){
											// The same Task is used for close and failure, so the
											// next stage opens once the ad is dismissed or could
											// not load.
											Task next = new Task() {
												@Override
												public void run() {
													if(gotoStage.getRequestCode() != null){
														activity.startActivityForResult(nextIntent, gotoStage.getRequestCode());
													} else {
														activity.startActivity(nextIntent);
													}
												}
											};
											ad.setOnClose(next);
											ad.setOnFailed(next);
											ad.loadAd();
										} else {
											if(gotoStage.getRequestCode() != null){
												activity.startActivityForResult(nextIntent, gotoStage.getRequestCode());
											} else {
												activity.startActivity(nextIntent);
											}
										}
									}
								});
							}
						}
					}
				}
			}
		}
	}

	public void registerRule(Rule rule) {
		rules.add(rule);
	}

	public void registerFlowTracker(FlowTrackable flowTracker) {
		flowTrackers.add(flowTracker);
	}

	/**
	 * Rules run in registration order, each with the intent being left and the intent about to be
	 * started.
	 */
	private void doRules(Intent previousIntent, Intent nextIntent) {
		for (Rule rule : rules) {
			rule.doRule(previousIntent, nextIntent);
		}
	}

	/**
	 * Follows the first goto stage marked as back; if the flow is unknown, the stage is unknown,
	 * or no goto stage is a back link, it finishes the activity instead of navigating.
	 */
	public void back(Activity activity, Intent currentIntent, NextIntentAction intentAction) {
		String currentFlowId = currentIntent.getStringExtra(FLOW_ID);
		String currentStageId = currentIntent.getStringExtra(STAGE_ID);
		
		Flow currentFlow = getUnitFlow(currentFlowId);
		if(currentFlow == null){
			// not inside a known flow, just close the activity
			activity.finish();
		} else {
			Stage currentStage = currentFlow.getStage(currentStageId);
			
			if(currentStage != null) {
				
				List<GoToStage> gotoStages = currentStage.getGotoStages();
				
				GoToStage gotoStage = null;
				for(GoToStage gStage : gotoStages){
					if(gStage.isBack()) {
						gotoStage = gStage; 
						
						// the next intent created here
						Intent previousIntent = activity.getIntent();
						Intent nextIntent = skipToStage(activity, activity.getIntent(), gStage.getStageId()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						doRules(previousIntent, nextIntent);
						nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Flags the target as reached by a back transition; unlike
						// registerStageActions, no ad is shown on this path.
						nextIntent.putExtra(KEY_PENDING_TRANSITION_SHOULD_EXIT, true);
						
						if(intentAction != null){
							intentAction.onNextIntent(currentFlowId, gStage.getStageId(), gStage.getInitializerId(), previousIntent,
									nextIntent);
						} 
						
						insertExtras(gStage.getExtras(), nextIntent);
						
						trackStartStage(gStage.getStageId(), gStage.getInitializerId());
						
						if(gStage.getRequestCode() != null){
							activity.startActivityForResult(nextIntent, gStage.getRequestCode());
						} else {
							activity.startActivity(nextIntent);
						}
						break;
					}
				}
				
				if(gotoStage == null){
					activity.finish();
				}
			} else {
				activity.finish();
			}
		}
	}
	
	
	/**
	 * True only when the flow and stage in the intent are both found and at least one of the
	 * stage's goto stages is marked as back; unknown ids give false.
	 */
	public boolean hasBack(Intent currentIntent) {
		
		String currentFlowId = currentIntent.getStringExtra(FLOW_ID);
		String currentStageId = currentIntent.getStringExtra(STAGE_ID);
		
		boolean hasBack = false;
		
		Flow currentFlow = getUnitFlow(currentFlowId);

		if(currentFlow != null){

				Stage currentStage = currentFlow.getStage(currentStageId);
				
				if(currentStage != null) {
					
					List<GoToStage> gotoStages = currentStage.getGotoStages();
					for(GoToStage gStage : gotoStages){
						if(gStage.isBack()) {
							hasBack = true; 
							break;
						}
					}
				}
		}
		
		return hasBack;
	}
	
	private Intent buildIntent(final Context ctx, final Flow flow, final Stage stage) {

		return buildIntent(ctx, flow, stage, null);
		
	}

	/**
	 * The target activity class comes from the stage definition. Map values of type String,
	 * Integer, Double, Long, Boolean and boolean[] are copied, and values of any other type are
	 * silently skipped.
	 */
	private Intent buildIntent(final Context ctx, final Flow flow, final Stage stage, final Map<String, Object> extras) {
		Intent intent = new Intent();
		intent.putExtra(STAGE_ID, stage.getId());
		intent.putExtra(FLOW_ID, flow.getId());

		intent.setClassName(ctx, stage.getActivity().getClassName());
		if (extras != null) {
			Object extra;
			for (String key : extras.keySet()) {
				extra = extras.get(key);
				if (extra instanceof String) {
					intent.putExtra(key, extra.toString());
				} else if (extra instanceof Integer) {
					// Numbers are copied by printing and reparsing, for example Integer 42 becomes
					// "42" and then 42, so the extra keeps its boxed type.
					intent.putExtra(key, Integer.parseInt(extra.toString()));
				} else if (extra instanceof Double) {
					intent.putExtra(key, Double.parseDouble(extra.toString()));
				} else if (extra instanceof Long) {
					intent.putExtra(key, Long.parseLong(extra.toString()));
				} else if (extra instanceof Boolean) {
					intent.putExtra(key, Boolean.parseBoolean(extra.toString()));
				} else if (extra instanceof boolean[]) {
					intent.putExtra(key, (boolean[]) extra);
				}
			}
		}
		return intent;
	}

	/***
	 * Calls the tracker for the first of the flow and the first of the stage.
	 */
	private void trackStartFlow(final String flowId, final String initialStageId, final String initializerId) {
		// Trackers to drop are collected first and removed after the loop, because removing from
		// flowTrackers while iterating it would throw ConcurrentModificationException.
		List<FlowTrackable> toRemove = new ArrayList<FlowTrackable>();
		for(FlowTrackable tracker : flowTrackers){
			if(tracker.isEnabled()){
				tracker.trackStartFlow(flowId, initialStageId, initializerId);
				tracker.trackStartStage(initialStageId, initializerId);
			}
			// A non-persistant tracker is unregistered after the first notification pass, even if
			// it was disabled and so received no call.
			if(!tracker.isPersistant()){
				toRemove.add(tracker);
			}
		}
		
		flowTrackers.removeAll(toRemove);
	}
	
	private void trackStartStage(final String stageId, final String initializerId) {
		List<FlowTrackable> toRemove = new ArrayList<FlowTrackable>();
		for(FlowTrackable tracker : flowTrackers){
			if(tracker.isEnabled()){
				tracker.trackStartStage(stageId, initializerId);
			}
			if(!tracker.isPersistant()){
				toRemove.add(tracker);
			}
		}
		flowTrackers.removeAll(toRemove);
	}

	
	/**
	 * Resolves a view name from the XML to a resource id in the app's own package; an empty name
	 * yields -1.
	 */
	private int getId(String resourceId, Context context) {
		int id = -1;
		if (!TextUtils.isEmpty(resourceId)) {
			id = context.getResources().getIdentifier(resourceId, "id",
					context.getPackageName());
		}
		return id;
	}

	private void insertExtras(List<Extra> extras, Intent nextIntent) {
		if(extras != null) {
			for(Extra extra : extras){
				ExtraType extraType = extra.getType();
			
				String value = null;
				
				// handle properties
				if(extra.getValue().contains(PROPERTY_PREFIX)){
					String propertyName = extra.getValue().replace(PROPERTY_PREFIX, EMPTY_STRING); 
					value = properties.get(propertyName);
				} else {
					value = extra.getValue();
				}
				
				if(extraType != null){
					// A value that fails to parse, for example "abc" for INT, throws
					// NumberFormatException. Any other enum constant adds nothing, and a missing
					// type stores the value as a string.
					switch (extraType) {
					case INT:
						nextIntent.putExtra(extra.getKey(), Integer.parseInt(value));
						break;
					case LONG:
						nextIntent.putExtra(extra.getKey(), Long.parseLong(value));
						break;
					case DOUBLE:
						nextIntent.putExtra(extra.getKey(), Double.parseDouble(value));
						break;
					case STRING:
						nextIntent.putExtra(extra.getKey(), value);
						break;
					case BOOLEAN:
						nextIntent.putExtra(extra.getKey(), Boolean.parseBoolean(value));
						break;
					default:
						break;
					}
				} else {
					nextIntent.putExtra(extra.getKey(), value);
				}
			}
		}
	}
	
	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
	}

	public void setAdProviderFactory(AdProviderFactory factory) {
		this.adProviderFactory = factory;
	}

	/**
	 * Hook called with the transition's ids and both intents just before launch, letting the
	 * caller add extras or change flags on nextIntent.
	 */
	public interface NextIntentAction {
		
		void onNextIntent(String flowId, String stageId, String callbackId, Intent previousIntent, Intent nextIntent);
	}
	
}
