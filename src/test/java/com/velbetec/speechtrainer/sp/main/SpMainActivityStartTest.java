/*
 * Drives the launcher activity against an LMS address with nothing listening behind it. It takes a
 * free local port, saves that address as the LMS server preference and starts SpMainActivity. It
 * then checks the splash animation and the first progress text, and polls the main looper until a
 * dialog appears. It checks the dialog's error text, then clicks its first visible button and
 * expects the activity to finish; firstButton finds that button by walking the dialog's view tree.
 */
package com.velbetec.speechtrainer.sp.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.sp.R;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SpMainActivityStartTest {

	/** The launcher shows the splash, signs in as guest and, with no LMS listening, ends in the error popup and closes. */
	@Test
	public void startShowsSplashThenConnectionProblemPopup() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		int closedPort;
		// Binding port 0 lets the system pick a free port, and the try-with-resources closes it at
		// once, so nothing listens there when the app connects.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// commit() writes synchronously, so the address is stored before the activity is built on
		// the next line.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.settings_lms_server_address_key), "http://127.0.0.1:" + closedPort).commit();

		SpMainActivity activity = Robolectric.buildActivity(SpMainActivity.class).setup().get();
		assertTrue(activity.findViewById(R.id.splash_progress).getBackground() instanceof AnimationDrawable);
		// Advances the main looper's clock by 900 ms and runs the tasks due in that time before
		// the first progress text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		String firstText = app.getResources().getStringArray(R.array.splash_progress_texts)[0];
		assertTrue(((TextView) activity.findViewById(R.id.progress_text)).getText().toString().equals(firstText));

		Dialog popup = null;
		// Up to 600 rounds of 50 ms, about 30 seconds of real time. Each round idles the main
		// looper so posted work runs, then looks for the latest dialog.
		for (int i = 0; i < 600 && popup == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			popup = ShadowDialog.getLatestDialog();
		}
		assertNotNull("no popup", popup);
		String texts = AppStart.visibleTexts(popup.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains(app.getString(R.string.error_unable_to_connect)));
		// The popup alone does not close the app; only its button does.
		assertFalse(activity.isFinishing());

		// closing the popup closes the app
		firstButton(popup.getWindow().getDecorView()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Depth-first in child order, returning the first Button that is shown, or null when none is
	 * found.
	 */
	private static Button firstButton(View view) {
		if (view instanceof Button && view.isShown()) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = firstButton(((ViewGroup) view).getChildAt(i));
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
