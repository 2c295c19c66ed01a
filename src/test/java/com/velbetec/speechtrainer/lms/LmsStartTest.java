/*
 * Launches SpMainActivity under Robolectric against a local LmsServer and watches what the start
 * sequence does. A guest's first start should end with the dashboard activity started, a session
 * id stored and a trial licence. When the server refuses the stored credentials, the app should
 * instead show a dialog that offers reset user and exit. Both tests poll in short sleeps and idle
 * the main looper on each round, because the sequence completes only after real network calls and
 * work posted back to the main thread.
 */
package com.velbetec.speechtrainer.lms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.speechtrainer.sp.ui.SpDashboardFlatUiActivity;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The first start as a guest, from the launcher against the LMS stand-in: register the device,
 * authenticate, the licence refused (trial), then the Main flow's dashboard; and a start whose
 * stored credentials the LMS refuses (2).
 */
@RunWith(RobolectricTestRunner.class)
public class LmsStartTest {
	@Rule
	public final LmsStandInRule mLms = new LmsStandInRule();

	@Test
	public void firstStartAsGuestReachesTheDashboard() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setup runs create, start and resume, which begins the start sequence.
		Robolectric.buildActivity(SpMainActivity.class).setup();
		String dashboard = SpDashboardFlatUiActivity.class.getName();
		String started = null;
		// Up to 400 rounds of 50 ms, about 20 s; the loop ends as soon as the dashboard class is
		// read as a started activity.
		for (int i = 0; i < 400 && !dashboard.equals(started); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// Each call takes one intent off the recorded queue, so screens started earlier in the
			// flow are read and passed over in turn.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				started = next.getComponent().getClassName();
			}
		}
		assertEquals(dashboard, started);
		assertFalse(TextUtils.isEmpty(TrainerApplication.getUserData().getCurrentLmsSessionId()));
		assertTrue(TrainerApplication.getUserData().isTrialLicense());
	}

	@Test
	public void storedCredentialsTheLmsRefusesOfferResetOrExit() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Credentials are stored before the activity starts, for a name never registered on this
		// fresh server, with the non-guest flag false.
		TrainerApplication.getUserData().setCredentials("ghost@example.com", "password5", false);
		Robolectric.buildActivity(SpMainActivity.class).setup();
		Dialog popup = null;
		// Up to 200 rounds of 50 ms, about 10 s; the loop stops at the first dialog shown.
		for (int i = 0; i < 200 && popup == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			popup = ShadowDialog.getLatestDialog();
		}
		// visibleTexts gathers the text shown in the dialog's view tree; texts.toString() is used
		// as the failure message, so a failure shows what the dialog said.
		List<String> texts = AppStart.visibleTexts(popup.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(app.getString(R.string.reset_user)) && texts.contains(app.getString(R.string.exit)));
	}
}
