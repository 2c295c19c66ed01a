package com.velbetec.speechtrainer.sp.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.stubs.lms.LmsServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Test helper for the unit screens: the units' strings where the app fetches them (the fixed
 * remote_strings_url_prefix on the LMS stand-in's default address, port 18080), a microphone that
 * hears silence in real time or the given speech, and the way from the launcher to a unit's menu.
 */
public class UnitFlow extends ExternalResource {
	private LmsServer mStrings;

	@Override
	protected void before() throws Throwable {
		mStrings = new LmsServer(new File("stubs/lms-data"), Files.createTempDirectory("ui8-lms").toFile());
		// Another test run on this machine may hold the port for a while.
		for (int i = 0; ; i++) {
			try {
				mStrings.start(18080);
				break;
			} catch (BindException e) {
				if (i == 60) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		AppStart.silentMicrophone();
	}

	@Override
	protected void after() {
		ShadowAudioRecord.clearSource();
		RecognizerChannelProvider.releaseChannel();
		mStrings.stop();
	}

	/**
	 * Signs in as a guest, opens the first category's catalog and taps its first unit ("At the
	 * cafe", 101) once the catalog has downloaded it: the unit menu.
	 */
	public static SpUnitMenuUiActivity openUnitMenu() throws Exception {
		Activity dashboard = ScreenFlow.start();
		ListView categories = (ListView) dashboard.findViewById(R.id.category_list);
		categories.getAdapter().getView(0, null, categories).performClick();
		Activity catalog = ScreenFlow.next(10000);
		ListView units = (ListView) catalog.findViewById(R.id.unit_list);
		for (int i = 0; i < 300 && (UnitsProvider.getInstance().retreiveReadyUnit(101) == null
				|| StringsManager.getInstance().getString(101, 1) == null); i++) {
			ScreenFlow.idle(100);
		}
		units.performItemClick(units.getAdapter().getView(1, null, units), 1, 101);
		return (SpUnitMenuUiActivity) ScreenFlow.next(10000);
	}

	/** The screen goes to the background and comes back. */
	public static void backFromBackground(Activity screen) {
		Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
		instrumentation.callActivityOnPause(screen);
		instrumentation.callActivityOnStop(screen);
		instrumentation.callActivityOnRestart(screen);
		instrumentation.callActivityOnStart(screen);
		instrumentation.callActivityOnResume(screen);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Stores a practice of the given dialog of unit 101 with the given score for each answer, as
	 * its review does.
	 */
	public static void practised(int dialog, int score) {
		SpeakingV3Unit unit = (SpeakingV3Unit) UnitsProvider.getInstance().retreiveReadyUnit(101);
		Session session = new Session(unit);
		for (DialogNodeDeviceSide node = unit.InteractiveDialogs.DeviceSideNodes[0]; node != null; node = node.UserOptions[0].NextDeviceSide) {
			session.addUserDialogNodeScores(new UserDialogNodeScores(node, node.UserOptions[0], score, null, false));
		}
		TrainerApplication.getSessionsScoresStorage().addSessionData(session, dialog);
	}

	/** Taps the quiz's answer that says text. */
	public static void answer(Activity quiz, String text) {
		ViewGroup answers = (ViewGroup) quiz.findViewById(R.id.answers_layout);
		for (int i = 0; i < answers.getChildCount(); i++) {
			if (((Button) answers.getChildAt(i)).getText().toString().equals(text)) {
				answers.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no answer " + text);
	}

	/** Taps the screen's button that says text. */
	public static void tap(Activity screen, String text) {
		for (View view : screen.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** Shares the story the Facebook share dialog shows, which names what. */
	public static void shared(String what) throws Exception {
		ScreenFlow.idle(200);
		Dialog story = ShadowDialog.getLatestDialog();
		assertTrue(story instanceof WebDialog && story.isShowing());
		String texts = AppStart.visibleTexts(story.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains(what));
		ScreenFlow.tap(story, "Share");
		assertFalse(story.isShowing());
	}

	/** The samples of a 16 kHz mono WAV file of the test resources. */
	public static short[] readSpeech(String resource) throws Exception {
		try (InputStream in = UnitFlow.class.getClassLoader().getResourceAsStream(resource)) {
			DataInputStream data = new DataInputStream(in);
			data.skipBytes(44);
			byte[] bytes = data.readAllBytes();
			short[] samples = new short[bytes.length / 2];
			for (int i = 0; i < samples.length; i++) {
				samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
			}
			return samples;
		}
	}

	/** Puts one answer on the microphone each time the app records, in turn; silence around and after them. */
	public static void speakWhenRecording(final short[]... answers) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int mAnswer = -1;
			private int mPosition;
			private boolean mRecording;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				size = Math.min(size, 1600);
				boolean recording = TrainerApplication.getAudioInput().isWorkingQueue();
				if (recording && !mRecording) {
					mAnswer++;
					mPosition = 0;
				}
				mRecording = recording;
				short[] speech = recording && mAnswer < answers.length ? answers[mAnswer] : new short[0];
				for (int i = 0; i < size; i++) {
					data[offset + i] = mPosition < speech.length ? speech[mPosition++] : 0;
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Waits until done holds, running the main looper. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			ScreenFlow.idle(100);
		}
		assertTrue("timed out", done.call());
	}
}
