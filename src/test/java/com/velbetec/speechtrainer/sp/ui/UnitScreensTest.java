/*
 * Drives the unit screens of the sample unit in Robolectric, from the unit menu through listening,
 * the spoken dialog, scripts, flashcards, review and quiz. Each test clicks a view and then takes
 * the screen that opens with ScreenFlow.next or ScreenFlow.click, and lets timed work run with
 * ScreenFlow.idle. It checks the views, the scores held by TrainerApplication's storage and the
 * analytics hits counted by sent. The dialog test also starts a RecognizerServer in mRecognizer,
 * which stopRecognizer shuts down after each test.
 */
package com.velbetec.speechtrainer.sp.ui;

import static com.velbetec.speechtrainer.sp.ui.UnitFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.velbetec.analytics.enums.Action;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.Session;

import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.stubs.recognizer.RecognizerServer;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVideoView;

/** The unit screens as a guest reaches them from the catalog, on the sample unit "At the cafe". */
@RunWith(RobolectricTestRunner.class)
public class UnitScreensTest {
	/**
	 * As a JUnit rule, UnitFlow's steps wrap every test method; its static helpers are used
	 * directly in the tests.
	 */
	@Rule
	public final UnitFlow mFlow = new UnitFlow();
	/**
	 * Only dialogScriptAndReview sets this; in the other tests it stays null, which is why
	 * stopRecognizer checks it.
	 */
	private RecognizerServer mRecognizer;

	/**
	 * JUnit runs this after each test, even a failing one, so a started recognizer server is
	 * always stopped before the next test.
	 */
	@After
	public void stopRecognizer() {
		if (mRecognizer != null) {
			mRecognizer.stop();
		}
	}

	/**
	 * The unit menu shows the poster, name and tiles; the listen tile plays the dialog with timed
	 * subtitles and a progress bar, then moves on to its script, whose word links open flashcards.
	 */
	@Test
	public void menuListenScriptAndWordCard() throws Exception {
		SpUnitMenuUiActivity menu = UnitFlow.openUnitMenu();
		assertEquals("At the cafe", text(menu, R.id.unit_name));
		assertNotNull(((ImageView) menu.findViewById(R.id.unit_preview_image)).getDrawable());
		TableLayout tiles = (TableLayout) menu.findViewById(R.id.unit_tiles);
		// Tiles are found by their tag strings: "0" is the listen tile clicked below and "1" is
		// the dialog tile the dialog test clicks, while tags "2" and "8" are hidden for this unit.
		assertTrue(tiles.findViewWithTag("0").isEnabled());
		assertEquals(View.VISIBLE, tiles.findViewWithTag("1").getVisibility());
		assertEquals(View.GONE, tiles.findViewWithTag("2").getVisibility());
		assertEquals(View.GONE, tiles.findViewWithTag("8").getVisibility());
		// The quiz button stays disabled until a dialog has been practised; the dialog test finds
		// it enabled after its review.
		assertFalse(menu.findViewById(R.id.quiz_info).isEnabled());

		tiles.findViewWithTag("0").performClick();
		// Waits for the next started screen, with 10000 as the limit.
		Activity preview = ScreenFlow.next(10000);
		assertTrue(preview instanceof SpUnitPreviewUiActivity);
		// The host gives the shown screen's window the focus, as Android does.
		preview.onWindowFocusChanged(true);
		ScreenFlow.idle(100);
		ProgressBar progress = (ProgressBar) preview.findViewById(R.id.progress_bar);
		assertEquals("Hello, what would you like?", text(preview, R.id.server_sentence));
		assertEquals(5, progress.getMax());
		// Worked timing: at 100 + 1500 = 1600 the first line still shows with progress 1; 200
		// later, at 1800, it is past the 1700 ms timing that Listening.xml gives the second
		// subtitle, so "A coffee, please." shows.
		ScreenFlow.idle(1500);
		assertEquals("Hello, what would you like?", text(preview, R.id.server_sentence));
		assertEquals(1, progress.getProgress());
		ScreenFlow.idle(200);
		assertEquals("A coffee, please.", text(preview, R.id.server_sentence));

		Activity script = ScreenFlow.next(10000);
		assertTrue(script instanceof SpDialogScriptUiActivity);
		// The progress bar held from the preview screen reads its maximum of 5 once the dialog has
		// moved on to the script.
		assertEquals(5, progress.getProgress());
		ListView lines = (ListView) script.findViewById(R.id.dialog_script);
		assertEquals(4, lines.getAdapter().getCount());
		// Row 1 is the user's line; its WebView gets HTML through loadDataWithBaseURL, which the
		// shadow records so the test can read it back.
		WebView coffee = (WebView) lines.getAdapter().getView(1, null, lines).findViewById(R.id.sentence);
		String html = shadowOf(coffee).getLastLoadDataWithBaseURL().data;
		// The link points to unit 101, sentence string 2 and index 1, which is the index
		// Vocabulary.xml gives for "coffee" in that sentence.
		assertTrue(html, html.contains("A <a href='sp://word/101/2/1'>coffee</a>, please."));
		// The shadow WebView does not follow links by itself, so the test calls the client's
		// shouldOverrideUrlLoading just as a tap on the link would.
		shadowOf(coffee).getWebViewClient().shouldOverrideUrlLoading(coffee, "sp://word/101/2/1");
		Activity card = ScreenFlow.next(10000);
		assertEquals("coffee", text(card, R.id.title));
		assertEquals("A hot drink made from roasted beans.", text(card, R.id.definition));
		assertEquals("\"A coffee, please.\"", text(card, R.id.sentence));
	}

