/*
 * Tests the unit content against the local LMS server that LmsStandInRule runs, moved before each
 * test to port 18080, the address stored as the app's LMS server setting. Each test signs in as a
 * guest first and then downloads units through the DownloaderService and UnitsProvider, with
 * waitFor idling the main looper until asynchronous work is done. The first test checks the
 * catalogue, the parsed units and a refused download. The second stores scores in
 * ScoresStorageManager, reports them, signs out so they are cleared, then signs in again and syncs
 * them back.
 */
package com.velbetec.speechtrainer.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.lms.LmsStandInRule;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The unit content from a guest sign-in against the LMS stand-in and its sample units: the
 * catalogue, a unit downloaded, unzipped and built, its scores stored, reported, reset and synced
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitContentTest {
	/**
	 * The rule runs the local LMS server; useTheDefaultLmsAddress restarts it on a fixed port.
	 */
	@Rule
	public final LmsStandInRule mLms = new LmsStandInRule();

	/**
	 * Remote strings come from the fixed R.string.remote_strings_url_prefix, on the app's default
	 * LMS address: the stand-in moves there.
	 */
	@Before
	public void useTheDefaultLmsAddress() throws Exception {
		// Restarts the server on 18080, trying up to 61 times one second apart, since i reaches 60
		// before the BindException is rethrown.
		mLms.stop();
		// Another run on this machine may hold the port for a while.
		for (int i = 0; ; i++) {
			try {
				mLms.start(18080);
				break;
			} catch (java.net.BindException e) {
				if (i == 60) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the address is in place before the test body runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.settings_lms_server_address_key), "http://127.0.0.1:18080").commit();
	}

	/**
	 * Polls up to 300 times, idling the main looper and sleeping 50 ms each time, about 15 s in
	 * all; the final call lets a result that arrived on the last pass still count.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			// Runs the callbacks posted to the main looper, which do not run on their own under
			// Robolectric.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("timed out", done.call());
	}

	/** As the splash screen does for a first start: register the device as a guest, sign in. */
	private static LmsConnector signInAsGuest() throws Exception {
		LmsConnector lms = TrainerApplication.getLmsConnector();
		String device = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		lms.registerNewUser(device, device, "", true);
		// Registration comes first, then the session id is fetched with the new account.
		lms.authenticateForLmsSessionId();
		return lms;
	}

	/** As the catalog screen does: start the downloader service, then download the unit. */
	private static Unit download(long unitId, long categoryId) throws Exception {
		((TrainerApplication) RuntimeEnvironment.getApplication()).startDownloaderService();
		// Idling the looper lets the service start, and this is checked before the download is
		// requested.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DownloaderService.isRunning());
		final UnitsProvider units = UnitsProvider.getInstance();
		units.downloadUnit(unitId, categoryId);
		waitFor(() -> !units.isUnitDownloading(unitId));
		// Returns the built unit once the download has ended; for a refused unit it is null, as
		// the 103 case below shows.
		return units.retreiveReadyUnit(unitId);
	}

	private static List<Long> unitIds(Category category) {
		List<Long> ids = new ArrayList<Long>();
		for (UnitMetadata md : category.getUnitsMetadata()) {
			ids.add(md.Id);
		}
		return ids;
	}

	@Test
	public void guestSignInFetchesTheCatalogueAndAUnitDownloadsAndBuilds() throws Exception {
		signInAsGuest();
		// Category types are looked up by their keys, including the "Pronounciation" spelling used
		// here.
		List<Category> speak = UnitsProvider.getInstance().getCategories("SpeakV3");
		assertEquals(1, speak.size());
		assertEquals("Everyday talk", speak.get(0).getDisplayName());
		assertEquals(List.of(101L, 102L, 103L, 104L), unitIds(speak.get(0)));
		List<Category> sounds = UnitsProvider.getInstance().getCategories("Pronounciation");
		assertEquals(List.of(201L, 202L), unitIds(sounds.get(0)));

		SpeakingV3Unit unit = (SpeakingV3Unit) download(101, 1);
		assertTrue(new File(UnitMetadata.calcualteUnitStoragePath(101), "Speaking.xml").exists());
		assertEquals(2, unit.Quiz.getQuestions().size());
		assertEquals("coffee", unit.Vocabulary.getWords().get(0).getText());
		assertEquals(2, unit.InteractiveDialogs.DeviceSideNodes[0].UserOptions[0].UserSentenceId);
		assertTrue(new File(unit.Dialog.DialogMedia.Audio.getPath()).exists());
		// The unit's strings arrive after the unit itself, so the test waits until sentence 2 can
		// be found.
		waitFor(() -> StringsManager.getInstance().getString(101, 2) != null);
		assertEquals("A coffee, please.", StringsManager.getInstance().getString(101, 2));

		PronunciationUnit sound = (PronunciationUnit) download(201, 2);
		assertEquals(2, sound.getDialog().Subtitles.length);
		assertEquals(1, sound.getQuiz().getQuestions().size());

		// Unit 103 is not free and the trial has no licence: the LMS refuses it (15), the download fails.
		UnitsProvider.getInstance().downloadUnit(103, 1);
		waitFor(() -> UnitsProvider.getInstance().getUnitAtDownloading(103).getFailureException() != null);
		Exception refusal = UnitsProvider.getInstance().getUnitAtDownloading(103).getFailureException();
		assertEquals(15, ((FailedLmsServiceCallException) refusal).getLmsErrorCode());
		assertNull(UnitsProvider.getInstance().retreiveReadyUnit(103));
	}

	@Test
	public void scoresAreStoredReportedAndSyncedBackAfterSignOut() throws Exception {
		LmsConnector lms = signInAsGuest();
		SpeakingV3Unit unit = (SpeakingV3Unit) download(101, 1);
		UnitMetadata md = unit.Metadata;
		Category category = UnitsProvider.getInstance().getCategory(1);
		ScoresStorageManager scores = TrainerApplication.getSessionsScoresStorage();

		// A finished two-step dialog, its quiz and the category level it reaches.
		DialogNodeDeviceSide first = unit.InteractiveDialogs.DeviceSideNodes[0];
		DialogNodeDeviceSide second = first.UserOptions[0].NextDeviceSide;
		// A session built by hand with scores 3 and 2, stored as dialog 1, gives the same 2.5 mean
		// that the UI test shows.
		Session session = new Session(unit);
		session.addUserDialogNodeScores(new UserDialogNodeScores(first, first.UserOptions[0], 3, null, false));
		session.addUserDialogNodeScores(new UserDialogNodeScores(second, second.UserOptions[0], 2, null, false));
		scores.addSessionData(session, 1);
		scores.addQuizData(md, new QuizGrades(md.Id, 2, 1, System.currentTimeMillis()));
		scores.addAchievement(category, md);
		assertEquals(2.5, scores.getScoreForDialog(md, 1), 0.001);
		assertEquals(1, scores.getQuizScores(md).CorrectAnswers);
		assertEquals(1, scores.getAchievement(category));
		assertEquals(1.0, scores.getUnitCoverageAndScore(md).getUnitCoverage(), 0.001);

		// The report runs in the background; it is done once the last report time in the
		// preferences has been set.
		lms.reportClientProgress(RuntimeEnvironment.getApplication());
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getLong("SpeakV3_LAST_PROGRESS_REPORT_TIME_KEY", 0) > 0);

		// Sign-out: progress, catalogue and units are gone locally.
		((SpTrainerApplication) RuntimeEnvironment.getApplication()).signIn(false, false);
		assertNull(scores.getQuizScores(md));
		assertFalse(md.isLocallyStoredUnit());

		signInAsGuest();
		// A one-element array so the listener lambda can set the result.
		final boolean[] synced = new boolean[1];
		lms.syncClientProgress(RuntimeEnvironment.getApplication());
		lms.addSyncProgressListener(success -> synced[0] = success);
		waitFor(() -> synced[0]);
		// After the sync, the dialog score, the quiz grades and the achievement match the values
		// stored before sign-out.
		assertEquals(2.5, scores.getScoreForDialog(md, 1), 0.001);
		assertEquals(1, scores.getQuizScores(md).CorrectAnswers);
		assertEquals(2, scores.getQuizScores(md).TotalQuestions);
		assertEquals(1, scores.getAchievement(category));
	}
}
