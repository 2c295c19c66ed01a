/*
 * Reviews a finished quiz from an array of per-question correctness flags passed as an intent
 * extra. onCreate counts the correct answers, derives a truncated percentage, sets texts, sound
 * and buttons by score band, and draws one dot per question. onResume saves the grade once per
 * activity instance and replaces a flow tracker that counts attempts and reports a restart or a
 * continue. The 60% threshold is shared by the button choice and the achievement check.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

/**
 * quiz result UI Activity
 */
public class SpQuizReviewUiActivity extends SpExerciseActivityBase {
	/**
	 * Extra for the correct answers array
	 */
	public static final String KEY_CORRECT_ANSWERS_ARRAY = "KEY_CORRECT_ANSWERS_ARRAY";

	private static final String TAG = "SP_ST QuizReview";

	// result codes
	public static final int RESULT_CODE_GO_SpQuizReviewUiActivity = getActivity_Go_ResultCode();

	/**
	 * One flag per question, true when answered correctly.
	 */
	private boolean[] mQuizAnswers;
	private ViewGroup mQuestionsDotsContainer;

	/**
	 * Whole percent, truncated, shown on screen and used for the score bands.
	 */
	private int mPercentage;

	private int mCorrectAnswers = 0;
	/**
	 * Sent with analytics until onResume finds a unit and replaces it with the unit Id.
	 */
	private String mQuizId= "unit_is_null";
	/**
	 * Guards the save so that later resumes of this activity instance do not record the quiz
	 * again.
	 */
	private boolean mScoreSaved = false;
	private final String ANALYTICS_RESTART_BUTTON_EVENT = "quiz";
	private final String ANALYTICS_NEXT_BUTTON_EVENT = "levelComplete";
	private FlowTrackable mQuizActionTracker;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mQuizAnswers = getIntent().getBooleanArrayExtra(KEY_CORRECT_ANSWERS_ARRAY);
		for (int i = 0; i < mQuizAnswers.length; i++) {
			if ( mQuizAnswers[i] == true) mCorrectAnswers++;
		}
		mQuestionsDotsContainer = (ViewGroup) findViewById(R.id.questions_container);
		// Truncated, e.g. 7 of 9 gives 77. With an empty array, 0.0/0 is NaN and the int cast
		// gives 0.
		mPercentage = (int) ((double) mCorrectAnswers / mQuizAnswers.length * 100);
		// Runs after the dots container and percentage are set, both of which it reads.
		setAppearence();
		FlowEngine.getEngine().registerStageActions(this, getIntent(), null);
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(getUnit()!=null){
			mQuizId = String.valueOf(getUnit().Metadata.Id);
			if (!mScoreSaved) {
				mScoreSaved = true;
				saveListenSessionScore(mQuizAnswers, mCorrectAnswers, getUnit().Metadata.Id);
			}
		}
		// The previous resume's tracker is disabled, so that trackers never stack.
		if (mQuizActionTracker != null) {
			mQuizActionTracker.setEnabled(false);
		}
		mQuizActionTracker = new FlowTrackable()
		{
			@Override
			public void trackStartFlow(String flowId, String initialStageId, String initializerId){}

			@Override
			public void trackStartStage(String stageId, String initializerId) {
				// Counts an attempt on every stage start this tracker sees, before the initializer
				// and stage-id checks.
				SpTrainerApplication.addQuizAttempt(mQuizId);
				Long attempt = (long) SpTrainerApplication.getQuizAttempt(mQuizId);
				// Only starts with an initializer are reported: the quiz stage as a restart, the
				// level-complete stage as continuing.
				if (initializerId != null){
					if (stageId.equals(ANALYTICS_RESTART_BUTTON_EVENT)) {
						SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizRestart, mQuizId, attempt);
					}
					else if (stageId.equals(ANALYTICS_NEXT_BUTTON_EVENT)) {
						SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizContinueAfterQuiz, mQuizId, attempt);
					}
				}
			}
		};
		FlowEngine.getEngine().registerFlowTracker(mQuizActionTracker);
	}

	@Override
	protected void onDestroy() {
		if (mQuizActionTracker != null) {
			mQuizActionTracker.setEnabled(false);
		}
		super.onDestroy();
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_SpQuizReviewUiActivity;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.quiz_review_layout;
	}

	protected void setAppearence() {

		//content
		CustomTextView mainReviewText = (CustomTextView) findViewById(R.id.main_review_text);
		CustomTextView secondaryReviewText = (CustomTextView) findViewById(R.id.secondary_review_text);

		CustomTextView quizScore = (CustomTextView) findViewById(R.id.quiz_score);
		quizScore.setText(new StringBuilder(String.valueOf(mPercentage)).append("%").toString());
		quizScore.getBackground().setLevel(mPercentage);

		//buttons
		View next = findViewById(R.id.next);
		View restart = findViewById(R.id.restart);

		// Bands: below 60 only restart is shown, 60 to 79 shows both buttons with can-do-better
		// text, 80 and above shows both with excellent.
		if (mPercentage < 60) {
			mainReviewText.setText(R.string.oops);
			secondaryReviewText.setText(R.string.try_again);
			next.setVisibility(View.GONE);
			restart.setVisibility(View.VISIBLE);
			createSound(R.raw.quiz_bad_job);
		} else if (mPercentage < 80) {
			mainReviewText.setText(R.string.congratulations);
			secondaryReviewText.setText(R.string.listen_review_can_do_better);
			next.setVisibility(View.VISIBLE);
			restart.setVisibility(View.VISIBLE);
			createSound(R.raw.quiz_good_job);
		} else {
			mainReviewText.setText(R.string.congratulations);
			secondaryReviewText.setText(R.string.excellent);
			next.setVisibility(View.VISIBLE);
			restart.setVisibility(View.VISIBLE);
			createSound(R.raw.quiz_good_job);
		}

		drawQuestionDots();
	}

	private void saveListenSessionScore(boolean[] isAnswerCorrectArray, int correctAnswers,long unitId) {

		// E.g. 3 of 5 gives 60.0, which reaches the achievement threshold below.
		double gradeInPercentage = ((double) (correctAnswers * 100) / isAnswerCorrectArray.length);

		UnitMetadata md = UnitsProvider.getInstance().getUnitMetadata(unitId);
        // Stores the question count, the correct count and the current time for this unit.
        SpTrainerApplication.getSessionsScoresStorage().addQuizData(
				md,
				new QuizGrades(unitId, isAnswerCorrectArray.length, correctAnswers, System.currentTimeMillis())
		);

		if ((int)gradeInPercentage >= 60)
		{
			SpTrainerApplication.getSessionsScoresStorage().addAchievement(getCategory(), md);
		}

		// Report progress on the UI thread
		// TODO: Maybe we should add reportProgress to SessionsScoresStorage as well?
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Posted through runOnUiThread so the progress report runs on the UI thread.
					TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());
				}
			});
	}

	/**
	 * Draws dots at the quiz questions bar
	 */
	private void drawQuestionDots() {

		int dotDiffInPx = getResources().getDimensionPixelOffset(R.dimen.quiz_dot_diff);
		int initialLeapInPx = getResources().getDimensionPixelOffset(R.dimen.quiz_dot_initial_leap);

		for (int i = 0; i < mQuizAnswers.length; i++) {
			ImageView answerDot = new ImageView(this);
			answerDot.setImageResource(R.drawable.quiz_progress_ic_answer);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// Dots are spaced by a fixed step after an initial offset, e.g. a 20px step and a 10px
			// offset put the third dot (i = 2) at 50px.
			lp.setMargins((dotDiffInPx * i) + initialLeapInPx, 0, 0, 0);
			lp.gravity = Gravity.CENTER_VERTICAL;
			boolean correctAnswer = mQuizAnswers[i];
			// The selected state marks a correct answer, letting the dot drawable show it
			// differently.
			answerDot.setSelected(correctAnswer);
			answerDot.setLayoutParams(lp);
			// Added at index i, so the dots keep question order in the container.
			mQuestionsDotsContainer.addView(answerDot, i);
		}

	}

	@Override
	protected String getAnalyticsPageName() {
		String categoryName = getCategory().getDisplayName();
		int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;

		// Same category and 1-based level format as the quiz intro, with "Quiz Complete" as the
		// suffix.
		return String.format(Locale.US, "%s %d Quiz Complete", categoryName, levelIndexInCategory);
	}

	@Override
	protected boolean pageHasAds() {
		return true;
	}

}
