/*
 * Hosts the app for a manual run. main starts the LMS and recognizer servers that exist on the
 * classpath, using reflection, runs Host through JUnitCore so the app comes up inside the
 * Robolectric runner, then stops the servers and exits with 0 or 1. Host.run sets up silent audio,
 * one-second media and the store's billing service, and starts SpMainActivity. It then loops: it
 * advances the main looper, launches each activity the app starts, and prints each new screen and
 * dialog until a stop condition holds. visibleTexts is public and ShopPurchaseTest reuses it.
 */
package com.velbetec.speechtrainer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command's host (not a test): starts the LMS and recognizer stand-ins on loopback,
 * then runs the app under Robolectric from its launcher SpMainActivity with the manifest's
 * Application, runs the main looper and the background tasks, launches each activity the app
 * starts and prints each screen (activity class and visible texts) and dialog it reaches.
 * It stops when nothing new shows for IDLE_MS, or after RUN_MS.
 */
public class AppStart {

	/**
	 * Wall-clock milliseconds with no new screen or dialog after which the loop ends.
	 */
	private static final long IDLE_MS = 10000;
	/**
	 * Upper bound on the whole loop in wall-clock milliseconds, even if screens keep changing.
	 */
	private static final long RUN_MS = 90000;

	public static void main(String[] args) throws Exception {
		List<Object> servers = new ArrayList<Object>();
		// find returns null when the class is not on the classpath, and that server is then
		// skipped.
		Class<?> lms = find("com.velbetec.stubs.lms.LmsServer");
		if (lms != null) {
			// The data directory plus a new temporary state directory, so each run starts from
			// empty server state.
			Object server = lms.getConstructor(File.class, File.class).newInstance(new File("stubs/lms-data"), Files.createTempDirectory("lms-state").toFile());
			lms.getMethod("start", int.class).invoke(server, 18080);
			System.out.println("LMS stand-in at " + lms.getMethod("getBaseUrl").invoke(server));
			servers.add(server);
		}
		Class<?> recognizer = find("com.velbetec.stubs.recognizer.RecognizerServer");
		if (recognizer != null) {
			Object server = recognizer.getConstructor().newInstance();
			recognizer.getMethod("start").invoke(server);
			System.out.println("Recognizer stand-in on 127.0.0.1:8060");
			servers.add(server);
		}
		// The app needs the Robolectric environment, which exists only inside its runner, so Host
		// runs as a test class.
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure failure : result.getFailures()) {
			// Failures are printed rather than rethrown; the exit code carries the outcome.
			failure.getException().printStackTrace();
		}
		for (Object server : servers) {
			// Servers are stopped by reflection, since this class only knows them by name.
			server.getClass().getMethod("stop").invoke(server);
		}
		// Exits with 0 when Host passed and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static Class<?> find(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			System.out.println("No " + name + ": not started");
			return null;
		}
	}

	/** The texts of the shown TextViews (buttons included) under view. */
	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Buttons are TextViews, so their labels are collected; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Depth-first in child order, so texts come out in layout order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The host's microphone: silence, in real time. */
	public static void silentMicrophone() {
		// Sets the source every shadowed AudioRecord reads from.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Each read fills at most 1600 samples, whatever size is asked for.
				size = Math.min(size, 1600);
				java.util.Arrays.fill(data, offset, offset + size, (short) 0);
				try {
					// The sleep is size/16 milliseconds, so 1600 samples take 100 ms and reads
					// keep pace with real time.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the recording thread can still see it.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/**
	 * A nested test class, so main can hand it to JUnitCore and get the Robolectric environment.
	 */
	@RunWith(RobolectricTestRunner.class)
	public static class Host {

		@Test
		public void run() throws Exception {
			Application app = RuntimeEnvironment.getApplication();
			// Media plays for a second; the microphone hears silence, in real time.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			silentMicrophone();
			// The device's store app: the Play billing service the app binds (it answers unpaid).
			Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
					new ComponentName("com.android.vending", InAppBillingService.class.getName()),
					Robolectric.setupService(InAppBillingService.class).onBind(billing));
			// show idles the looper and prints the launcher screen before the loop starts
			// watching.
			Activity current = show(Robolectric.buildActivity(SpMainActivity.class).setup().get());
			Dialog dialog = null;
			long end = System.currentTimeMillis() + RUN_MS;
			long lastChange = System.currentTimeMillis();
			while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastChange < IDLE_MS) {
				// idleFor advances the looper's clock by 100 ms, and the real sleep gives
				// background threads time to run.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				Intent next = shadowOf(app).getNextStartedActivity();
				// Intents without an explicit component are skipped, since there is no class to
				// build.
				if (next != null && next.getComponent() != null) {
					// asSubclass throws if the started component is not an Activity.
					Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
					current = show(Robolectric.buildActivity(cls, next).setup().get());
					lastChange = System.currentTimeMillis();
				}
				Dialog latest = ShadowDialog.getLatestDialog();
				// Identity comparison prints each showing dialog once, even if it stays up across
				// rounds.
				if (latest != null && latest != dialog && latest.isShowing()) {
					dialog = latest;
					// Idling first lets posted work fill in the dialog's texts before they are
					// read.
					shadowOf(Looper.getMainLooper()).idle();
					System.out.println("[dialog] " + visibleTexts(latest.getWindow().getDecorView()));
					lastChange = System.currentTimeMillis();
				}
				// A finishing current activity ends the run at once.
				if (current.isFinishing()) {
					System.out.println("[finished] " + current.getClass().getName());
					break;
				}
			}
		}

		private Activity show(Activity activity) {
			// One second of looper time lets the screen finish its posted start-up work before its
			// texts are printed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			System.out.println("[screen] " + activity.getClass().getName() + " " + visibleTexts(activity.getWindow().getDecorView()));
			return activity;
		}
	}
}
