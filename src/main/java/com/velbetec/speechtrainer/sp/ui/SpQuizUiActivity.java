/*
 * Runs a timed multiple-choice quiz of up to ten questions for the current unit, then hands the
 * recorded results to the quizReview flow stage. onResume rebuilds the question list, the answer
 * array and the progress dots, then shows the first question. showCurrentQuestion fills the answer
 * buttons and restarts the per-question countdown, which mTimer drives on mTimerHandler. A
 * question ends either in onClick or, when the countdown passes zero, in onUserPassedQuistion.
 * Both record the outcome in mAnswersArray, advance mQuestionIndex and post showCurrentQuestion
 * after a pause, until the index runs past the last question.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.views.CustomButton;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.Answer;
import com.velbetec.speechtrainer.unit.Question;
import com.velbetec.speechtrainer.unit.Unit;

import java.util.List;
import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

/**
 *
 * An activity that represent the quiz UI (all questions and the result)
 *
 */
public class SpQuizUiActivity extends SpExerciseActivityBase implements View.OnClickListener {

    private static final String TAG = "SP_ST Quiz";

    /**
     *  extra time when answering wrong
     */
    protected static final int EXTRA_TIME_TO_WAIT_ON_USER_BAD_ANSWER = 500;

    /**
     * the time we wait to show the next question after answer selection by the user.
     */
    protected static final int TIME_TO_WAIT_ON_USER_ANSWER = 1900;

    /**
     * the key what would be used to put the array containing the quiz answers (correct/wrong)
     */
    public static final String KEY_CORRECT_ANSWERS_ARRAY = "KEY_CORRECT_ANSWERS_ARRAY";

    /**
     * the index result code for a result for this one i.e. in case of back from Answers to Questions
     */
    public static final int RESULT_CODE_GO_QuizUiActivity = getActivity_Go_ResultCode();

    /**
     * the number of seconds for a questions
     */
    private static final int SECONDS_FOR_QUESTION = 20;

    /**
     * The interval between each tick of the timer in milliseconds.
     */
    private static final int TIMER_TIK_INTERVAL = 1000;

    /**
     * The Quizes questions
     */
    protected List<Question> mQuestions;

    /**
     * The question index which is currently shown. Initialized as 0 since 0th is the first index in the array of question.
     */
    protected int mQuestionIndex;

    /**
     * array that will contain the result for every answer to questions (correct/wrong)
     */
    protected boolean[] mAnswersArray;

    /**
     * The ui views
     */
    protected TextView mQuestionText;
    protected ViewGroup mAnswersHolder;
    private TextView mQuestionNumberTextView;
    private ViewGroup mQuizTimerContainer;
    private ViewGroup mQuizQuestionDotsContainer;
    private ViewGroup mMainQuizSection;
    private ViewGroup mQuizPausedSection;
    private Button mPauseButton;

    /**
     * Its drawable level goes from 1 when a question starts up to 25 when the countdown is full;
     * stopTimer also sets 25.
     */
    private ImageView mQuizTimer;
    private Handler mTimerHandler;

    /**
     * startTimer resets this to SECONDS_FOR_QUESTION and each mTimer tick lowers it by one, so the
     * question times out on the tick that takes it below zero.
     */
    private int mSecondsLeftForCurrentQuestion = SECONDS_FOR_QUESTION;
    /**
     * Every answer gets an id when we being the exercise. {@link #showCurrentQuestion()}.
     * We just randomize the answers order, as such we have to remember the correct answer id
     */
    protected int mCorrectAnswerViewId = 0;

    /**
     * A flag set when the quiz is at pause
     */
    private boolean mPaused = false;

    /**
     * The number of answer dots currently in the dots container
     */
    private int mDotsDrawn = 0;

    /**
     * The tracker registered by the last onResume
     */
    private FlowTrackable mExitTracker;

    /**
     * The quiz id is Unit Metadata id
     */
    private String mQuizId = "quis_is_null";

