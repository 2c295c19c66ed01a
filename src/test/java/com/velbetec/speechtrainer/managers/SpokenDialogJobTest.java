package com.velbetec.speechtrainer.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.stubs.lms.LmsServer;
import com.velbetec.stubs.recognizer.RecognizerServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A spoken dialog from a signed-in guest's downloaded unit, against the recognizer stand-in: the
 * answer fed to the microphone is recognized and graded and its recording kept; the next step,
 * met with silence, ends in no-input and its retry/cancel dialog. In demo mode no server is asked.
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenDialogJobTest {
	@Rule
	public final TemporaryFolder mLmsState = new TemporaryFolder();
	private LmsServer mLms;
	private RecognizerServer mRecognizer;
	private ActivityController<SpUnitDialogUiActivity> mDialog;

	/** The LMS stand-in on the app's default address, which also serves the units' strings. */
	@Before
	public void setUp() throws Exception {
		mLms = new LmsServer(new File("stubs/lms-data"), mLmsState.getRoot());
		mLms.start(18080);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (mDialog != null) {
			mDialog.pause().stop().destroy();
		}
		ShadowAudioRecord.clearSource();
		mLms.stop();
		RecognizerChannelProvider.releaseChannel();
		if (mRecognizer != null) {
			mRecognizer.stop();
		}
	}

	@Test
	public void spokenAnswerIsGradedAndSilenceGetsNoInput() throws Exception {
		mRecognizer = new RecognizerServer();
		mRecognizer.start();
		UserDialogNodeScores first = speakFirstStep(readSpeech("speech/coffee.wav"));
		assertEquals(2, first.UserNode.UserSentenceId);
		assertTrue(first.SentenceScore >= 1 && first.SentenceScore <= 3);
		assertEquals("A", first.WordsScores[0].Word);
		assertEquals("please.", first.WordsScores[2].Word);
		assertTrue(new File(Session.CurrentLiveSession.getSessionStoragePath(), first.getUserRecordingFilename()).length() > 44 + 16000);

		Application app = RuntimeEnvironment.getApplication();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog noInput = ShadowDialog.getLatestDialog();
		String texts = AppStart.visibleTexts(noInput.getWindow().getDecorView()).toString();
		assertTrue(texts, texts.contains(app.getString(R.string.error_connection_error_try_again_network_no_input_error)));
		noInput.cancel();
		waitFor(() -> Session.CurrentLiveSessionDeviceNode == null);
	}

	@Test
	public void demoModeAnswersWithoutAServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_fake_mode_key), true).commit();
		UserDialogNodeScores first = speakFirstStep(new short[0]);
		assertEquals(2, first.UserNode.UserSentenceId);
		assertTrue(first.SentenceScore >= 2);
	}

	/**
	 * Signs in as a guest, downloads unit 101, opens its dialog with speech on the microphone once
	 * the app records, and waits for the first step's scores.
	 */
	private UserDialogNodeScores speakFirstStep(final short[] speech) throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		String device = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		lms.registerNewUser(device, device, "", true);
		lms.authenticateForLmsSessionId();
		TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.startDownloaderService();
		shadowOf(Looper.getMainLooper()).idle();
		UnitsProvider.getInstance().downloadUnit(101, 1);
		waitFor(() -> UnitsProvider.getInstance().retreiveReadyUnit(101) != null);

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int mPosition;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				size = Math.min(size, 1600);
				for (int i = 0; i < size; i++) {
					boolean speaking = TrainerApplication.getAudioInput().isWorkingQueue() && mPosition < speech.length;
					data[offset + i] = speaking ? speech[mPosition++] : 0;
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		Intent intent = new Intent(app, SpUnitDialogUiActivity.class).putExtra(SpUiActivityBase.KEY_UNIT_ID, 101L)
				.putExtra(SpUiActivityBase.KEY_CATEGORY_ID, 1L);
		mDialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class, intent).setup();
		waitFor(() -> Session.CurrentLiveSession != null && Session.CurrentLiveSession.getUserBranch().size() > 0);
		return Session.CurrentLiveSession.getUserBranch().get(0);
	}

	private static short[] readSpeech(String resource) throws Exception {
		try (InputStream in = SpokenDialogJobTest.class.getClassLoader().getResourceAsStream(resource)) {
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

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