	/**
	 * The first dialog tile plays the dialog, each answer spoken and graded by the recognizer
	 * stand-in, then its script shows the stars and coloured words of each answer, plays the model
	 * speaker (a video one on its own screen) and the user's own recording and translates; its
	 * review shows the stars and weak sentences, shares, and offers retry, improve and next.
	 */
	@Test
	public void dialogScriptAndReview() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The server is started before the menu opens, so the dialog screen can reach it when it
		// starts recording.
		mRecognizer = new RecognizerServer();
		mRecognizer.start();
		SpUnitMenuUiActivity menu = UnitFlow.openUnitMenu();
		short[] speech = UnitFlow.readSpeech("speech/coffee.wav");
		// The same recording is given for both user turns of the dialog.
		UnitFlow.speakWhenRecording(speech, speech);
		((TableLayout) menu.findViewById(R.id.unit_tiles)).findViewWithTag("1").performClick();
		final Activity dialog = ScreenFlow.next(10000);
		assertTrue(dialog instanceof SpUnitDialogUiActivity);
		assertEquals("Dialog 1/1", text(dialog, R.id.title));
		// The user's line shows while the microphone records.
		UnitFlow.waitFor(() -> dialog.findViewById(R.id.user_sentence_container).getVisibility() == View.VISIBLE);
		assertEquals("A coffee, please.", text(dialog, R.id.user_sentence_1));
		assertEquals("Hello, what would you like?", text(dialog, R.id.server_sentence));

