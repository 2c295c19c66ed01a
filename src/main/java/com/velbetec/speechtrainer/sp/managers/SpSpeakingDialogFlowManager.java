package com.velbetec.speechtrainer.sp.managers;

import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.InteractiveDialogStepManager;
import com.velbetec.speechtrainer.managers.SpeakingDialogFlowManager;
import com.velbetec.speechtrainer.session.Session;

/**
 * VelbeTec dialog-flow manager: in addition to the base info it holds the branch
 * needed to choose the right dialog branches
 *
 */
public class SpSpeakingDialogFlowManager extends SpeakingDialogFlowManager
{

    public SpSpeakingDialogFlowManager(DialogFlowUi ui, long unitId, int branch)
    {
        super(ui,unitId);
        this.branch = branch;
    }

    /**
     * Fixed for the whole flow, and handed to every step manager it creates.
     */
    private final int branch;

    @Override
    protected InteractiveDialogStepManager createStepManager(int totalStepsCount, int stepIndex)
    {
        // Reads the static live-session node and storage path, so a live session must already be
        // set when a step manager is created.
        return new SpInteractiveDialogStepManager(mUnit, branch, mUi, mAudioInputWorker, Session.CurrentLiveSessionDeviceNode, Session.CurrentLiveSession.getSessionStoragePath(), mTotalStepsCount,mStepIndex);
    }
}
