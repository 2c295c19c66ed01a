package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;
import com.velbetec.stubs.lms.LmsServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the app as Android starts it, with the LMS stand-in on a free loopback port and
 * the host's media (what MediaPlayer plays lasts as long as its file), and the screens it starts.
 */
public final class ScreenFlow {

	private static LmsServer sLms;
	private static Activity sSplash;
	private static final List<ActivityController<? extends Activity>> sScreens = new ArrayList<ActivityController<? extends Activity>>();

	private ScreenFlow() {
	}

	/** Starts the launcher, signs in as a guest and returns the first screen after the splash. */
	public static Activity start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		synchronized (ScreenFlow.class) {
			if (sLms == null) {
				sLms = new LmsServer(new File("stubs/lms-data"), Files.createTempDirectory("ui-lms").toFile());
				sLms.start(0);
			}
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.settings_lms_server_address_key), sLms.getBaseUrl()).commit();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
				durationOf(ReflectionHelpers.<String>getField(dataSource, "dataSource")), 0));
		sScreens.clear();
		sSplash = show(Robolectric.buildActivity(SpMainActivity.class));
		long splashShown = System.currentTimeMillis();
		Activity screen = next(30000);
		// A restart relaunches the launcher, which signs in again.
		while (screen instanceof SpMainActivity) {
			sSplash = screen;
			splashShown = System.currentTimeMillis();
			screen = next(30000);
		}
		// Each launch shows its splash for at least 2.5 s before it starts the main flow.
		while (System.currentTimeMillis() < splashShown + 3000) {
			idle(50);
		}
		idle(1000);
		shadowOf(app).clearNextStartedActivities();
		return screen;
	}

	/** The launcher's splash screen, to which the flows it starts hand their results back. */
	public static Activity splash() {
		return sSplash;
	}

	/** Waits for the next activity the app starts and creates it as Android would. */
	public static Activity next(long timeoutMs) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + timeoutMs;
		Intent intent = null;
		while (intent == null && System.currentTimeMillis() < end) {
			idle(50);
			Thread.sleep(20);
			intent = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull("no screen started", intent);
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			// A new task (a restart): Android closes the old task's screens.
			for (ActivityController<? extends Activity> old : sScreens) {
				old.pause().stop().destroy();
			}
			sScreens.clear();
		}
		Activity activity = show(Robolectric.buildActivity(cls, intent));
		idle(100);
		return activity;
	}

	private static Activity show(ActivityController<? extends Activity> screen) {
		sScreens.add(screen);
		return screen.setup().get();
	}

	/** Clicks the view and returns the screen it starts. */
	public static Activity click(Activity activity, int viewId) throws Exception {
		View view = activity.findViewById(viewId);
		assertNotNull("no view " + viewId, view);
		view.performClick();
		return next(30000);
	}

	/** Waits for the shown popup that says text. */
	public static Dialog popup(String text) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle(50);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && AppStart.visibleTexts(dialog.getWindow().getDecorView()).contains(text)) {
				return dialog;
			}
		}
		throw new AssertionError("no popup saying " + text);
	}

	/** Taps the popup's button that says text. */
	public static void tap(Dialog popup, String text) {
		for (View view : popup.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Runs the main looper for ms of its clock. */
	public static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
			Thread.sleep(5);
		}
	}

	/** The duration of a media file, as the host reads it; a short sound for anything else. */
	private static int durationOf(String source) {
		try {
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(source.replaceFirst("^file://", "")));
			return (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate());
		} catch (Exception e) {
			return 300;
		}
	}
}
