/*
 * Loads both raw flow XML files with Simple XML into Flow objects and indexes them by flow id. For
 * each stage it checks that the named class is an Activity declared in the manifest, and that each
 * goto points to a stage of the same flow. It then requires the app's main flows and the stages
 * that the SpeakV3 and SoundsV3 unit flows must contain. A flow id that appears in both files
 * keeps the entry read last.
 */
package org.welmemex.flowengine;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.velbetec.speechtrainer.sp.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;
import org.welmemex.flowengine.pojos.Flow;
import org.welmemex.flowengine.pojos.FlowDefinitions;
import org.welmemex.flowengine.pojos.GoToStage;
import org.welmemex.flowengine.pojos.Stage;

@RunWith(RobolectricTestRunner.class)
public class FlowDefinitionsTest {

	/** Both flow files parse; every stage names a declared Activity and every goto a stage of its flow. */
	@Test
	public void flowFilesParseAndEveryStageIsReachable() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Map<String, Flow> flows = new HashMap<String, Flow>();
		for (int file : new int[] { R.raw.ettr_unit_flow_definitions, R.raw.ettr_login_flow_definition }) {
			FlowDefinitions defs = new Persister().read(FlowDefinitions.class, app.getResources().openRawResource(file));
			for (Flow flow : defs.getUnitFlows()) {
				flows.put(flow.getId(), flow);
				for (Stage stage : flow.getStages()) {
					String cls = stage.getActivity().getClassName();
					assertTrue(cls, Activity.class.isAssignableFrom(Class.forName(cls)));
					// getActivityInfo throws NameNotFoundException for a class the manifest does
					// not declare, which fails the test; MATCH_ALL also includes disabled
					// activities.
					assertNotNull(cls, app.getPackageManager().getActivityInfo(new ComponentName(app, cls), PackageManager.MATCH_ALL));
					for (GoToStage go : stage.getGotoStages()) {
						// Goto targets are looked up only in the stage's own flow, so a jump into
						// another flow would fail here.
						assertNotNull(flow.getStage(go.getStageId()));
					}
				}
			}
		}
		// The flows that the app opens by id must exist in one of the two files.
		for (String id : new String[] { "Main", "Login", "shop", "Settings", "SpeakV3", "SoundsV3" }) {
			assertNotNull(id, flows.get(id));
		}
		for (String id : new String[] { "unitPreview", "unitDialog", "doubleAnswerIntro", "quizIntro", "dialogReview", "unitMenu",
				"playNative", "flashcard", "quizReview", "categoryBuy", "catalog" }) {
			assertNotNull(flows.get("SpeakV3").getStage(id));
		}
		for (String id : new String[] { "unitPreview", "quizIntro", "quizReview", "categoryBuy", "catalog" }) {
			assertNotNull(flows.get("SoundsV3").getStage(id));
		}
	}
}
