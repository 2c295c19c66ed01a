/*
 * Introduces a unit's quiz: onStart creates the intro sound and registers a flow tracker that
 * reports the quiz being started, and onDestroy disables it. The quiz id sent with that event is
 * the unit's 1-based position in its category. The analytics page name is built from the category
 * name and that same position.
 */
package com.velbetec.speechtrainer.sp.ui;

import com.velbetec.analytics.enums.Action;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;

import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

/**
 * A {@link Activity} for the quiz intro UI
 */
public class SpQuizIntroUiActivity extends SpExerciseActivityBase {
    private static final String TAG = "SP_ST QuizIntro";

    public static final int RESULT_CODE_GO_QuizIntroUiActivity = getActivity_Go_ResultCode();
    private String mQuizId;
    /**
     * Flow stage id whose start counts as starting the quiz.
     */
    private final String ANALYTICS_START_QUIZ = "quiz";
    private FlowTrackable mQuizStartTracker;

    @Override
    protected void onStart() {
        super.onStart();
        // Position in the category, not the unit Id used by the level-complete and review screens;
        // e.g. the third unit gives "3".
        mQuizId = String.valueOf(getCategory().getIndexOfUnit(getUnit().Metadata) + 1);
        // A tracker is registered on every start and the previous one is disabled. QuizStart is sent
        // only when the "quiz" stage is started with an initializer.
        if (mQuizStartTracker != null) {
            mQuizStartTracker.setEnabled(false);
        }
        mQuizStartTracker = new FlowTrackable()
        {
            @Override
            public void trackStartFlow(String flowId, String initialStageId, String initializerId){}

            @Override
            public void trackStartStage(String stageId, String initializerId) {
                if (initializerId != null && stageId.equals(ANALYTICS_START_QUIZ)){
                    SpTrainerApplication.getAnalyticsProvider().sendQuizCategoryAction(Action.QuizStart, mQuizId, null);
                }
            }
        };
        FlowEngine.getEngine().registerFlowTracker(mQuizStartTracker);

        createSound(R.raw.intro);
    }

    @Override
    protected void onDestroy() {
        // Only the latest tracker needs disabling, since each start already disabled the one
        // before it.
        if (mQuizStartTracker != null) {
            mQuizStartTracker.setEnabled(false);
        }
        super.onDestroy();
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_QuizIntroUiActivity;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.quiz_intro;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getAnalyticsPageName() {
        String categoryName = getCategory().getDisplayName();
        int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;

        // Locale.US keeps the number in ASCII digits, e.g. "<category> 2 Quiz Intro".
        return  String.format(Locale.US, "%s %d Quiz Intro", categoryName, levelIndexInCategory) ;
    }

    @Override
    protected boolean pageHasAds() {
        return true;
    }
}
