/*
 * Shows the results of a finished unit: its name and 1-based level in its category, the speaking
 * score, the quiz percentage, any earlier high score and a poster of the following unit. onStart
 * creates the level-complete sound, and onResume rebuilds every view from the current unit, the
 * category's unit list, shared preferences and the session score storage. On a subscription
 * license the next unit is withheld once the level reaches the subscribed limit for the category.
 * Each resume also replaces a flow tracker that reports moving on to the next level, and onDestroy
 * disables the last one.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.ui.utilities.ScoreAndProgressUtils;
import com.velbetec.speechtrainer.sp.ui.views.CustomTextView;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

/**
 * A {@link Activity} be shown after level completed
 */
public class SpLevelCompleteUiActivity extends SpUiActivityBase
{
    /**
     * The activity's tag
     */
    public static final String TAG = "SpLevelCompleteUiActivity";

    /**
     * Code returned for Activity results
     */
    public static final int RESULT_CODE = getActivity_Go_ResultCode();

    @Override
    protected void onStart() {
        super.onStart();

        createSound(R.raw.level_complete);
    }

    @Override
    protected int getThisActivityResultCode()
    {
        return RESULT_CODE;
    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.level_complete;
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    /**
     * Next unit to offer; stays null on the last unit and is reset to null when the subscription
     * limit is reached.
     */
    private UnitMetadata mNextMd;
    private ImageView mPoster;
    /**
     * Unit Id as text, sent with the next-level analytics event.
     */
    private String mQuizId;
    /**
     * Flow stage id whose start is reported as going to the next level.
     */
    private final String ANALYTICS_NEXT_LEVEL_EVENT = "shareLevelComplete";
    private FlowTrackable mNextLevelTracker;

    @Override
    protected void onResume() {
        super.onResume();
        final UnitMetadata md = getUnit().Metadata;
        TextView unitName = (TextView)findViewById(R.id.unit_name);
        final TextView total = (TextView)findViewById(R.id.total);
        unitName.setText(md.Name);
        mQuizId = String.valueOf(md.Id);
        TextView levelComplete = (TextView) findViewById(R.id.level_complete_txt);
        List<UnitMetadata> ctgMeta = UnitsProvider.getInstance().getAllUnitMetadata(getCategory());
        // 1-based, so it also equals the index of the following unit; e.g. with 5 units and this
        // one at index 2, level is 3 and ctgMeta.get(3) is the next.
        final int level = ctgMeta.indexOf(md) + 1;
        levelComplete.setText(getString(R.string.level_complete_format, level));


        CustomTextView speakingScore = ((CustomTextView)findViewById(R.id.speaking_score));

        final int score = ScoreAndProgressUtils.getUnitScore((SpeakingV3Unit)getUnit());

        // Stored per unit id; the default 0 means no earlier score and selects the else branch
        // below.
        final int lastScore = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getInt("com.velbetec.speechtrainer.sp.LEVEL_LAST_SCORE_" + String.valueOf(md.Id), 0);

        if (lastScore != 0){
            final ImageView lastHighScore = (ImageView)findViewById(R.id.high_score_stars_grade);
            final TextView highScoreText = (TextView) findViewById(R.id.high_score_text);
            // The stars drawable shows the earlier score through its level.
            lastHighScore.getDrawable().setLevel(lastScore);

            // A worse run than before blanks the total text.
            if (score < lastScore){
                total.setText("");
            }

            // An equal or better run hides the old high score and its caption.
            if (lastScore <= score){
                lastHighScore.setVisibility(View.GONE);
                highScoreText.setVisibility(View.GONE);
            }
        }
        else {
            // INVISIBLE rather than GONE keeps the notification's space in the layout.
            findViewById(R.id.high_score_notification).setVisibility(View.INVISIBLE);
        }

        speakingScore.getCompoundDrawables()[1].setLevel(score);
        CustomTextView quizPercent = ((CustomTextView)findViewById(R.id.quiz_percent));
        QuizGrades qg = SpTrainerApplication.getSessionsScoresStorage().getQuizScores(md);
        // Percent of quiz answers correct, e.g. 7 of 10 shows 70%; %.0f rounds to a whole number.
        quizPercent.setText(String.format("%.0f%%", 100.0f * qg.CorrectAnswers / qg.TotalQuestions));
        total.getCompoundDrawables()[1].setLevel(score);

        // Has next
        if (level < ctgMeta.size())
        {
            // Because level is 1-based, this index is the unit after the current one.
            mNextMd = ctgMeta.get(level);

            mPoster = (ImageView)findViewById(R.id.next_unit_poster);
            Picasso.with(this)
            .load(mNextMd.PosterImageUrl)
            .placeholder(R.drawable.unit_missing_image)
            .into(mPoster);

            // Check subscription
            if (SpTrainerApplication.getUserData()
                    .getLicenseType().equals(UserDataManager.LicenseType.SUBSCRIPTION))
            {

                // Maps a category id to the number of units the subscription allows in it.
                Map<Long, Long> subscription = SpTrainerApplication.getUserData().getSubscription();
                Long lastUnit = subscription.get(getCategory().getId());

                // E.g. with a limit of 3, finishing level 3 or later turns the button into next
                // week and drops the next unit.
                if (level >= lastUnit)
                {
                    ((Button) findViewById(R.id.next_level)).setText(getString(R.string.next_week));
                    mNextMd = null;
                }
            }
        }


        // A new tracker is registered on every resume and the previous one is disabled. It reports
        // QuizGoToNext only for the next-level stage when that stage has an initializer.
        if (mNextLevelTracker != null) {
            mNextLevelTracker.setEnabled(false);
        }
        mNextLevelTracker = new FlowTrackable()
            {
                @Override
                public void trackStartFlow(String flowId,
                                            String initialStageId,
                                            String initializerId) {
                }

                @Override
                public void trackStartStage(String stageId, String initializerId) {
                    // Only starts of the next-level stage that carry an initializer are reported.
                    if (initializerId != null && stageId.equals(ANALYTICS_NEXT_LEVEL_EVENT)){
                        SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizGoToNext, mQuizId, null);
                    }
                }
            };
        FlowEngine.getEngine().registerFlowTracker(mNextLevelTracker);
    }

    @Override
    protected void onDestroy() {
        // Only the latest tracker needs disabling here, since each resume already disabled the one
        // before it.
        if (mNextLevelTracker != null) {
            mNextLevelTracker.setEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    protected String getAnalyticsPageName() {
        return "Level Complete";
    }

    @Override
    protected boolean pageHasAds() {
        return true;
    }
}
