/*
 * Plays the intro sound for a double-answer dialog and shows its layout. When the flow engine
 * moves on, it copies the BRANCH and unit id extras from the current intent to the next one. Both
 * fall back to -1 when absent, so the next stage always receives the same dialog position and
 * unit. The action is registered before the base onCreate runs.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Intent;
import android.os.Bundle;

import com.velbetec.speechtrainer.sp.R;

import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;

public class SpDoubleAnswerIntroUiActivity extends SpExerciseActivityBase {
    private static final String TAG = "SpDoubleAnswerIntroUiActivity";
    private static final int RESULT_CODE = getActivity_Go_ResultCode();

    private FlowEngine.NextIntentAction mIntentAction = new FlowEngine.NextIntentAction() {
        @Override
        public void onNextIntent(String workFlowId,
                                 String currentStageId, String event, Intent currentIntent, Intent nextIntent) {
            // Both extras are copied explicitly; without this, the next stage would lose which
            // dialog and unit to run.
            int position = currentIntent.getIntExtra("BRANCH", -1);
            long unitId = currentIntent.getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1);

            nextIntent.putExtra("BRANCH", position);
            nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", unitId);
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        createSound(R.raw.intro);
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.double_answer_intro;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {       
        setNextIntentAction(mIntentAction);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getAnalyticsPageName() {
        String categoryName = getCategory().getDisplayName();
        int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;
        return String.format(Locale.US, "%s %d Double Answer Dialog Intro", categoryName, levelIndexInCategory);
    }

}
