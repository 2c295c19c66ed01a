/*
 * Shows the results after one dialog practice of a unit, driven by the live session and intent
 * extras. onStart loads the unit poster and sets the star grade from the session grade. It also
 * shows how this score compares with any earlier high score passed in the intent, and counts
 * sentences that scored below 3. It records the session score once per instance, then plays a
 * sound. onResume relabels the next button on the unit's last dialog. The flow-engine action
 * carries the dialog number forward when the user chooses to retry or improve.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.sqlite.repositories.ScoresRepository;
import com.velbetec.speechtrainer.sp.ui.utilities.FbShareUtils;
import com.velbetec.speechtrainer.sp.ui.views.CustomTextView;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;

public class SpDialogReviewUiActivity extends SpExerciseActivityBase {
	
	private static final String TAG = "SP_ST SpDialogReviewUiActivity";
	public static final String LAST_HIGH_SCORE = "com.velbetec.speechtrainer.sp.LAST_HIGH_SCORE";

    private int mDialogNumber;    
    private Button mNextButton;
    private boolean mScoreRecorded = false;

    public final static int RESULT_CODE_GO_SpDialogReviewUiActivity = getActivity_Go_ResultCode();

    /**
     * For "retry" and "dialog_improve", the current dialog number is forwarded as BRANCH so the
     * next stage replays the same dialog. Any other event drops a DOUBLE_DIALOG extra if it is set
     * to true.
     */
    private FlowEngine.NextIntentAction mNextIntentAction = new FlowEngine.NextIntentAction() {
        @Override
        public void onNextIntent(String workFlowId, String currentStageId, String event, Intent currentIntent, Intent nextIntent) {
            if ("retry".equals(event)) {
                nextIntent.putExtra("BRANCH", mDialogNumber);
            }
            else if ("dialog_improve".equals(event)){
                nextIntent.putExtra("BRANCH", mDialogNumber);
            }
            else {
                if (nextIntent.getBooleanExtra("DOUBLE_DIALOG", false))
                    nextIntent.removeExtra("DOUBLE_DIALOG");
            }
        }
    };
	
    public void onShareClicked(View v) {
        String name = getString(R.string.user_post_title);
        // Sharing happens only when the post title resource is non-empty.
        if(! TextUtils.isEmpty(name)){
            String link = getString(R.string.site_url);
            String picture = getString(R.string.share_pic_url);
            String description = getUnit().Metadata.Name;
            FbShareUtils.publishStory(this, name, link, picture, description);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setNextIntentAction(mNextIntentAction);
        super.onCreate(savedInstanceState);
    }

    @Override
	protected void onStart() {
		super.onStart();

		// -1 when the intent carries no BRANCH.
		mDialogNumber = getIntent().getIntExtra("BRANCH", -1);

        long unitId = getIntent().getLongExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", -1);
        UnitMetadata unitMD =  UnitsProvider.getInstance().getUnitMetadata(unitId);
        ImageView unitImage = (ImageView) findViewById(R.id.unit_image);
        // The image is requested only when PosterImage is non-empty, and the placeholder shows
        // while it loads.
        if (!TextUtils.isEmpty(unitMD.PosterImage)) {
            Picasso.with(this)
                    .load(unitMD.PosterImageUrl)
                    .placeholder(R.drawable.unit_missing_image)
                    .into(unitImage);
        }
        
        Session currentSession = Session.CurrentLiveSession;
        // Rounded up, so a grade of 2.1 displays as 3 stars, and only a grade of exactly 0 stays
        // 0.
        int score = (int) Math.ceil(currentSession.getSessionGrade());
        
        int tipCount = 0;
        // Counts the sentences scored below 3; for scores 4, 2 and 1 the count is 2.
        for (UserDialogNodeScores userScore : currentSession.getUserBranch()) {
            if (userScore.SentenceScore < 3)
                tipCount++;
        }
        
        mNextButton = (Button) findViewById(R.id.dialog_next);
        
        int lastScore = getIntent().getIntExtra(LAST_HIGH_SCORE, 0);
        ImageView dialogStars = (ImageView) findViewById(R.id.dialog_stars_grade);
        TextView titleHighScore = (CustomTextView) findViewById(R.id.user_feedback);
        TextView numOfSentencesWithLowGradeImage = (TextView) findViewById(R.id.low_grade_sentences_num);
        // A last score of 0 means there is no earlier high score, so the notification is hidden.
        if (lastScore != 0) {
            ImageView previousHighScoreStars = (ImageView) findViewById(R.id.high_score_stars_grade);
            previousHighScoreStars.getDrawable().setLevel(lastScore);
            // The high-score feedback stays visible when the current score ties or beats the
            // previous one.
            if(lastScore > score){
                titleHighScore.setVisibility(View.INVISIBLE);
            }
        }
        else {
        	findViewById(R.id.high_score_notification).setVisibility(View.GONE);        	
        }
        
        //Record the score into current session scores
        if (!mScoreRecorded) {
            mScoreRecorded = true;
            TrainerApplication.getSessionsScoresStorage().addSessionData(currentSession, mDialogNumber);
            
            TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());
        }

        // Only a score of 0 plays the bad-job sound.
        if (score == 0)
            createSound(R.raw.dialog_bad_job);
        else
            createSound(R.raw.dialog_good_job);

        dialogStars.getDrawable().setLevel(score);	           

        if (tipCount > 0)
            numOfSentencesWithLowGradeImage.setText(Integer.toString(tipCount));
        else {
        	// With no low-scoring sentences, the counter is hidden rather than showing 0.
        	numOfSentencesWithLowGradeImage.setVisibility(View.INVISIBLE);
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
        // mNextButton is assigned in onStart, which runs before onResume. When this is the unit's
        // last dialog practice, the next button shows the quiz label.
        if (mDialogNumber == ScoresRepository.getNumDialogPracticesForUnit((SpeakingV3Unit)getUnit()))
            mNextButton.setText(R.string.icon_quiz);
    }

   @Override 
   protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
      super.onActivityResult(requestCode, resultCode, data);
      // Forwards results to the Facebook session so a login started by onShareClicked can
      // complete.
      com.facebook.Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
   } 

   @Override
   protected int getThisActivityResultCode() {
       return RESULT_CODE_GO_SpDialogReviewUiActivity;
   }

   @Override
   protected int getContentViewResourceId() {
       return R.layout.dialog_review_layout;
   }

   @Override
   protected String getTag() {
       return TAG;
   }

   @Override
   protected String getAnalyticsPageName() {
       String categoryName = getCategory().getDisplayName();
       // The index is 0-based and is shifted by 1 for display, so the second unit yields
       // "<category> 2 Dialog Complete <n>".
       int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;
       return String.format(Locale.US, "%s %d Dialog Complete %d", categoryName, levelIndexInCategory, mDialogNumber);
   }

}
