/*
 * Shows one unit's menu: its poster and name, up to nine practice tiles, and a quiz button. Tiles
 * open in order, up to one past the last dialog number in the scores storage. Clicking an open
 * tile asks the FlowEngine to skip to the matching stage and starts it; clicking a locked tile
 * only sends an analytics event. onStart reads the last dialog number before building the tiles.
 * onResume checks that the dialog media file exists and shakes the item to do next. The activity
 * is a sync listener from onCreate to onDestroy, and each successful sync rebuilds the tiles and
 * the quiz button.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.ProgressSyncTask;
import com.velbetec.speechtrainer.session.QuizGrades;
import com.velbetec.speechtrainer.session.ScoresStorageManager;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.sqlite.repositories.ScoresRepository;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;

public class SpUnitMenuUiActivity extends SpUiActivityBase implements ProgressSyncTask.SyncListener {
    private static final String TAG = "SP_ST SpUnitMenuUiActivity";

    public static final String  LAST_DIALOG_POSITION = "LAST_DIALOG_POSITION";

    public static final String  BRANCH              = "BRANCH";
    /**
     * Tile position that routes to the "doubleAnswerIntro" stage; positions 1 to 7 go to
     * "unitDialog" and position 0 goes to "unitPreview".
     */
    public static final int     DOUBLE_ANSWER_INDEX = 8;

    public static final int     RESULT_CODE_GO_SpUnitMenuUiActivity = getActivity_Go_ResultCode();

    /**
     * Number of tiles createTableRows looks up by the tags "0" to "8". Each tag must match a
     * Button in the layout, because the lookup result is used with no null check.
     */
    private static final int    COUNT = 9;

    private int                 mLastDialogNumber;
    /**
     * One unlock flag per tile, rebuilt by each createTableRows call and read by the click
     * listener at click time.
     */
    protected boolean[]         mClickables;

    /** id of lesson used in analytics **/
    protected String		    mLessonId;
    protected String            mType;

    private TableLayout         mUnitMenuTiles;

    /**
     * When the flow moves on to the "quizIntro" stage, adds the quiz title to the outgoing intent.
     */
    private FlowEngine.NextIntentAction mIntentAction = new FlowEngine.NextIntentAction() {
        @Override
        public void onNextIntent(String flowId, String nextStageId, String initializerId, Intent previousIntent, Intent nextIntent) {
            if ("quizIntro".equals(nextStageId)) {
                nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_TITLE", getText(R.string.icon_quiz));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNextIntentAction(mIntentAction);
        super.onCreate(savedInstanceState);

        // The intent must carry extras; if getExtras() returns null, this throws.
        mType = getIntent().getExtras().getString("com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE");

        // Paired with the removal in onDestroy so that finished sync callbacks stop reaching a
        // destroyed activity.
        SpTrainerApplication.getLmsConnector().addSyncProgressListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        SpLog.i(TAG, "Starting unit menu");
        mUnitMenuTiles = (TableLayout)findViewById(R.id.unit_tiles);
        ScoresStorageManager scoresStorage = SpTrainerApplication.getSessionsScoresStorage();
        UnitMetadata md = getUnit().Metadata;
        mLessonId = String.valueOf(md.Id);
        // Must be set before createTableRows, which uses it to decide which tiles are enabled.
        mLastDialogNumber = scoresStorage.getLastDialogNumber(md);

        createTableRows();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ImageView unitPreview = (ImageView) findViewById(R.id.unit_preview_image);
        TextView unitNameTextView = (TextView) findViewById(R.id.unit_name);

        // The static live session is cleared each time the menu comes to the front.
        Session.CurrentLiveSession = null;

        Unit unit = getUnit();

        Picasso.with(this).load(unit.Metadata.PosterImageUrl)
            .placeholder(R.drawable.unit_missing_image)
            .into(unitPreview);

        unitNameTextView.setText(unit.Metadata.Name);

        setQuizButtonAppearance();

        UnitMetadata md = getUnit().Metadata;
        boolean go = true;
        // Only dialog units are checked. If the preview video or audio file is missing, the unit
        // is reported with onBadUnit("catalog") and no hint animation runs.
        if (getUnit() instanceof Unit.IDialogable) {
            ListeningDialog listeningDialog = ((Unit.IDialogable)getUnit()).getDialog();
            Uri previewAsset;
            if (listeningDialog.DialogMedia.IsVideo) {
                previewAsset = listeningDialog.DialogMedia.Video;
            }
            else{ //is audio
                previewAsset = listeningDialog.DialogMedia.Audio;
            }
            File file = new File(previewAsset.getPath());
            if(!file.exists()){
                go = false;
                onBadUnit("catalog");
            }
        }


        if(go) {
            boolean isQuizOpen = SpTrainerApplication.getSessionsScoresStorage().isQuizOpen(md);
            View viewToAnimate = null;
            // An open quiz with no grade shakes the quiz button, and an open quiz that already has
            // a grade shakes nothing. Otherwise the next tile shakes: a last dialog number of 2
            // targets the tile tagged "3". Past tag "8" the lookup returns null and nothing moves.
            if(isQuizOpen){
                QuizGrades lastQuizGrade = SpTrainerApplication.getSessionsScoresStorage().getQuizScores(md);

                if(lastQuizGrade == null) {
                    viewToAnimate = findViewById(R.id.quiz_info);
                }
            }
            else {
                int lastDialog = SpTrainerApplication.getSessionsScoresStorage().getLastDialogNumber(md);
                viewToAnimate = mUnitMenuTiles.findViewWithTag(String.valueOf(lastDialog + 1));
            }

            if (viewToAnimate != null) {
                Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.shake_horizontal);
                viewToAnimate.startAnimation(anim1);
            }
        }

        // The DOUBLE_DIALOG extra is removed so that it is acted on only once.
        if (getIntent().getBooleanExtra("DOUBLE_DIALOG", false)) {
            getIntent().removeExtra("DOUBLE_DIALOG");
        }
    }

    private void setQuizButtonAppearance(){
        UnitMetadata md = getUnit().Metadata;
        boolean isQuizOpen = SpTrainerApplication.getSessionsScoresStorage().isQuizOpen(md);

        Button quizButton = (Button)findViewById(R.id.quiz_info);
        // The quiz button is disabled until the storage reports the quiz as open.
        quizButton.setEnabled(isQuizOpen);

        if(isQuizOpen){
            QuizGrades lastQuizGrade = SpTrainerApplication.getSessionsScoresStorage().getQuizScores(md);
            // Selected state marks that the quiz has a stored grade.
            quizButton.setSelected(lastQuizGrade != null);
            if(lastQuizGrade!=null){
                // Example: 7 correct out of 10 gives 70, which becomes the background drawable's
                // level. A TotalQuestions of 0 makes the float division infinite or NaN, which the
                // int cast turns into Integer.MAX_VALUE or 0.
                int percentage = (int)(100 * (float)lastQuizGrade.CorrectAnswers / lastQuizGrade.TotalQuestions);
                quizButton.getBackground().setLevel(percentage);
            }
        }
    }

    @Override
    public void onSyncFinished(boolean success) {
        // After a failed sync the tiles and quiz button are left as they were.
        if (success) {
            mLastDialogNumber = SpTrainerApplication.getSessionsScoresStorage().getLastDialogNumber(getUnit().Metadata);
            createTableRows();
            setQuizButtonAppearance();
        }
    }

    @Override
    protected void onDestroy() {
        SpTrainerApplication.getLmsConnector().removeSyncProgressListener(this);
        super.onDestroy();
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_SpUnitMenuUiActivity;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.unit_menu_layout;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onBackClicked(View v) {
        Unit unit = getUnit();
        SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickBackLesson, unit.Metadata.Name, null);
        super.onBackClicked(v);
    }

    protected void createTableRows() {

        // Requires the unit to be a SpeakingV3Unit, or the cast throws.
        int maxTileOptions = ScoresRepository.getNumDialogPracticesForUnit((SpeakingV3Unit) getUnit());

        mClickables = new boolean[COUNT];

        for (int i = 0; i < COUNT; ++i) {

            Button tile = (Button)mUnitMenuTiles.findViewWithTag(String.valueOf(i));
            // Example: with 5 practices, tiles 0 to 5 (the listening tile plus five dialogs) are
            // shown and tiles 6 to 8 are hidden.
            tile.setVisibility(i <= maxTileOptions ? View.VISIBLE : View.GONE);
            // Example: with a last dialog number of 2, tiles 0 to 3 are enabled and the rest are
            // locked.
            boolean enabled = i <= mLastDialogNumber + 1;
            tile.setEnabled(enabled);

            mClickables[i] = enabled;

            // Tile 0 is the listening tile and has no score to show.
            if (i > 0) {
                setAppearance(i, tile);
            }

            // Listeners are set on locked tiles as well, so that clicks on them can still be
            // reported.
            setFunctionality(i, tile);
        }
    }

    protected void setFunctionality(final int position, View v) {

        final SpeakingV3Unit unit = (SpeakingV3Unit)getUnit();

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at click time, so a rebuild after a sync takes effect right
                // away.
                if (!mClickables[position]) {
                    SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickLockedSpeakItem , mLessonId, unit.Metadata.Id);
                    return;
                }
                Intent nextIntent;
                int total = ScoresRepository.getNumDialogPracticesForUnit(unit);

                if (position==0) {
                    nextIntent = FlowEngine.getEngine().skipToStage(SpUnitMenuUiActivity.this, getIntent(), "unitPreview");
                    nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_TITLE", getText(R.string.icon_listen));
                    SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.ListeningActionListen , mLessonId, unit.Metadata.Id);
                } else if (position < DOUBLE_ANSWER_INDEX) {
                    nextIntent = FlowEngine.getEngine().skipToStage(SpUnitMenuUiActivity.this, getIntent(), "unitDialog");
                    nextIntent.putExtra(BRANCH, position);
                    // The title reads the dialog label followed by position out of total, for
                    // example "3/5".
                    nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_TITLE", String.format("%s %d/%d", getText(R.string.icon_dialog), position, total));
                    SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionSpeak , mLessonId, unit.Metadata.Id);
                } else {
                    // COUNT keeps positions below 9, so this branch only returns if more tiles are
                    // added.
                    if (position != DOUBLE_ANSWER_INDEX) {
                        return;
                    }
                    nextIntent = FlowEngine.getEngine().skipToStage(SpUnitMenuUiActivity.this, getIntent(), "doubleAnswerIntro");
                    nextIntent.putExtra(BRANCH, position);
                    nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_TITLE", String.format("%s %d/%d", getText(R.string.icon_dialog), position, total));
                    SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionSpeak , mLessonId, unit.Metadata.Id);
                }

                // Starts the chosen stage with request code 1, and shows special interstitials if
                // the branding asks for them.
                FlowEngine.getEngine().startFlowIntent(SpUnitMenuUiActivity.this, nextIntent, 1, SpTrainerApplication.getBranding().showSpecialInterstitials(v.getContext()));
            }
        });
    }

    private void setAppearance(final int position, final View v) {

        // Repeats the enabling rule, so only unlocked tiles show a score. The score is rounded up
        // before it becomes the drawable level: 72.3 becomes 73.
        if (v.isEnabled() && position <= mLastDialogNumber + 1) {
            double roundedScore = TrainerApplication.getSessionsScoresStorage().getScoreForDialog(getUnit().Metadata, position);
            int score = (int) Math.ceil(roundedScore);

            v.getBackground().setLevel(score);
        }
    }

    @Override
    protected String getAnalyticsPageName() {
        String categoryName = getCategory().getDisplayName();
        // The unit index is zero-based, so 1 is added: the first unit gives "<category> 1 Level
        // Menu". Locale.US keeps the digits ASCII.
        int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;
        return String.format(Locale.US, "%s %d Level Menu", categoryName, levelIndexInCategory);
    }

    @Override
    protected boolean pageHasAds() {
        return true;
    }

}
