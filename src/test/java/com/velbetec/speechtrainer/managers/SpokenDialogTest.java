/*
 * Runs the unit dialog and script screens end to end. A local LmsServer on port 18080 serves
 * sign-in and unit downloads, a RecognizerServer answers recognition, and samples handed to
 * UnitFlow.speakWhenRecording play into the microphone. Most tests call signInAndDownload, which
 * signs in a guest, binds a DownloaderService and waits until UnitsProvider has the unit ready.
 * They then open a screen built by intent and wait on Session.CurrentLiveSession, whose user
 * branch collects one UserDialogNodeScores per answered step. waitFor advances both the main
 * looper's clock and real time, so network work and posted UI work both progress. tearDown closes
 * the screen, the audio source, the servers and the shared recognizer channel, so none of them
 * carries into the next test.
 */
package com.velbetec.speechtrainer.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.velbetec.speechtrainer.AppStart;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.ui.SpDialogScriptUiActivity;
import com.velbetec.speechtrainer.sp.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp.ui.SpUnitDialogUiActivity;
import com.velbetec.speechtrainer.sp.ui.UnitFlow;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.velbetec.stubs.lms.LmsServer;
import com.velbetec.stubs.recognizer.RecognizerServer;

import java.io.File;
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
 * Spoken dialogs from a signed-in guest's downloaded unit, against the recognizer stand-in: the
 * answer fed to the microphone is recognized and graded and its recording kept; the next step,
 * met with silence, ends in no-input and its retry/cancel dialog. In a double-answer dialog the
 * spoken one of two answers picks the branch; speaking again from the script replaces a score.
 * In demo mode no server is asked; without the recognizer's key from the LMS the dialog says so.
 */
@RunWith(RobolectricTestRunner.class)
public class SpokenDialogTest {
	/**
	 * Fresh server state per test, so each test's guest registers anew.
	 */
	@Rule
	public final TemporaryFolder mLmsState = new TemporaryFolder();
	private LmsServer mLms;
	private RecognizerServer mRecognizer;
	private ActivityController<?> mScreen;

