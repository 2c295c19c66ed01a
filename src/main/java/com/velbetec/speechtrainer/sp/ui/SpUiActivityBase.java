/*
 * Base class for the trainer's activities. onCreate sets up the window and layout, then takes one
 * of two paths. If an LMS session must be renewed, it finishes and restarts the application.
 * Otherwise it creates the dialog list and utilities, picks the entry animation and registers the
 * activity with the FlowEngine. It then resolves the unit and category from intent extras and may
 * add a banner ad. Later lifecycle callbacks track whether the activity is in the foreground and
 * pause, resume or destroy the ad view, while onPause releases any playing sound. Subclasses
 * supply the layout id, log tag and result code, and may override the ads, LMS session and
 * analytics hooks.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.AlarmReceiver;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.utilities.VelbeTecUtils;
import com.velbetec.speechtrainer.ui.helpers.IDialogHolder;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitMetadata;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.ArrayList;

import org.welmemex.flowengine.FlowEngine;

/**
 * Defines custom functionality for all of the app's activities.
 */
public abstract class SpUiActivityBase extends FragmentActivity implements
		IDialogHolder {

	/**
	 * Intent extra keys; ids are read with a default of -1, so only non-negative ids are looked
	 * up.
	 */
	public final static String KEY_CATEGORY_ID = "com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID";
	public static final String KEY_CATEGORY_TYPE = "com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE";
	public final static String KEY_UNIT_ID = "com.velbetec.speechtrainer.sp.KEY_UNIT_ID";

	/**
	 * True between onResume and onPause, so it reports whether the activity is in the foreground.
	 */
	private boolean mIsActivityAlive = false;

	/**
	 * Filled by addActiveDialog. It is null before the normal onCreate path runs, after a restart
	 * in onCreate and after dismissActiveDialogs, and in each of those cases added dialogs are
	 * dropped.
	 */
	private ArrayList<Dialog> activeDialogs;

	/**
	 * onCreate passes this value to registerStageActions, so a subclass must call
	 * setNextIntentAction before super.onCreate for it to be registered.
	 */
	private FlowEngine.NextIntentAction mNextIntentAction = null;

	protected VelbeTecUtils mVelbeTecUtils = null;

	/**
	 * The current unit for the activity, if any.
	 */
	private Unit mUnit;

	/**
	 * Like mUnit, resolved from KEY_CATEGORY_ID in both onCreate and onResume.
	 */
	private Category mCategory;

	/**
	 * Only initBannerAd creates it, so it stays null unless a banner was built, and every
	 * lifecycle call checks for null first.
	 */
	protected AdView mAdMobAdView;

	@Override
	public boolean onSearchRequested() {
		// Disable search
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A non-positive id skips setContentView, so the subclass can set its own view.
		int resourceId = this.getContentViewResourceId();
		if (resourceId > 0)
			this.setContentView(resourceId);

		// renew LMS session?
		if (isLmsSessionRequired()
				&& TrainerApplication.getLmsConnector()
						.shouldRenewSession(this)) {
			SpLog.i(getTag(), "Session was open for too long. Restarting.");
			// The restart path skips all remaining setup, leaving activeDialogs and mVelbeTecUtils
			// null.
			finish();
			TrainerApplication.restart();
		} else {
			activeDialogs = new ArrayList<Dialog>();

			mVelbeTecUtils = new VelbeTecUtils(this
					.getApplicationContext());

			// The flow engine sets this extra for backward moves, which get the exit (left to
			// right) animation; forward moves slide right to left.
			if (this.getIntent().getBooleanExtra(
					"org.welmemex.flowengine.KEY_PENDING_TRANSITION_SHOULD_EXIT", false)) {
				this.overridePendingTransitionExit();
			} else {
				this.overridePendingTransition(R.anim.slide_right_to_left,
						R.anim.slide_right_to_left_exit);
			}

			FlowEngine.getEngine().registerStageActions(this, getIntent(),
					mNextIntentAction);

			// The default of -1 means no unit, while an id of 0 is still looked up.
			long unitId = getIntent().getLongExtra(KEY_UNIT_ID, -1);
			if (unitId >= 0) {
				mUnit = UnitsProvider.getInstance().retreiveReadyUnit(unitId);
			}

			long categoryId = getIntent().getLongExtra(KEY_CATEGORY_ID, -1);
			if (categoryId >= 0) {
				mCategory = UnitsProvider.getInstance().getCategory(categoryId);
			}
			
			// Both hooks must return true; pageHasAds defaults to false, so only subclasses that
			// override it get a banner.
			if( pageHasAds() && showAds() ) {
				// init ad mod banner
				initBannerAd(R.id.bottom_banner);			
			}
		}
	}

	@Override
	protected void onResume() {
		mIsActivityAlive = true;

		super.onResume();

		if (mAdMobAdView != null) {
			mAdMobAdView.resume();
		}

		// Alarms are set again on every return to the foreground.
		AlarmReceiver.setAlarms(getApplicationContext(), true);

		// This repeats the lookup in onCreate, so the unit and category are refreshed on each
		// resume.
		long unitId = getIntent().getLongExtra(KEY_UNIT_ID, -1);
		if (unitId >= 0) {
			mUnit = UnitsProvider.getInstance().retreiveReadyUnit(unitId);
		}

		long categoryId = getIntent().getLongExtra(KEY_CATEGORY_ID, -1);
		if (categoryId >= 0) {
			mCategory = UnitsProvider.getInstance().getCategory(categoryId);
		}

		if (autoTrackActivity()) {
			// entered page
			SpTrainerApplication.getAnalyticsProvider().sendEnterScreen(
					getAnalyticsPageName());
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Asks the content root to lay itself out again for the new configuration.
		this.findViewById(android.R.id.content).requestLayout();

		super.onConfigurationChanged(newConfig);
	}

	protected abstract int getContentViewResourceId();

	protected abstract String getTag();

	@Override
	protected void onPause() {
		mIsActivityAlive = false;
		super.onPause();

		if (mAdMobAdView != null) {
			mAdMobAdView.pause();
		}
		releaseMediaPlayer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (TrainerApplication.getConfig().DEBUG()) {
			SpLog.d(getTag(), "onActivityResult: " + resultCode);
		}

		/*
		 * check if the activity finished without a resultcode
		 * RESULT_CANCELED(0) was set for the activity
		 */

		if (resultCode == RESULT_CANCELED) {
			// Nothing to do
		} else if (resultCode == RESULT_OK) {
			// Nothing to do
		} else if (resultCode == SpUiActivityBase.this
				.getThisActivityResultCode()) {
			// Nothing to do, the sub activity set the flow engine result.
		} else {
			/*
			 * Pass the result code on to the calling activity and close this
			 * one.
			 */
			SpUiActivityBase.this.setResult(resultCode);
			// Any code other than cancel, OK or this activity's own code is handed to the caller
			// and this activity closes. Each activity built on this class does the same, so the
			// code passes back up the stack until one recognizes it.
			this.finish();
		}

	}

	/**
	 * Each subclass gives its own code, for example one taken from getActivity_Go_ResultCode.
	 */
	protected abstract int getThisActivityResultCode();

	@Override
	public void finish() {
		super.finish();
		// Every call to finish, including those in restartActivity and the result handling, uses
		// the left to right exit animation.
		overridePendingTransitionExit();
	}

	public void overridePendingTransitionExit() {
		overridePendingTransition(R.anim.slide_left_to_right_enter,
				R.anim.slide_left_to_right);
	}

	@Override
	protected void onDestroy() {
		// Dialogs are dismissed before the activity's window is torn down.
		dismissActiveDialogs();
		super.onDestroy();

		if (mAdMobAdView != null) {
			mAdMobAdView.destroy();
		}
	}

	/**
	 * @return The current unit for the activity, if any.
	 */
	public Unit getUnit() {
		return mUnit;
	}

	public Category getCategory() {
		return mCategory;
	}

	public boolean isActivityAlive() {
		return mIsActivityAlive;
	}

	public void onBackClicked(View v) {
		onBackPressed();
	}

	/**
	 * Requires a current unit. On the UI thread it shows a wait toast, deletes the unit's local
	 * data, starts a new download by id and then jumps the flow to skipToStageId.
	 */
	public void onBadUnit(final String skipToStageId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SpUiActivityBase.this.getApplicationContext(),
						SpUiActivityBase.this.getString(R.string.please_wait),
						Toast.LENGTH_LONG).show();

				UnitMetadata md = getUnit().Metadata;

				// delete all local data
				UnitsProvider.getInstance().deleteLocalUnitData(md);

				// download a new copy of this unit
				UnitsProvider.getInstance().downloadUnit(md.Id);

				Intent i = FlowEngine.getEngine().skipToStage(
						SpUiActivityBase.this.getApplicationContext(),
						SpUiActivityBase.this.getIntent(), skipToStageId);
				SpUiActivityBase.this.startActivity(i);
			}
		});
	}

	public void setKeepScreenOn(boolean active) {
		this.getWindow().getDecorView().setKeepScreenOn(active);
	}

	protected String getAnalyticsPageName() {
		return this.getLocalClassName();
	}

	@Override
	public void addActiveDialog(Dialog dialog) {
		// Dialogs added while the list is null are silently ignored.
		if (activeDialogs != null)
			activeDialogs.add(dialog);
	}

	@Override
	public void dismissActiveDialogs() {
		if (activeDialogs != null)
			for (Dialog dialog : activeDialogs) {
				dialog.dismiss();
			}

		// Once this runs, later addActiveDialog calls are ignored.
		activeDialogs = null;
	}

	public void restartActivity() {
		// Reuses the same intent, so its extras such as the unit and category ids are kept.
		Intent intent = getIntent();
		finish();
		startActivity(intent);
	}

	/**
	 * @return <code>true</code> to make sure the user has an LMS session while
	 *         using this activity.
	 */
	protected boolean isLmsSessionRequired() {
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back moves to the previous flow engine stage when one exists; otherwise the default
		// behaviour closes the activity.
		if (FlowEngine.getEngine().hasBack(this.getIntent())) {
			FlowEngine.getEngine().back(this, this.getIntent(), null);
		} else {
			super.onBackPressed();
		}
	}

	public void setNextIntentAction(FlowEngine.NextIntentAction nextIntentAction) {
		this.mNextIntentAction = nextIntentAction;
	}

	/**
	 * @return {@code true} if this activity should automatically track events
	 *         on open/close, {@code false} otherwise.
	 */
	protected boolean autoTrackActivity() {
		return true;
	}

	/**
	 * The counter starts at 201, and each call returns the current value and then increments it
	 * (201, 202, 203...). The method is synchronized, so concurrent callers get distinct codes.
	 */
	private static int msActivity_GO_ResultCodeValue = 201;

	protected static synchronized int getActivity_Go_ResultCode() {
		return msActivity_GO_ResultCodeValue++;
	}

	private MediaPlayer mMediaPlayer;

	public void createSound(int soundId) {
		createSound(soundId, false);
	}

	/**
	 * Does nothing when sound effects are off; otherwise any previous player is released first, so
	 * at most one sound is held.
	 */
	public void createSound(int soundId, boolean loop) {
		if (TrainerApplication.getConfig().getSoundFxEnabled()) {
			releaseMediaPlayer();

			mMediaPlayer = MediaPlayer.create(this, soundId);
			// create gives null when the sound cannot be prepared: the sound is skipped.
			if (mMediaPlayer == null) {
				return;
			}
			// A non-looping sound frees its player when it ends. A looping sound never completes,
			// so it is freed in onPause or by the next createSound.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});

			mMediaPlayer.setLooping(loop);
			mMediaPlayer.start();
		}
	}
	
	public void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}	
	
	/**
	 * Return <code>true</code> if this activity needs to display ads.
	 * Defaults to the global value in bool.xml, a trial license and the
	 * availability of Google services.
	 */
	protected boolean showAds() {
		// All three conditions must hold: ads enabled in resources, a trial license and Google
		// services available.
		return this.getResources().getBoolean(R.bool.integrate_ads) && 
				SpTrainerApplication.getUserData().isTrialLicense() && 
				SpTrainerApplication.isGoogleServicesAvailable();
	}

	/** 
	 * Should return <code>true</code> if this activity needs to show ads, 
	 * more granular usage than the @showAds() function
	 * Defaults to false.
	 */
	protected boolean pageHasAds()
	{
		return false;
	}
	

	protected void initBannerAd(int layoutViewId)
	{
		LinearLayout linearLayoutAd = ((LinearLayout) this.findViewById(layoutViewId));
		// If the layout has no view with this id, no ad is created.
		if (linearLayoutAd != null) {
		    String provider = SpTrainerApplication.getUserData().getAdProvider();
		    String[] testDevices = this.getResources().getStringArray(R.array.test_devices);
		    
		    // A generic AdMob banner is built only when the user data has no ad provider name; a
		    // non-empty provider leaves the layout empty.
		    if (provider == null || provider.length() <= 0) {
		    	 // Initiate a generic request to load an ad
		        mAdMobAdView = new AdView(this);
		        mAdMobAdView.setAdUnitId(getString(R.string.admob_unit_id_bottom_banner));
		        mAdMobAdView.setAdSize(AdSize.BANNER);
		        AdRequest.Builder requestBuilder = new AdRequest.Builder();
		        // Each id in the test_devices resource array is registered as a test device on the
		        // request.
		        for( String testId : testDevices ) {
		        	requestBuilder.addTestDevice(testId);
		        }
		        AdRequest adRequest = requestBuilder.build();
		        mAdMobAdView.loadAd(adRequest);
		        linearLayoutAd.addView(mAdMobAdView);
		    }
		}	
	}
}