		// The limit here is larger than for the other screens because both answers are recorded
		// and graded before the script opens.
		Activity script = ScreenFlow.next(60000);
		assertTrue(script instanceof SpDialogScriptUiActivity);
		// Holds the answers of the dialog just played, in the order they were spoken.
		List<UserDialogNodeScores> answers = Session.CurrentLiveSession.getUserBranch();
		// The stand-in grades the coffee speech 3 as "A coffee, please." and 2 as "No, thank you.".
		assertEquals(3, answers.get(0).SentenceScore);
		assertEquals(2, answers.get(1).SentenceScore);
		ListView lines = (ListView) script.findViewById(R.id.dialog_script);
		assertEquals(4, lines.getAdapter().getCount());
		View answer = lines.getAdapter().getView(1, null, lines);
		// The level of the star drawable equals the sentence score of the row, here 3.
		assertEquals(3, ((ImageView) answer.findViewById(R.id.sentence_score_stars_image)).getDrawable().getLevel());
		String html = shadowOf((WebView) answer.findViewById(R.id.sentence)).getLastLoadDataWithBaseURL().data;
		// Only the start of the row is matched; the space after the href shows that in a graded
		// row the word link carries more attributes than in the listening script.
		assertTrue(html, html.contains("<body><span class='good'>A</span> <a href='sp://word/101/2/1' "));
		assertEquals("A coffee, please.", ((TextView) answer.findViewById(R.id.sentence_translation)).getText().toString());
		// For each play button: while it plays, the button is selected and "speak again" is
		// disabled; waiting until it is deselected makes sure the second click starts with nothing
		// playing.
		for (int id : new int[] { R.id.play_model_speaker, R.id.play_user_recording }) {
			View play = answer.findViewById(id);
			play.performClick();
			assertTrue(play.isSelected());
			assertFalse(answer.findViewById(R.id.speak_again).isEnabled());
			UnitFlow.waitFor(() -> !play.isSelected());
		}
		// Row 3's model speaker is a video, so instead of playing inside the row it opens
		// SpModelSpeakerVideoUiActivity.
		lines.getAdapter().getView(3, null, lines).findViewById(R.id.play_model_speaker).performClick();
		Activity model = ScreenFlow.next(10000);
		assertTrue(model instanceof SpModelSpeakerVideoUiActivity);
		VideoView video = (VideoView) model.findViewById(R.id.full_screen_video);
		ShadowVideoView host = shadowOf(video);
		assertTrue(host.getVideoURIString(), host.getVideoURIString().endsWith("/101/u2.mp4"));
		assertTrue(video.isPlaying());
		// The host prepares the video and plays it to its end.
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(host.getVideoURIString());
		player.prepare();
		host.getOnPreparedListener().onPrepared(player);
		assertFalse(model.isFinishing());
		host.getOnCompletionListener().onCompletion(player);
		ScreenFlow.idle(100);
		// The video screen stays open after it is prepared and finishes only once playback
		// completes.
		assertTrue(model.isFinishing());

		Activity languages = ScreenFlow.click(script, R.id.translate);
		ListView list = (ListView) languages.findViewById(R.id.lang_list);
		// The test does not rely on the list's order, so it searches for the index of "es".
		int es = 0;
		while (!"es".equals(list.getAdapter().getItem(es))) {
			es++;
		}
		list.performItemClick(list.getAdapter().getView(es, null, list), es, es);
		assertTrue(languages.isFinishing());
		// The test resumes the script by hand, as returning from the finished language screen
		// would do; the translation then loads later, hence the waitFor.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(script);
		UnitFlow.waitFor(() -> "Un café, por favor.".equals(((TextView) lines.getAdapter().getView(1, null, lines)
				.findViewById(R.id.sentence_translation)).getText().toString()));

		Activity review = ScreenFlow.click(script, R.id.script_next);
		assertTrue(review instanceof SpDialogReviewUiActivity);
		// The answers were graded 3 and 2, and the dialog's star level reads 3.
		assertEquals(3, ((ImageView) review.findViewById(R.id.dialog_stars_grade)).getDrawable().getLevel());
		assertEquals(View.GONE, review.findViewById(R.id.high_score_notification).getVisibility());
		// One of the two graded answers counts as a weak sentence.
		assertEquals("1", text(review, R.id.low_grade_sentences_num));
		// The stored dialog score is the mean of the two sentence scores, (3 + 2) / 2 = 2.5.
		assertEquals(2.5, TrainerApplication.getSessionsScoresStorage().getScoreForDialog(menu.getUnit().Metadata, 1), 0.01);
		// With the dialog done, the next button leads to the quiz and shows the quiz icon.
		assertEquals(app.getString(R.string.icon_quiz), text(review, R.id.dialog_next));

		UnitFlow.tap(review, app.getString(R.string.share));
		UnitFlow.shared("At the cafe");
		review.findViewById(R.id.retry).performClick();
		// getNextStartedActivity returns the started intents one at a time in order, so each click
		// below is checked against its own intent.
		Intent retry = shadowOf(app).getNextStartedActivity();
		assertEquals(SpUnitDialogUiActivity.class.getName(), retry.getComponent().getClassName());
		assertEquals(1, retry.getIntExtra("BRANCH", -1));
		review.findViewById(R.id.dialog_improve).performClick();
		assertEquals(SpDialogScriptUiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Activity back = ScreenFlow.click(review, R.id.dialog_next);
		assertTrue(back instanceof SpUnitMenuUiActivity);
		// Returning to the menu after the review, the quiz button is now enabled.
		assertTrue(back.findViewById(R.id.quiz_info).isEnabled());
	}