	/** The LMS stand-in on the app's default address, which also serves the units' strings. */
	@Before
	public void setUp() throws Exception {
		mLms = new LmsServer(new File("stubs/lms-data"), mLmsState.getRoot());
		// Port 18080 must be free: unlike LmsStandInRule, no address preference is written, so the
		// app's default address has to reach this server.
		mLms.start(18080);
		// Every media source reports a 1000 ms duration with no preparation delay, so the device
		// side's playback finishes under Robolectric and the dialog can move on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		if (mScreen != null) {
			// The screen is taken down before the channel and the servers it may still be using.
			mScreen.pause().stop().destroy();
		}
		// Clears the queued microphone samples so a later test does not hear this test's speech.
		ShadowAudioRecord.clearSource();
		mLms.stop();
		RecognizerChannelProvider.releaseChannel();
		if (mRecognizer != null) {
			mRecognizer.stop();
		}
	}

	@Test
	public void spokenAnswerIsGradedAndSilenceGetsNoInput() throws Exception {
		startRecognizer();
		// Unit 101, single-answer dialog: the coffee recording picks user sentence 2 with sentence
		// score 3, and the word scores keep the sentence's words in order.
		UserDialogNodeScores first = speakFirstStep(101, false, UnitFlow.readSpeech("speech/coffee.wav"));
		assertEquals(2, first.UserNode.UserSentenceId);
		assertEquals(3, first.SentenceScore);
		assertEquals("A", first.WordsScores[0].Word);
		assertEquals("please.", first.WordsScores[2].Word);
		// The kept recording must exceed a 44-byte WAV header plus 16000 bytes of audio.
		assertTrue(new File(Session.CurrentLiveSession.getSessionStoragePath(), first.getUserRecordingFilename()).length() > 44 + 16000);

		// With no more speech queued, the next step hears silence; cancelling the no-input dialog
		// ends the dialog, which clears CurrentLiveSessionDeviceNode.
		waitForDialog(R.string.error_connection_error_try_again_network_no_input_error).cancel();
		waitFor(() -> Session.CurrentLiveSessionDeviceNode == null);
	}

	/** Unit 104 offers a long answer (sentence 2) and "A coffee, please." (4), each with its reply. */
	@Test
	public void doubleDialogFollowsTheSpokenOfTwoAnswers() throws Exception {
		startRecognizer();
		// The same coffee recording, matched here against the two answers of branch 8.
		final UserDialogNodeScores answer = speakFirstStep(104, true, UnitFlow.readSpeech("speech/coffee.wav"));
		assertEquals(4, answer.UserNode.UserSentenceId);
		// Waits until the session moves past the answered device node to the reply of the chosen
		// branch, whose first sentence is expected to be string 5.
		waitFor(() -> Session.CurrentLiveSessionDeviceNode != answer.DeviceNode);
		assertEquals(5, Session.CurrentLiveSessionDeviceNode.DeviceSentences[0].SentenceStringId);
	}

	/** A skipped answer, spoken again from the script, gets a score, which back then stores. */
	@Test
	public void speakingAgainFromTheScriptReplacesTheScore() throws Exception {
		startRecognizer();
		SpeakingV3Unit unit = signInAndDownload(101);
		DialogNodeDeviceSide root = unit.InteractiveDialogs.DeviceSideNodes[0];
		Session.CurrentLiveSession = new Session(unit);
		// Seeds the session with the root node's first answer, score 0 and marked skipped, as if
		// the dialog had been run without speaking.
		Session.CurrentLiveSession.addUserDialogNodeScores(new UserDialogNodeScores(root, root.UserOptions[0], 0, null, true));
		// The recording is queued before the script screen opens and plays once speak-again starts
		// recording.
		UnitFlow.speakWhenRecording(UnitFlow.readSpeech("speech/coffee.wav"));
		ActivityController<SpDialogScriptUiActivity> script = Robolectric.buildActivity(SpDialogScriptUiActivity.class,
				intent(SpDialogScriptUiActivity.class, 101).putExtra("BRANCH", 1)).setup();
		mScreen = script;
		ListView list = script.get().findViewById(R.id.dialog_script);
		list.getChildAt(1).findViewById(R.id.speak_again).performClick();
		// A score above zero shows the new recognition replaced the seeded 0 in the first branch
		// entry.
		waitFor(() -> Session.CurrentLiveSession.getUserBranch().get(0).SentenceScore > 0);
		UserDialogNodeScores again = Session.CurrentLiveSession.getUserBranch().get(0);
		assertFalse(again.Skipped);
		assertEquals(3, again.WordsScores.length);
		// Leaving the script screen stores the score, which getScoreForDialog then reads for the
		// unit's metadata and dialog 1, within 0.001.
		script.get().onBackPressed();
		assertEquals(again.SentenceScore, TrainerApplication.getSessionsScoresStorage().getScoreForDialog(unit.Metadata, 1), 0.001);
	}

	@Test
	public void demoModeAnswersWithoutAServer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The demo-mode preference is set before the screen opens. No recognizer is started and an
		// empty sample array is spoken, yet the first step still gets sentence 2 and three word
		// scores.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.settings_fake_mode_key), true).commit();
		UserDialogNodeScores first = speakFirstStep(101, false, new short[0]);
		assertEquals(2, first.UserNode.UserSentenceId);
		assertEquals(3, first.WordsScores.length);
	}

	/** The LMS session came without the recognizer's key and signature. */
	@Test
	public void noSipKeyGetsTheNoLicenceForSpeakingMessage() throws Exception {
		// No recognizer is started; the message comes from the missing key alone.
		signInAndDownload(101);
		UserDataManager user = TrainerApplication.getLmsConnector().getUserData();
		// Keeps the session id but sets the recognizer key and signature to null.
		user.setNewLmsSessionData(user.getCurrentLmsSessionId(), null, null);
		mScreen = Robolectric.buildActivity(SpUnitDialogUiActivity.class, intent(SpUnitDialogUiActivity.class, 101)).setup();
		AlertDialog message = (AlertDialog) waitForDialog(R.string.no_license_for_speaking_no_session);
		// Pressing the positive button makes the dialog screen finish.
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((SpUnitDialogUiActivity) mScreen.get()).isFinishing());
	}

	private void startRecognizer() throws Exception {
		mRecognizer = new RecognizerServer();
		mRecognizer.start();
	}

	/** Signs in as a guest and downloads the unit as the catalog does. */
	private static SpeakingV3Unit signInAndDownload(final long unitId) throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		String device = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		lms.registerNewUser(device, device, "", true);
		lms.authenticateForLmsSessionId();
		TrainerApplication app = (TrainerApplication) RuntimeEnvironment.getApplication();
		// The service is built directly and registered with the shadow application as the binder
		// for DownloaderService intents, since Robolectric does not bind services by itself.
		DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloaderService.class),
				new ComponentName(app, DownloaderService.class), service.onBind(null));
		app.startDownloaderService();
		// Idling delivers the service connection before a download is requested.
		shadowOf(Looper.getMainLooper()).idle();
		UnitsProvider.getInstance().downloadUnit(unitId, 1);
		waitFor(() -> UnitsProvider.getInstance().retreiveReadyUnit(unitId) != null);
		return (SpeakingV3Unit) UnitsProvider.getInstance().retreiveReadyUnit(unitId);
	}

	private static Intent intent(Class<?> screen, long unitId) {
		// The category id is 1 for every screen these tests open.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(SpUiActivityBase.KEY_UNIT_ID, unitId)
				.putExtra(SpUiActivityBase.KEY_CATEGORY_ID, 1L);
	}

	/**
	 * Downloads the unit, opens its dialog (a double-answer one as the unit menu's last tile opens
	 * it: branch 8) with speech on the microphone, and waits for the first step's scores.
	 */
	private UserDialogNodeScores speakFirstStep(long unitId, boolean doubleDialog, short[] speech) throws Exception {
		signInAndDownload(unitId);
		UnitFlow.speakWhenRecording(speech);
		Intent intent = intent(SpUnitDialogUiActivity.class, unitId);
		if (doubleDialog) {
			// Branch 8 is only passed together with the double-answer flag.
			intent.putExtra(SpUnitDialogUiActivity.DOUBLE_DIALOG, true).putExtra("BRANCH", 8);
		}
		mScreen = Robolectric.buildActivity(SpUnitDialogUiActivity.class, intent).setup();
		// Returns the first branch entry, the first step's scores, as soon as any entry exists.
		waitFor(() -> Session.CurrentLiveSession != null && Session.CurrentLiveSession.getUserBranch().size() > 0);
		return Session.CurrentLiveSession.getUserBranch().get(0);
	}

	/** The shown dialog that says the text. */
	private static Dialog waitForDialog(int textId) throws Exception {
		final String text = RuntimeEnvironment.getApplication().getString(textId);
		// Matches the latest dialog that is showing and displays the text resolved from the
		// resource id.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppStart.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
		return ShadowDialog.getLatestDialog();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 1200 rounds, each moving the main looper's clock 50 ms and sleeping 50 ms, about a
		// minute at most; the condition is checked once more afterwards so a timeout fails with
		// "timed out".
		for (int i = 0; i < 1200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}
}