    /**
     * Ticks once per interval; when the time for the question runs out, moves on to the next question.
     */
    final Runnable mTimer = new Runnable() {
        public void run() {
            mSecondsLeftForCurrentQuestion --;

            // With 20 seconds and one tick per second, the value reaches -1 on the 21st tick, so a
            // question lasts about 21 seconds after startTimer posts the first tick.
            if (mSecondsLeftForCurrentQuestion < 0)
            {
                // Time is up, change to next question
                mSecondsLeftForCurrentQuestion = SECONDS_FOR_QUESTION;
                // Nothing is reposted on this branch, so the countdown stops here; the next
                // showCurrentQuestion restarts it.
                onUserPassedQuistion();
            } else {
                SpLog.i(TAG, "seconds left for question: " + mSecondsLeftForCurrentQuestion);
                if (SpQuizUiActivity.this != null){
                    // Maps elapsed seconds onto 0..MAX_TIMER_LEVEL: after the first tick 1 of 20
                    // seconds has passed, 1/20*24 = 1.2 truncates to 1 and the level becomes 2; at
                    // 0 seconds left it is 24+1 = 25.
                    int level = (int)(((double)(SECONDS_FOR_QUESTION - mSecondsLeftForCurrentQuestion) / (double)SECONDS_FOR_QUESTION) * MAX_TIMER_LEVEL);
                    mQuizTimer.getDrawable().setLevel(level+1);
                }

                // Each tick schedules the next one, which keeps the countdown running until it is
                // removed or time runs out.
                mTimerHandler.postDelayed(this, TIMER_TIK_INTERVAL);
            }

        }
    };

    /**
     * Plays the quiz_tik sound; startTimer posts it only when sound effects are on, and stopTimer
     * calls releaseMediaPlayer when the countdown is stopped.
     */
    final Runnable mBackgroudMusic = new Runnable() {
        public void run() {
            createSound(R.raw.quiz_tik, true);
        }
    };

    /**
     * Stage name that the exit tracker in onResume matches to report QuizExit.
     */
    private final String ANALYTICS_BACK_PRESSED = "unitMenu";

    /**
     * Highest level computed by mTimer before the +1 offset, so the drawable levels used run from
     * 1 to 25.
     */
    private static final int MAX_TIMER_LEVEL = 24;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onStop nulls this handler and onResume creates a new one; in between, startTimer, stopTimer
        // and resetTimer do nothing.
        mTimerHandler = new Handler();

        mQuizQuestionDotsContainer =(ViewGroup) findViewById(R.id.progress_container);
        mMainQuizSection = (ViewGroup) findViewById(R.id.quiz_main);
        mQuizPausedSection = (ViewGroup) findViewById(R.id.quiz_paused);
        mQuizTimerContainer = (ViewGroup)findViewById(R.id.quiz_timer_container);
        mQuizTimer = (ImageView) findViewById(R.id.quiz_timer);
        mQuestionNumberTextView = (TextView) findViewById(R.id.question_number);
        mQuestionText = (TextView) findViewById(R.id.question_text_view);
        mAnswersHolder = (ViewGroup) findViewById(R.id.answers_layout);
        mPauseButton = (Button) findViewById(R.id.pause_quiz);

