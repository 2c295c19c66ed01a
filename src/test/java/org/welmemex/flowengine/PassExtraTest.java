/*
 * Checks how FlowEngine builds intents, using a bare Activity as the context. getFlowIntent for
 * SpeakV3 opens the catalogue with the flow type as an extra. skipToNextStage then builds the unit
 * menu intent from the catalogue intent and carries the extras that the PassExtra rules name.
 */
package org.welmemex.flowengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.velbetec.speechtrainer.sp.ui.SpCategoryCatalogUiActivity;
import com.velbetec.speechtrainer.sp.ui.SpUnitMenuUiActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PassExtraTest {

	/** A flow's first intent carries its stage extras; the app's PassExtra rules carry extras on, converted to their types. */
	@Test
	public void extrasTravelToTheNextStage() {
		// A plain Activity is enough as the context for building intents; no app screen is
		// started.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Intent catalog = FlowEngine.getEngine().getFlowIntent("SpeakV3", activity);
		assertEquals(SpCategoryCatalogUiActivity.class.getName(), catalog.getComponent().getClassName());
		assertEquals("SpeakV3", catalog.getStringExtra("type"));

		catalog.putExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", 7L);
		// The unit id is put as the String "12" and comes out as the long 12, converted by the
		// PassExtra rule.
		catalog.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", "12");
		Intent menu = FlowEngine.getEngine().skipToNextStage(activity, catalog);

		assertEquals(SpUnitMenuUiActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(7L, menu.getLongExtra("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", -1));
		assertEquals(12L, menu.getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1));
		assertEquals("SpeakV3", menu.getStringExtra("type"));
		// An extra the source intent never had is not added to the next stage.
		assertFalse(menu.hasExtra("DOUBLE_DIALOG"));
	}
}
