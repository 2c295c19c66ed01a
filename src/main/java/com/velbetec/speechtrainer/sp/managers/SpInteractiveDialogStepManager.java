/*
 * Restricts which user replies a dialog step offers, based on the branch number passed in by
 * SpSpeakingDialogFlowManager and the step index inherited from the base manager. Branch 8 keeps
 * every option, and branch 0 always takes the first option. Any other branch picks one option per
 * step from the bits of branch minus one.
 */
package com.velbetec.speechtrainer.sp.managers;

import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.InteractiveDialogStepManager;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

public class SpInteractiveDialogStepManager extends InteractiveDialogStepManager
{

    public SpInteractiveDialogStepManager(Unit unit,int branch,DialogFlowUi ui, AudioInputWorker audioInputWorker, DialogNodeDeviceSide deviceStep, String sessionDirectory, int totalStepsCount, int stepIndex)
    {
        super(unit, ui, audioInputWorker, deviceStep, sessionDirectory, totalStepsCount, stepIndex);
        this.branch = branch;
    }

    private int branch;

    private static final int LAST_BRANCH_NUM = 8;

    @Override
    protected DialogNodeUserSide[] getUserSideOptions(DialogNodeDeviceSide DeviceStep)
    {
        // Example: branch 6 gives 5, binary 101, so step 1 takes option 1, step 2 takes option 0
        // and step 3 takes option 1. Each index is clamped to the last option, so a step with a
        // single option always yields index 0.
        if (branch == LAST_BRANCH_NUM)
            return DeviceStep.UserOptions;

        // each bit of (branch - 1) picks the user option for one step
        if (DeviceStep.UserOptions.length > 0)
            return new DialogNodeUserSide[] { DeviceStep.UserOptions[Math.min(branch == 0 ? 0 : ((branch - 1) >>> (mStepIndex-1)) & 1, DeviceStep.UserOptions.length - 1)] };

        // An empty options array is returned as is, since there is nothing to pick.
        return DeviceStep.UserOptions;
    }
}
