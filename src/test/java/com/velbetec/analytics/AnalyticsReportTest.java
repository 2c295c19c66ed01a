/*
 * Robolectric tests that take the login selection screen through its guest choice and read what
 * the app's analytics tracker sent: a screen view then an event while statistics are on, nothing
 * once the anonymous statistics setting is off. Each test counts only hits added after a snapshot
 * of the tracker's list.
 */
package com.velbetec.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.velbetec.analytics.enums.Action;
import com.velbetec.analytics.enums.Category;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.ui.credentials.SpLoginSelectionUiActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsReportTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Tracker mTracker = GoogleAnalytics.getInstance(mApp).getTracker(mApp.getString(R.string.analytics_tracking_id));

	private void openLoginSelectionAndChooseGuest() {
		// setup() runs the activity's creation lifecycle, which the first test expects to send the
		// screen view; the guest click then sends the event.
		Robolectric.buildActivity(SpLoginSelectionUiActivity.class).setup().get().onGuestClick(null);
	}

	@Test
	public void screenViewAndEventReachTheTracker() {
		int before = mTracker.getSentHits().size();
		openLoginSelectionAndChooseGuest();

		List<Map<String, String>> hits = mTracker.getSentHits();
		hits = hits.subList(before, hits.size());
		assertEquals(2, hits.size());
		// &t is the hit type, &cd the screen name, &ec and &ea the event category and action.
		assertEquals("appview", hits.get(0).get("&t"));
		assertEquals("Login Selection", hits.get(0).get("&cd"));
		assertEquals("event", hits.get(1).get("&t"));
		assertEquals(Category.UserProfileCategory.toString(), hits.get(1).get("&ec"));
		assertEquals(Action.ClickGuest.toString(), hits.get(1).get("&ea"));
	}

	@Test
	public void nothingIsSentWithAnonymousStatisticsOff() {
		// commit() writes synchronously, so the config reads false right after.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean(mApp.getString(com.velbetec.speechtrainer.sp.R.string.settings_anonymous_statistics_key), false).commit();
		assertFalse(TrainerApplication.getConfig().shouldSendUsageStatistics());
		// as the next start of the app reads the setting
		SpAnalyticsReport.initialize(mApp, null, TrainerApplication.getConfig().shouldSendUsageStatistics());

		int before = mTracker.getSentHits().size();
		openLoginSelectionAndChooseGuest();
		// Unchanged count: neither the screen view nor the event was recorded.
		assertEquals(before, mTracker.getSentHits().size());
	}
}
