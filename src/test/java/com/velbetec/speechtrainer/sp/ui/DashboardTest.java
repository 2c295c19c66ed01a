/*
 * Tests the dashboard reached through ScreenFlow.start. tapMenuItem, which other tests reuse,
 * opens the side menu and clicks the entry whose text matches a string resource; started takes the
 * next activity intent Robolectric recorded. The first test checks the guest name and the two
 * categories, and that tapping Sounds starts the SoundsV3 flow for category 2. The second walks
 * the side menu and checks where each item leads.
 */
package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velbetec.speechtrainer.sp.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.welmemex.flowengine.FlowEngine;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	/** Opens the dashboard's side menu and taps the item that says textId. */
	static void tapMenuItem(Activity dashboard, int textId) {
		// The menu is opened first, as a user would; rows are then built fresh from the adapter,
		// not taken from the list on screen.
		dashboard.findViewById(R.id.left_side_menu_button).performClick();
		ListView menu = (ListView) dashboard.findViewById(R.id.side_menu_list);
		// Compares each row's text with the resource string and clicks the first match, passing
		// its position as both position and id. With no match it throws an AssertionError naming
		// the text.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			View item = menu.getAdapter().getView(i, null, menu);
			if (((TextView) item.findViewById(R.id.side_menu_item_text)).getText().toString().equals(dashboard.getString(textId))) {
				menu.performItemClick(item, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + dashboard.getString(textId));
	}

	/**
	 * Each call consumes one recorded start intent in order, so each call must follow the one tap
	 * that caused it.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The Main flow opens the dashboard with the LMS's categories, SpeakV3 first; Sounds opens its own flow. */
	@Test
	public void dashboardListsCategories() throws Exception {
		Activity dashboard = ScreenFlow.start();
		assertTrue(dashboard.getClass().getName(), dashboard instanceof SpDashboardFlatUiActivity);
		assertEquals(dashboard.getString(R.string.guest_user), ((TextView) dashboard.findViewById(R.id.dashboard_user_name)).getText().toString());
		ListView list = (ListView) dashboard.findViewById(R.id.category_list);
		// Two rows: Everyday talk, then Sounds.
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Everyday talk", ((TextView) first.findViewById(R.id.dashboard_category_name)).getText().toString());
		View sounds = list.getAdapter().getView(1, null, list);
		assertEquals("Sounds", ((TextView) sounds.findViewById(R.id.dashboard_category_name)).getText().toString());
		sounds.performClick();
		Intent flow = started();
		// Sounds opens through FlowEngine with its own flow id, not as a catalog screen.
		assertEquals("SoundsV3", flow.getStringExtra(FlowEngine.FLOW_ID));
		assertEquals(2, flow.getLongExtra(SpUiActivityBase.KEY_CATEGORY_ID, -1));
	}

	/** The side menu's web pages, rate us, send to a friend, and talk to us with the log attached. */
	@Test
	public void sideMenuItemsLeadWhereTheySay() throws Exception {
		Activity dashboard = ScreenFlow.start();
		tapMenuItem(dashboard, R.string.join_us);
		SpWebViewUiActivity joinUs = (SpWebViewUiActivity) ScreenFlow.next(10000);
		// The web view's last loaded URL shows which page the menu item opened.
		assertEquals(dashboard.getString(R.string.forum_url), shadowOf(joinUs.mWebView).getLastLoadedUrl());
		tapMenuItem(dashboard, R.string.about_title);
		SpWebViewUiActivity guide = (SpWebViewUiActivity) ScreenFlow.next(10000);
		assertEquals("file:///android_res/raw/about.htm", shadowOf(guide.mWebView).getLastLoadedUrl());

		tapMenuItem(dashboard, R.string.icon_rate_app);
		Intent rate = started();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate us is a VIEW intent whose data ends with the app's package name.
		assertTrue(rate.getDataString(), rate.getDataString().endsWith(dashboard.getPackageName()));

		tapMenuItem(dashboard, R.string.send_to_friend);
		Intent share = started();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Try Speech Trainer", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I practice my English with Speech Trainer: " + dashboard.getString(R.string.site_url),
				share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// The shared stream must point at a file with content; an empty or missing file has length
		// 0.
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		tapMenuItem(dashboard, R.string.talk_to_us);
		Intent mail = started();
		// The mail goes to the feedback_emails addresses in their resource order.
		assertArrayEquals(dashboard.getResources().getStringArray(R.array.feedback_emails), mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String subject = mail.getStringExtra(Intent.EXTRA_SUBJECT);
		assertTrue(subject, subject.startsWith("A problem with Speech Trainer "));
		// The attached file must be non-empty, as the log attachment is.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}
}
