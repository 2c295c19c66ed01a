package com.velbetec.speechtrainer.sp.ui;

import static com.velbetec.speechtrainer.sp.ui.UnitFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Question;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** The rules the unit screens rest on: dialog tiles, the quiz's scoring and clock, stars. */
@RunWith(RobolectricTestRunner.class)
public class UnitRulesTest {
	@Rule
	public final UnitFlow mFlow = new UnitFlow();

	private static void clock(long seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Intent started() throws InterruptedException {
		ScreenFlow.idle(200);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * With eight dialog practices, tiles unlock one past the last practised dialog; a locked tile
	 * starts nothing; the double-answer tile opens its intro, which starts the double dialog; the
	 * quiz opens once every practice is done.
	 */
	@Test
	public void dialogTilesUnlockWithProgress() throws Exception {
		SpUnitMenuUiActivity menu = UnitFlow.openUnitMenu();
		SpeakingV3Unit unit = (SpeakingV3Unit) menu.getUnit();
		DialogNodeDeviceSide root = unit.InteractiveDialogs.DeviceSideNodes[0];
		// A first line answered in two ways that lead apart: eight practices.
		unit.InteractiveDialogs.DeviceSideNodes[0] = new DialogNodeDeviceSide(root,
				new DialogNodeUserSide[] { root.UserOptions[0], new DialogNodeUserSide(root.UserOptions[0], null) });
		UnitFlow.practised(1, 3);
		UnitFlow.practised(2, 2);
		menu.onSyncFinished(true);
		TableLayout tiles = (TableLayout) menu.findViewById(R.id.unit_tiles);
		for (int i = 0; i <= 8; i++) {
			assertEquals(View.VISIBLE, tiles.findViewWithTag(String.valueOf(i)).getVisibility());
			assertEquals("tile " + i, i <= 3, tiles.findViewWithTag(String.valueOf(i)).isEnabled());
		}
		assertEquals(3, tiles.findViewWithTag("1").getBackground().getLevel());
		tiles.findViewWithTag("4").performClick();
		assertNull(started());
		tiles.findViewWithTag("3").performClick();
		Intent third = started();
		assertEquals(SpUnitDialogUiActivity.class.getName(), third.getComponent().getClassName());
		assertEquals("Dialog 3/8", third.getStringExtra(SpExerciseActivityBase.KEY_TITLE));

		for (int dialog = 3; dialog <= 7; dialog++) {
			UnitFlow.practised(dialog, 3);
		}
		menu.onSyncFinished(true);
		assertFalse(menu.findViewById(R.id.quiz_info).isEnabled());
		tiles.findViewWithTag("8").performClick();
		Activity intro = ScreenFlow.next(10000);
		assertTrue(intro instanceof SpDoubleAnswerIntroUiActivity);
		assertEquals("Dialog 8/8", text(intro, R.id.title));
		intro.findViewById(R.id.next).performClick();
		Intent twoAnswers = started();
		assertEquals(SpUnitDialogUiActivity.class.getName(), twoAnswers.getComponent().getClassName());
		assertTrue(twoAnswers.getBooleanExtra(SpUnitDialogUiActivity.DOUBLE_DIALOG, false));
		assertEquals(8, twoAnswers.getIntExtra("BRANCH", -1));
		UnitFlow.practised(8, 3);
		menu.onSyncFinished(true);
		assertTrue(menu.findViewById(R.id.quiz_info).isEnabled());
	}

	/**
	 * The quiz asks ten questions at most, twenty seconds each: a wrong answer shows the right
	 * one, a pause stops the clock and a resume gives the full time again, as does a return from
	 * the background, and a question whose time runs out counts as wrong. The review grades the
	 * share of right answers and stores it.
	 */
	@Test
	public void quizScoringAndTimeout() throws Exception {
		SpUnitMenuUiActivity menu = UnitFlow.openUnitMenu();
		List<Question> questions = ((SpeakingV3Unit) menu.getUnit()).Quiz.getQuestions();
		while (questions.size() < 12) {
			questions.addAll(new ArrayList<Question>(questions));
		}
		UnitFlow.practised(1, 3);
		// Robolectric's media player spins on a sound that loops for long (the quiz's tick): silent.
		PreferenceManager.getDefaultSharedPreferences(menu).edit().putBoolean(menu.getString(R.string.settings_sound_fx_enabled_key), false).commit();
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(menu);
		Activity quiz = ScreenFlow.click(ScreenFlow.click(menu, R.id.quiz_info), R.id.next);
		// Back from the background, the quiz starts again, and its clock runs.
		UnitFlow.backFromBackground(quiz);

		UnitFlow.answer(quiz, "A tea.");
		ViewGroup answers = (ViewGroup) quiz.findViewById(R.id.answers_layout);
		for (int i = 0; i < 3; i++) {
			String answer = ((Button) answers.getChildAt(i)).getText().toString();
			int feedback = answer.equals("A coffee.") ? R.drawable.quiz_answer_text_correct
					: answer.equals("A tea.") ? R.drawable.quiz_answer_text_wrong : R.drawable.quiz_answer_text_bg;
			assertEquals(answer, feedback, shadowOf(answers.getChildAt(i).getBackground()).getCreatedFromResId());
		}
		clock(3);
		assertEquals("2", text(quiz, R.id.question_number));
		quiz.findViewById(R.id.pause_quiz).performClick();
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_paused).getVisibility());
		clock(60);
		UnitFlow.tap(quiz, quiz.getString(R.string.resume));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_main).getVisibility());
		clock(20);
		assertEquals("2", text(quiz, R.id.question_number));
		assertTrue(answers.isEnabled());
		clock(3);
		assertEquals("3", text(quiz, R.id.question_number));
		UnitFlow.answer(quiz, "A cake.");
		for (int question = 4; question <= 10; question++) {
			clock(3);
			UnitFlow.answer(quiz, question % 2 == 0 ? "No." : "A coffee.");
		}
		Activity review = ScreenFlow.next(10000);
		assertEquals("70%", text(review, R.id.quiz_score));
		assertEquals(review.getString(R.string.listen_review_can_do_better), text(review, R.id.secondary_review_text));
		assertEquals(View.VISIBLE, review.findViewById(R.id.next).getVisibility());
		assertEquals(10, ((ViewGroup) review.findViewById(R.id.questions_container)).getChildCount());
		QuizGrades grades = TrainerApplication.getSessionsScoresStorage().getQuizScores(menu.getUnit().Metadata);
		assertEquals(7, grades.CorrectAnswers);
		assertEquals(10, grades.TotalQuestions);

		// Restarted and left to run out: nothing right, only a restart is offered; the best stays stored.
		Activity again = ScreenFlow.click(review, R.id.restart);
		clock(10 * 22 + 5);
		Activity failed = ScreenFlow.next(10000);
		assertEquals("0%", text(failed, R.id.quiz_score));
		assertEquals(failed.getString(R.string.oops), text(failed, R.id.main_review_text));
		assertEquals(View.GONE, failed.findViewById(R.id.next).getVisibility());
		assertTrue(again instanceof SpQuizUiActivity);
		assertEquals(7, TrainerApplication.getSessionsScoresStorage().getQuizScores(menu.getUnit().Metadata).CorrectAnswers);
	}

	/** A sentence's stars animate up to its score, three at most: frames 0..3 told apart. */
	@Test
	public void sentenceStarsFollowTheScore() throws Exception {
		SpUnitDialogUiActivity dialog = Robolectric.buildActivity(SpUnitDialogUiActivity.class).create().get();
		int[] frames = { R.drawable.transition_ic_stars_0, R.drawable.transition_ic_stars_1, R.drawable.transition_ic_stars_2,
				R.drawable.transition_ic_stars_3 };
		for (int score = 0; score <= 4; score++) {
			dialog.showSentenceScore(score, () -> { });
			AnimationDrawable stars = (AnimationDrawable) ((ImageView) dialog.findViewById(R.id.dialog_sentence_score)).getDrawable();
			int shown = Math.min(score, 3);
			assertEquals(shown + 1, stars.getNumberOfFrames());
			assertEquals(frames[shown], shadowOf(stars.getFrame(shown)).getCreatedFromResId());
		}
	}
}