	/** How many times the analytics event was sent. */
	private static int sent(Action action) {
		// Hits are counted, not checked against a total, because the screens opened earlier may
		// already have sent the same action; the tests compare counts taken before and after a
		// click.
		Application app = RuntimeEnvironment.getApplication();
		int count = 0;
		for (Map<String, String> hit : GoogleAnalytics.getInstance(app).getTracker(app.getString(R.string.analytics_tracking_id)).getSentHits()) {
			// In a Google Analytics hit map, "&ea" is the event action, compared with the enum's
			// name.
			if (action.toString().equals(hit.get("&ea"))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Once the unit's dialog is done, the quiz opens from the menu: its intro, the questions with
	 * right or wrong feedback, the review that stores the grades, then level complete and its share.
	 * Each tap is reported once, also after a screen came back from the background.
	 */
	@Test
	public void quizLevelCompleteAndShare() throws Exception {
		SpUnitMenuUiActivity menu = UnitFlow.openUnitMenu();
		// Marks the dialog as practised; the menu is then resumed so that it reads this and
		// enables quiz_info.
		UnitFlow.practised(1, 3);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(menu);
		Activity intro = ScreenFlow.click(menu, R.id.quiz_info);
		assertTrue(intro instanceof SpQuizIntroUiActivity);
		assertEquals("Quiz", text(intro, R.id.title));
		// Each screen is sent to the background and brought back before its tap, and the count
		// must still rise by exactly one.
		UnitFlow.backFromBackground(intro);
		int started = sent(Action.QuizStart);
		Activity quiz = ScreenFlow.click(intro, R.id.next);
		assertEquals(started + 1, sent(Action.QuizStart));
		assertEquals("What does the customer order?", text(quiz, R.id.question_text_view));
		// "A coffee." is the right answer, and the 2000 idle lets the feedback finish before
		// question 2 appears.
		UnitFlow.answer(quiz, "A coffee.");
		ScreenFlow.idle(2000);
		assertEquals("2", text(quiz, R.id.question_number));
		UnitFlow.answer(quiz, "No.");
		Activity review = ScreenFlow.next(10000);
		assertTrue(review instanceof SpQuizReviewUiActivity);
		// Both answers are right, so the score is 2 of 2, shown as 100% and stored as such.
		assertEquals("100%", text(review, R.id.quiz_score));
		assertEquals("Excellent!", text(review, R.id.secondary_review_text));
		QuizGrades grades = TrainerApplication.getSessionsScoresStorage().getQuizScores(menu.getUnit().Metadata);
		assertEquals(2, grades.CorrectAnswers);
		assertEquals(2, grades.TotalQuestions);

		UnitFlow.backFromBackground(review);
		int continued = sent(Action.QuizContinueAfterQuiz);
		Activity complete = ScreenFlow.click(review, R.id.next);
		assertEquals(continued + 1, sent(Action.QuizContinueAfterQuiz));
		assertTrue(complete instanceof SpLevelCompleteUiActivity);
		assertEquals("Level 1 complete!", text(complete, R.id.level_complete_txt));
		assertEquals("At the cafe", text(complete, R.id.unit_name));
		assertEquals("100%", text(complete, R.id.quiz_percent));
		UnitFlow.backFromBackground(complete);
		int next = sent(Action.QuizGoToNext);
		Activity share = ScreenFlow.click(complete, R.id.next_level);
		assertEquals(next + 1, sent(Action.QuizGoToNext));
		assertTrue(share instanceof SpShareLevelCompleteUiActivity);
		assertEquals("I completed level 1 of Everyday talk!", text(share, R.id.completed_level));
		UnitFlow.tap(share, share.getString(R.string.share));
		UnitFlow.shared("I completed level 1 of Everyday talk!");
		UnitFlow.backFromBackground(share);
		// A second tap on next level sends QuizGoToNext again (next + 2) and opens the catalogue
		// at unit 102, the unit after 101 in the category.
		share.findViewById(R.id.next_level).performClick();
		assertEquals(next + 2, sent(Action.QuizGoToNext));
		Intent catalog = shadowOf(share.getApplication()).getNextStartedActivity();
		assertEquals(SpCategoryCatalogUiActivity.class.getName(), catalog.getComponent().getClassName());
		assertEquals(102, catalog.getLongExtra("com.velbetec.speechtrainer.sp.OPEN_UNIT_ID_KEY", -1));
	}
}
