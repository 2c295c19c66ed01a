/*
 * Shows the screen that follows a completed unit: the level number and category, the user's
 * picture and name, a poster for the next unit, and a share button. onResume finds the next unit
 * in the category's unit list and stores it in mNextMd. The flow engine then reads mNextMd through
 * mNextAction to tell the next stage which unit to open. Each resume also replaces the analytics
 * tracker for the next-level button, and onDestroy disables the last one.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.ProfilePictureView;
import com.velbetec.analytics.enums.Action;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.ui.utilities.FbShareUtils;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

public class SpShareLevelCompleteUiActivity extends SpUiActivityBase {

	private String						mShareText;
	private boolean mHasProfilePic;
	private File mProfilePicFile;
	public static final String TAG = "SpShareLevelCompleteUiActivity";

	public static final int RESULT_CODE = getActivity_Go_ResultCode();
	private ImageView mPoster;
	private UnitMetadata mNextMd;
	private String mUserName;
	private final String ANALYTICS_NEXT_LEVEL = "catalog";
	private FlowTrackable mNextLevelTracker;
	/**
	 * Adds the next unit id and the current category id only when the transition comes from
	 * "next_level" and a next unit is set. When mNextMd is null (the last unit, or a unit past the
	 * subscription) the next intent gets no extras.
	 */
	private FlowEngine.NextIntentAction mNextAction= new FlowEngine.NextIntentAction() {			
		@Override
		public void onNextIntent(String flowId, String nextStageId, String initializerId, Intent previousIntent, Intent nextIntent) {
			if ("next_level".equals(initializerId) && mNextMd!= null) {
				nextIntent.putExtra("com.velbetec.speechtrainer.sp.OPEN_UNIT_ID_KEY", mNextMd.Id);
				nextIntent.putExtra("com.velbetec.speechtrainer.sp.OPEN_CATEGORY_ID_KEY", getCategory().getId());
			}			
		}
	};

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.share_level_complete;
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action is set before the base onCreate runs. mNextMd is still null at this point and
		// is filled in later by onResume.
		setNextIntentAction(mNextAction);		
		super.onCreate(savedInstanceState);
		initClassVariables();
	}

	private void initClassVariables() {
		// Whether a saved profile image exists is checked once per creation. onResume uses this
		// flag to decide whether to load the file.
		mProfilePicFile = new File(TrainerApplication.getConfig().getProfileFilePath());
		mHasProfilePic = mProfilePicFile.exists();
	}
	
	@Override	
	protected void onResume() {
		super.onResume();		
		
		UnitMetadata md = getUnit().Metadata;
		List<UnitMetadata> ctgMeta = UnitsProvider.getInstance().getAllUnitMetadata(getCategory());
		
		//set up the next unit image if exists
		int level = ctgMeta.indexOf(md) + 1;
		if (level < ctgMeta.size()) {			
			mNextMd = ctgMeta.get(level);
			mPoster = (ImageView) findViewById(R.id.next_unit_poster);
			if (!TextUtils.isEmpty(mNextMd.PosterImageUrl)) {
				Picasso.with(this)
						.load(mNextMd.PosterImageUrl)
						.placeholder(R.drawable.unit_missing_image)						
						.into(mPoster);
			}
			// The subscription map gives a unit limit per category id. With a limit of 3 and level
			// 3, the button shows the next-week caption, and clearing mNextMd stops mNextAction
			// from adding the open-unit extras.
			if(SpTrainerApplication.getUserData().getLicenseType().equals(UserDataManager.LicenseType.SUBSCRIPTION)) {
				//if the next unit is beyond the subscribed units, change button caption to indicate next week start, and cancel the next level jump
				Map<Long, Long> subscription = SpTrainerApplication.getUserData().getSubscription();
				Long lastUnit = subscription.get(getCategory().getId());
				if(level >= lastUnit) {
					Button nextLevelButton = (Button)findViewById(R.id.next_level);
					nextLevelButton.setText(getString(R.string.next_week));
					mNextMd = null;
				}
			}
		}
		
		ProfilePictureView fbPic =  (ProfilePictureView)findViewById(R.id.share_level_fb_profile_pic); 
		ImageView userProfileImage = (ImageView)findViewById(R.id.share_level_user_profile_pic);
		// A Facebook user gets the Facebook picture. Otherwise the local view is shown, and it is
		// loaded from the file only if the file existed at creation.
		if(FacebookUtilities.fbUser != null) { 
			fbPic.setVisibility(View.VISIBLE);
			userProfileImage.setVisibility(View.GONE);
			fbPic.setProfileId(FacebookUtilities.fbUser.getId());
		}
		else
		{
			fbPic.setVisibility(View.GONE);
			userProfileImage.setVisibility(View.VISIBLE);
			if(mHasProfilePic){ 	  	  
				Picasso.with(getApplicationContext()).load(mProfilePicFile).placeholder(R.drawable.default_profile_pic).into(userProfileImage);
			}
		}
		
		TextView username = ((TextView)findViewById(R.id.user_name));	  
		String userAlias = SpTrainerApplication.getConfig().getUserAlias();
		if(mVelbeTecUtils.isEmailFormat(userAlias)){
			userAlias = userAlias.split("@")[0];
		}
		username.setText(userAlias);
		mUserName = username.getText().toString();
		
		//set up the completed level title
		TextView completedLevel = (TextView)findViewById(R.id.completed_level);
		// The same string is shown as the title and later posted by onShareClicked, so the shared
		// text matches the screen.
		mShareText = getString(R.string.level_complete_share_format, level, getCategory().getDisplayName());
		completedLevel.setText(mShareText);		 
		
		// register flow trackable for Analytics to know when the next level button was pressed;
		// the previous resume's one is disabled, so that trackers never stack
		if (mNextLevelTracker != null) {
			mNextLevelTracker.setEnabled(false);
		}
		// Sends the go-to-next event only when the "catalog" stage starts with a non-null
		// initializer.
		mNextLevelTracker = new FlowTrackable() {			
			@Override
			public void trackStartStage(String stageId, String initializerId) {
				if (initializerId != null && stageId.equals(ANALYTICS_NEXT_LEVEL)) {
						SpTrainerApplication.getAnalyticsProvider().sendLevelCategoryAction(Action.QuizGoToNext, mUserName, null);										
				}
				
			}
			@Override
			public void trackStartFlow(String flowId, String initialStageId, String initializerId) {				
			}
		};
		FlowEngine.getEngine().registerFlowTracker(mNextLevelTracker);
	}	

	@Override
	protected void onDestroy() {
		if (mNextLevelTracker != null) {
			mNextLevelTracker.setEnabled(false);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result to the active Facebook session so that a login or share started here
		// can complete.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	public void onShareClicked(View v) {
		SpTrainerApplication.getAnalyticsProvider().sendLevelCategoryAction(Action.QuizShareLevelSuccess, mUserName, null);
		String linkUrl = getString(R.string.site_url);
		UnitMetadata md = getUnit().Metadata;
		// Shares the poster and name of the completed unit, not the next one.
		FbShareUtils.publishStory(this, mShareText, linkUrl, md.PosterImageUrl, md.Name);
	}
	
	@Override
	protected String getAnalyticsPageName() {
		String categoryName = getCategory().getDisplayName();
		// Uses the 1-based unit index, so index 2 in a category shown as "Animals" gives "Animals
		// 3 Level Share". Locale.US keeps the number format the same on every device.
		int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) +1;
		return String.format(Locale.US, "%s %d Level Share", categoryName, levelIndexInCategory);
	}
	
	@Override
	protected boolean pageHasAds(){
		return true;
	}
	
}