        // Used as the label in every quiz analytics event of this screen.
        mQuizId = String.valueOf(getUnit().Metadata.Id);
        FlowEngine.getEngine().registerStageActions(this, getIntent());

    }

    /**
     * Toggles pause. Resuming goes through startTimer, which restarts the countdown from the full
     * 20 seconds rather than from where it stopped. Analytics get the 1-based question number.
     */
    public void pauseQuiz(View view){
        mPaused = !mPaused;
        mPauseButton.setSelected(mPaused);
        if (mPaused){
            stopTimer();
            SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizPause, mQuizId, (long) (mQuestionIndex+1));

            mQuizPausedSection.setVisibility(View.VISIBLE);
            mMainQuizSection.setVisibility(View.GONE);
        } else {
            //resume
            startTimer();

            SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizResume, mQuizId, (long) (mQuestionIndex+1));

            mQuizPausedSection.setVisibility(View.GONE);
            mMainQuizSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike pauseQuiz, this always leaves the paused state, whatever mPaused held.
     */
    public void resumeQuiz(View view){
        SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizResume, mQuizId, (long) (mQuestionIndex+1));

        mPaused = false;
        mPauseButton.setSelected(mPaused);
        startTimer();
        mQuizPausedSection.setVisibility(View.GONE);
        mMainQuizSection.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mTimerHandler == null) {
            mTimerHandler = new Handler();
        }
        // The unit must implement Unit.IQuizable, or this cast throws.
        Unit.IQuizable unit = (Unit.IQuizable)getUnit();
        if (unit != null) {
            mQuestions = unit.getQuiz().getQuestions();
            // making sure we have maximum of 10 questions.
            while (mQuestions.size() > 10){
                mQuestions.remove(mQuestions.size() - 1);
            }
            mAnswersArray = new boolean[mQuestions.size()];
            for (int i = 0; i < mAnswersArray.length; i++){
                mAnswersArray[i] = false;
            }
            mQuestionIndex = 0;
            // Dots are inserted at positions 0..n-1 by drawQuestionDots, so removing the first
            // mDotsDrawn children clears the dots of the previous run.
            mQuizQuestionDotsContainer.removeViews(0, mDotsDrawn);
            mDotsDrawn = 0;

            // Also restarts the countdown, since the index is below the question count unless the
            // quiz has no questions.
            showCurrentQuestion();
            // A new tracker is registered on every onResume and the previous one is disabled. It
            // reports QuizExit only when the "unitMenu" stage starts from another stage.
            if (mExitTracker != null) {
                mExitTracker.setEnabled(false);
            }
            mExitTracker = new FlowTrackable() {
                @Override
                public void trackStartStage(String stageName, String initiatingStageId) {
                    if (null != initiatingStageId && stageName.equals(ANALYTICS_BACK_PRESSED)) {
                        SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizExit, mQuizId, null);
                    }
                }


                @Override
                public void trackStartFlow(String flowId, String initialStageId, String initializerId) {

                }
            };
            FlowEngine.getEngine().registerFlowTracker(mExitTracker);
        }
    }

    @Override
    protected void onDestroy() {
        if (mExitTracker != null) {
            mExitTracker.setEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Removes the pending tick before dropping the handler, so no tick runs while the activity
        // is stopped.
        if (mTimerHandler != null){
            mTimerHandler.removeCallbacks(mTimer);
            mTimerHandler = null;
        }
        super.onStop();
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_QuizUiActivity;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.quiz_layout;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Shows the current question
     */
    protected void showCurrentQuestion() {
        mPauseButton.setEnabled(true);
        boolean resetTimer = true;
        // Once mQuestionIndex reaches the question count, the else branch opens the review stage
        // instead.
        if (mQuestionIndex < mQuestions.size()) {
            Question currentQuestion = mQuestions.get(mQuestionIndex);

            String questionText = StringsManager.getInstance().getString(getUnit().Metadata.Id, currentQuestion.getStringId());
            SpLog.d(TAG, "Quiz question is: " + questionText);
            mQuestionText.setText(questionText);

            // The correct answer is taken to be element 0 of getAnswers(). Example: randomized
            // order [B, A, C, D] with A first in getAnswers() gives correctAnswerPosition 1 and
            // mCorrectAnswerViewId 2.
            List<Answer> randomAnswers = currentQuestion.randomizeAnswersOrder();
            int pos = 0;
            int correctAnswerPosition = 0;
            for (Answer answer : randomAnswers) {
                SpLog.d(TAG, "Quiz possible answer: " + answer);
                if (answer.equals(currentQuestion.getAnswers().get(0))) {
                    correctAnswerPosition = pos;
                    SpLog.d(TAG, "Quiz correct answer index: " + correctAnswerPosition);
                }
                pos++;	// to keep track of the index of the correct answer after randomization
            }
            mCorrectAnswerViewId = correctAnswerPosition + 1; // will set the proper ID
            // set the UI for the current question
            int realIndex = 1;
            // Runs over the larger of the answer count and 4; buttons are found by the tags "1" to
            // "4", and slots with no answer are hidden.
            for (int i = 0; (i < randomAnswers.size()) || (i < 4); i++) {
                Button v = (Button) mAnswersHolder.findViewWithTag(String.valueOf(i + 1));
                if (i >= randomAnswers.size()) {
                    v.setVisibility(View.INVISIBLE);
                    continue;
                }
                Answer a = randomAnswers.get(i);
                // An answer with an image is skipped here: its button keeps its earlier state and
                // realIndex does not advance.
                if (a.getImage() != null) {
                    continue;
                }

                v.setVisibility(View.VISIBLE);

                // The number icon name is built from the slot, so slot 3 uses
                // quiz_question_number_image_ic_3.
                String viewResDrawableId = "quiz_question_number_image_ic_" + (i + 1);
                v.setCompoundDrawablesWithIntrinsicBounds(mVelbeTecUtils.getDrawableResId(viewResDrawableId), 0, 0, 0);
                v.setBackgroundResource(R.drawable.quiz_answer_text_bg);
                // Buttons get ids 1, 2, 3 in slot order; onClick compares these ids with
                // mCorrectAnswerViewId.
                v.setId(realIndex);
                v.setOnClickListener(this);
                realIndex++;
                if (a.getTextId() != null) {
                    String answerText = StringsManager.getInstance().getString(getUnit().Metadata.Id, a.getTextId().intValue());
                    v.setText(answerText);
                }
            }
            // onClick ignores clicks while this is disabled, so re-enabling here opens the new
            // question to input.
            mAnswersHolder.setEnabled(true);
            // Draws the dot for the question just finished, not the one now shown.
            drawQuestionDots();

        } else {
            resetTimer = false;

            // Sends the unit id and the per-question results to the quizReview stage, with request
            // code 1.
            Intent flowIntent = FlowEngine.getEngine().skipToStage(this, getIntent(), "quizReview");
            flowIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", getUnit().Metadata.Id);
            flowIntent.putExtra(KEY_CORRECT_ANSWERS_ARRAY, mAnswersArray);
            startActivityForResult(flowIntent, 1);
        }
        // show current exercise in menu
        if (mQuestionIndex < mQuestions.size()){
            String questionNumberText = String.valueOf(mQuestionIndex+1);

            mQuestionNumberTextView.setText(questionNumberText);
        }

        // Only a question that is actually shown gets a new countdown; the review stage gets none.
        if (resetTimer){
            resetTimer();
        }
    }

    private void stopTimer(){
        stopTimer(true);
    }

    /**
     * resetView true sets the full level 25; onClick passes false so the timer image stays at the
     * point where the user answered.
     */
    private void stopTimer(boolean resetView){
        if ((mTimerHandler != null) && (mTimer != null)) {
            mTimerHandler.removeCallbacks(mTimer);
            releaseMediaPlayer();
            if (resetView){
                mQuizTimer.setImageLevel(25);

            }
        }
    }

    /**
     * Does nothing while mTimerHandler is null, that is between onStop and onResume. The first
     * tick comes one second later, and the tick sound starts 100 ms later when sound effects are
     * on.
     */
    private void startTimer(){
        if ((mTimerHandler != null) && (mTimer != null)) {
            mSecondsLeftForCurrentQuestion = SECONDS_FOR_QUESTION;
            mQuizTimer.setImageLevel(1);
            if (TrainerApplication.getConfig().getSoundFxEnabled()) {
                Handler handler = new Handler();
                handler.postDelayed(mBackgroudMusic, 100);
            }
            mTimerHandler.postDelayed(mTimer, TIMER_TIK_INTERVAL);
        }
    }

    /**
     * Removing the pending tick first keeps two ticks from being scheduled at once, which would
     * make the countdown run twice as fast.
     */
    private void resetTimer(){
        if ((mTimerHandler != null) && (mTimer != null)) {
            mTimerHandler.removeCallbacks(mTimer);
            startTimer();
        }
    }


    @Override
    public void onClick(final View v) {
        // The first click disables the holder, so further clicks before the next question are
        // ignored.
        if (mAnswersHolder.isEnabled()) {
            mAnswersHolder.setEnabled(false);
            mPauseButton.setEnabled(false);
            stopTimer(false);
            // A correct answer waits 1900 ms before the next question and a wrong one 1900 + 500 =
            // 2400 ms.
            int timeToWait = TIME_TO_WAIT_ON_USER_ANSWER;
            if (v.getId() == mCorrectAnswerViewId) {
                onUserClickedAnswerUiAction(v, true);
                SpLog.i(TAG, "User answered with index " + v.getId() + " which is correct!");
                mAnswersArray[mQuestionIndex] = true;
                if (TrainerApplication.getConfig().getSoundFxEnabled()) {
                    createSound(R.raw.quiz_right_answer);
                }

            } else {
                timeToWait += EXTRA_TIME_TO_WAIT_ON_USER_BAD_ANSWER;
                onUserClickedAnswerUiAction(v, false);
                SpLog.i(TAG, "User answered with index " + v.getId() + " which is error!");
                mAnswersArray[mQuestionIndex] = false;
                if (TrainerApplication.getConfig().getSoundFxEnabled()) {
                    createSound(R.raw.quiz_wrong_answer, false);
                }
            }
            // Advanced before the delayed call, so showCurrentQuestion shows the next question and
            // drawQuestionDots reads this one at index-1.
            mQuestionIndex++;

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showCurrentQuestion();
                }
            }, timeToWait);

        }
    }

    /**
     * Called before mQuestionIndex is advanced, so the analytics number is the 1-based number of
     * the answered question. On a wrong answer it also marks the correct button, found by id in
     * the clicked button's parent.
     */
    protected void onUserClickedAnswerUiAction(View checkedAnswer, boolean correct) {
        CustomButton checkedAnswerButton = (CustomButton) checkedAnswer;

        if (correct){
            SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizRightAnswer, mQuizId, (long) (mQuestionIndex+1));

            //setting drawable border for correct
            checkedAnswerButton.setBackgroundResource(R.drawable.quiz_answer_text_correct);
            checkedAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_correct_ic, 0, 0, 0);
        } else {
            SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizWrongAnswer, mQuizId, (long) (mQuestionIndex+1));

            //setting drawable border for wrong
            CustomButton correctAnswerButton = (CustomButton) ((View) checkedAnswer.
                    getParent()).findViewById(mCorrectAnswerViewId);

            checkedAnswerButton.setBackgroundResource(R.drawable.quiz_answer_text_wrong);
            checkedAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_wrong_ic, 0, 0, 0);

            //setting drawable border for correct
            correctAnswerButton.setBackgroundResource(R.drawable.quiz_answer_text_correct);
            correctAnswerButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_correct_ic, 0, 0, 0);
        }
    }

    /**
     * Adds one dot for question mQuestionIndex-1 and moves the timer to the slot after it.
     * Example: at index 3 the dot for mAnswersArray[2] is placed at 2*dot_diff + initial_leap and
     * the timer at 3*dot_diff.
     */
    private void drawQuestionDots(){
        if (mQuestionIndex > 0) {
            final int dot_diff = getResources().getDimensionPixelOffset(R.dimen.quiz_dot_diff);
            final int initial_leap = getResources().getDimensionPixelOffset(R.dimen.quiz_dot_initial_leap);
            //Draw dot
            ImageView answer_dot = new ImageView(this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins((mQuestionIndex-1)*dot_diff + initial_leap, 0, 0, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;
            boolean isCorrect = mAnswersArray[mQuestionIndex-1];
            if (isCorrect){
                answer_dot.setImageResource(R.drawable.quiz_progress_ic_answer_right);
            } else {
                answer_dot.setImageResource(R.drawable.quiz_progress_ic_answer_wrong);
            }
            answer_dot.setLayoutParams(lp);
            mQuizQuestionDotsContainer.addView(answer_dot, mQuestionIndex -1);
            mDotsDrawn++;
            //Move timer
            FrameLayout.LayoutParams ilp = (FrameLayout.LayoutParams)mQuizTimerContainer.getLayoutParams();
            ilp.setMargins(mQuestionIndex*dot_diff,0,0,0);
        }
    }

    /**
     * called when the time ran out and the user didnt answer the question.
     */
    protected void onUserPassedQuistion() {
        // Called from mTimer when the countdown ends, so no tick is pending here.
        if (TrainerApplication.getConfig().getSoundFxEnabled()) {
            createSound(R.raw.quiz_wrong_answer);
        }

        ViewGroup llAnswers = (ViewGroup) findViewById(R.id.answers_layout);
        if (llAnswers != null) {
            // Marks every child of the answers layout, hidden ones included: the correct id gets
            // the correct style and each other child the wrong style. Each child must be a
            // CustomButton for the cast.
            for (int i = 0; i < llAnswers.getChildCount(); i++) {
                CustomButton child = (CustomButton) llAnswers.getChildAt(i);
                if (child != null) {
                    if (child.getId() == mCorrectAnswerViewId) {
                        //setting drawable border for correct
                        child.setBackgroundResource(R.drawable.quiz_answer_text_correct);
                        child.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_correct_ic, 0, 0, 0);
                    } else {
                        //setting drawable border for wrong
                        child.setBackgroundResource(R.drawable.quiz_answer_text_wrong);
                        child.setCompoundDrawablesWithIntrinsicBounds(R.drawable.quiz_wrong_ic, 0, 0, 0);
                    }
                }
            }
        }

        mAnswersHolder.setEnabled(false);
        mPauseButton.setEnabled(false);

        // A timeout counts the same as a wrong answer in the results sent to the review stage.
        mAnswersArray[mQuestionIndex] = false;
        mQuestionIndex++;

        Handler handler = new Handler();
        // Waits 1000 ms, shorter than after a click, before showing the next question.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showCurrentQuestion();
            }
        }, 1000);
    }

    @Override
    protected String getAnalyticsPageName() {

        String categoryDisplayName = getCategory().getDisplayName();
        // The unit's position in its category is made 1-based, so the unit at index 2 in category
        // "Basics" gives "Basics 3 Quiz"; Locale.US keeps the digit format fixed.
        int categoryIndex = getCategory().getIndexOfUnit(getUnit().Metadata) + 1 ;
        return String.format(Locale.US, "%s %d Quiz", categoryDisplayName, categoryIndex);
    }

    @Override
    protected boolean pageHasAds() {
        return true;
    }
}
