/*
 * Runs one speaking-dialog exercise for a unit: it picks a single- or double-sentence layout from
 * an intent extra, starts microphone input on resume, selects the root device node for the branch,
 * builds a matching media player and an SpSpeakingDialogFlowManager, and starts the flow. The flow
 * manager then drives the screen through the DialogFlowUi callbacks below (showMedia,
 * showUserOptions, showSentenceScore, showAlertDialog, notifyRecordingReady/Done), most of which
 * post their work with runOnUiThread and report back through an OnOperationCompletedListener. Two
 * fields are shared across threads: mShowMediaRequestInc tells subtitle timers whether their media
 * request is still the latest, and mInputAvailable keeps the microphone-level animation loop
 * running. onPause cancels the flow on a separate thread and stops audio input; doneFlow either
 * moves to the next FlowEngine stage or finishes back to the unit menu.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.managers.MediaProgressNotification;
import com.velbetec.speechtrainer.managers.OnOperationCompletedListener;
import com.velbetec.speechtrainer.managers.SpeakingDialogFlowManager;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.managers.SpSpeakingDialogFlowManager;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecAudioMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.SubtitlesTimer;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.SpeakingUnit;
import com.velbetec.speechtrainer.unit.Subtitle;
import com.velbetec.speechtrainer.workers.AudioInputWorker;

import java.io.File;
import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;

public class SpUnitDialogUiActivity extends SpDialogFlowUiBase {

	/**
	 * Intent extra key; true selects the double-sentence layout and two user sentence views
	 * instead of one.
	 */
	public static final String DOUBLE_DIALOG = "DOUBLE_DIALOG";

	private static final String TAG = "SP_ST " + SpUnitMenuUiActivity.class.getSimpleName();
	
	/**
	 * Computed once at class load by getActivity_Go_ResultCode and handed out through
	 * getThisActivityResultCode.
	 */
	public static final int RESULT_CODE_GO_SpUnitDialogUiActivity = getActivity_Go_ResultCode();
	
    /**
     * Incremented on every showMedia call; each request captures its own value so a subtitle timer
     * stops once a newer request has started.
     */
    private int mShowMediaRequestInc = 0;
    
	/**
	 * BRANCH intent extra, 0 when absent; for multi units it is a one-based device-node index, and
	 * it is also forwarded to the next stage and used in the analytics page name.
	 */
	private int mBranch;
	/**
	 * Set true by notifyRecordingReady and false by notifyRecordingDone; the level-polling thread
	 * loops while it is true.
	 */
	private boolean mInputAvailable=false;
	private boolean mDoubleDialog = false;
	/**
	 * Stays -1 until onCreate assigns it before calling super.onCreate, so
	 * getContentViewResourceId already returns the chosen layout during base-class creation.
	 */
	private int layoutResourceId = -1;
	private SpeakingDialogFlowManager mFlowManager = null;
	private VelbeTecMediaPlayer mMediaPlayer = null;
	private TextView mSubtitles = null;
	private ImageView mSpeakAnimation = null;
	private ImageView mDialogSentenceScore = null;
	private ProgressBar mProgressBar= null;
	private View mUserSentenceContainer = null;
	private View mAppSentenceBackground = null;
	/**
	 * Rebuilt on each onResume with one or two views; showUserOptions writes option i into element
	 * i, so it expects no more options than views.
	 */
	private TextView[] mUserSentences = null;
	private String mLessonId;
	/**
	 * Set when Tips is pressed; the next Say again click sends the after-tips analytics action and
	 * clears it.
	 */
	private boolean mSenderIsTips;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate because the layout choice depends on it.
		mDoubleDialog = getIntent().getBooleanExtra(DOUBLE_DIALOG, false);
		layoutResourceId = mDoubleDialog ? R.layout.unit_dialog_double_sentence_layout : R.layout.unit_dialog_single_sentence_layout;
		super.onCreate(savedInstanceState);
		mBranch = getIntent().getIntExtra("BRANCH", 0);
		mSubtitles = (TextView) findViewById(R.id.server_sentence);
		mUserSentenceContainer = findViewById(R.id.user_sentence_container);
		mAppSentenceBackground = findViewById(R.id.speak_app_subtitles_bg);
		mSpeakAnimation = (ImageView) findViewById(R.id.speak_animation);
		mDialogSentenceScore = (ImageView) findViewById(R.id.dialog_sentence_score);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// start reading from microphone
		SpTrainerApplication.startAudioInput();
		
		if (!mDoubleDialog) {
			mUserSentences = new TextView[] { (TextView) findViewById(R.id.user_sentence_1) };
		} else {
			mUserSentences = new TextView[] { (TextView) findViewById(R.id.user_sentence_1),
					(TextView) findViewById(R.id.user_sentence_2) };
		}
		// The unit must be a SpeakingUnit; the Session below further requires a SpeakingV3Unit.
		final SpeakingUnit unit = (SpeakingUnit) getUnit();
		mLessonId = String.valueOf(unit.Metadata.Id);

		DialogNodeDeviceSide rootDeviceNode;

		// in multi unit - selecting dialog branch
		if(unit.isMulti()){
			// For multi units the BRANCH extra is treated as one-based, so branch 1 selects the
			// first device node. Branch 0 (none given) selects it too, as in createMediaPlayer.
			rootDeviceNode = unit.InteractiveDialogs.DeviceSideNodes[mBranch == 0 ? 0 : mBranch-1];
		}
		else{
			// Single units always start from the first device node, whatever BRANCH holds.
			rootDeviceNode = unit.InteractiveDialogs.DeviceSideNodes[0];
		}

		Uri image = getSpeakerImageForPlayer(unit, rootDeviceNode);

		SpLog.i(TAG,  "Speak started with unit ID:" + getUnit().Metadata.Id);

		// onResume can run several times over the activity's life, so a player from an earlier
		// resume is released before a new one is bound to the same VideoView.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = createMediaPlayer(unit);
		mMediaPlayer.setPlayerImage(image);

		// The session and its root node are published in static fields before the flow manager is
		// created and started.
		Session.CurrentLiveSession = new Session((SpeakingV3Unit) getUnit());
		Session.CurrentLiveSessionDeviceNode = rootDeviceNode;
		mFlowManager = createDialogFlowManager();
		startInteractiveDialog();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The field is cleared first so the manager being cancelled is no longer reachable from
		// this activity; a later onResume creates a fresh one.
		final SpeakingDialogFlowManager flower = mFlowManager;  
		mFlowManager = null;
		// cancel the running flow off the UI thread
		if (flower != null) {
			Thread killer = new Thread() {
				@Override
				public void run() {
					super.run();
					flower.cancelFlow();
				}
			};
			killer.start();
		}
		
		// stopping microphone reader
		SpTrainerApplication.stopAudioInput();
		
		// Empties the step progress bar; showMedia sets the real range again when the next flow
		// runs.
		mProgressBar.setMax(1);
		mProgressBar.setProgress(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	@Override
	public void onBackClicked(View v) {
        // Records the back navigation against the lesson before the base class handles the click.
        SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickBackLesson, mLessonId, null);
		super.onBackClicked(v);
	}
	
	@Override
	protected int getContentViewResourceId() {
		return layoutResourceId;
	}

	/**
	 * Returns the screen to its idle state: no subtitle text, background unselected, user
	 * sentences blanked and hidden, speaking animation at level 1.
	 */
	private void resetViews() {
		mSubtitles.setText("");
		mAppSentenceBackground.setSelected(false);
		for (TextView view : mUserSentences) {
			view.setText("");
		}
		mUserSentenceContainer.setVisibility(View.INVISIBLE);
		mSpeakAnimation.getDrawable().setLevel(1); //TODO: fix this
	}

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_SpUnitDialogUiActivity;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	protected SpeakingDialogFlowManager createDialogFlowManager() {
		// for multi unit reset branch from intent
		int branch = ((SpeakingV3Unit) getUnit()).isMulti() ? 0 : mBranch;
		return new SpSpeakingDialogFlowManager(this, getUnit().Metadata.Id, branch);
	}
	
	@Override
	public void doneFlow(boolean flowCanceled) {
		// A normal finish builds the next-stage intent on the UI thread, carrying the unit id and
		// branch; a cancelled flow returns the menu result code and closes this screen.
		if (!flowCanceled) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Intent nextIntent = FlowEngine.getEngine().skipToNextStage(SpUnitDialogUiActivity.this, getIntent());
					
					nextIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", getUnit().Metadata.Id);
					nextIntent.putExtra("BRANCH", mBranch);
					FlowEngine.getEngine().startFlowIntent(SpUnitDialogUiActivity.this, nextIntent, 1, SpTrainerApplication.getBranding().showSpecialInterstitials(SpUnitDialogUiActivity.this));
				}
			}); 
			
		} else {
			setResult(SpUnitMenuUiActivity.RESULT_CODE_GO_SpUnitMenuUiActivity);
			finish();
		}
	}

	protected void startInteractiveDialog() {
		resetViews();
		// mFlowManager is null after onPause, in which case only the views are reset.
		if (mFlowManager != null) {
            SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionStarted, mLessonId, null);
			mFlowManager.startFlow();
		}
	}

	/**
	 * Picks the still image shown by the player: the node's StartImage, else its Image, else the
	 * unit's poster file turned into a file Uri.
	 */
	private static Uri getSpeakerImageForPlayer(final SpeakingUnit unit, DialogNodeDeviceSide deviceNode) {
		Uri uri;
		if (deviceNode.NodeMedia.StartImage != null) {
			uri = deviceNode.NodeMedia.StartImage;
		} else if (deviceNode.NodeMedia.Image != null) {
			uri = deviceNode.NodeMedia.Image;
		} else {
			File image = new File(unit.Metadata.PosterImage);
			uri = Uri.fromFile(image);
		}
		return uri;
	}

	protected VelbeTecMediaPlayer createMediaPlayer(final SpeakingUnit unit) {
		VideoView player = (VideoView) findViewById(R.id.video_view);
		// Uses the same one-based branch mapping as onResume: mBranch 0 or 1 reads node 0, 2 reads
		// node 1; single units always read node 0.
		int deviceNodeIndex = 0;
		if (unit.isMulti()) {
			deviceNodeIndex = mBranch;
		}
		// Both player kinds wrap the same VideoView; the node's IsVideo flag decides which one is
		// built.
		if(unit.InteractiveDialogs.DeviceSideNodes[(deviceNodeIndex == 0 ? 0: deviceNodeIndex-1)].NodeMedia.IsVideo) {
			return new VelbeTecVideoMediaPlayer(player);
		} else {
			return new VelbeTecAudioMediaPlayer(player);
		}
	}

	/**
	 * Same choice as above but taken from a given Media's IsVideo flag instead of the root node.
	 */
	protected VelbeTecMediaPlayer createMediaPlayer(Media media) {
		VideoView player = (VideoView) findViewById(R.id.video_view);
		if (media.IsVideo) {
			return new VelbeTecVideoMediaPlayer(player);
		} else {
			return new VelbeTecAudioMediaPlayer(player);
		}
	}

	@Override
	protected boolean autoTrackActivity() {
		return false;
	}

	@Override
	protected String getAnalyticsPageName() {
		String categoryName = getCategory().getDisplayName();
		int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata)+1;
		// Example: category "Basics", unit at index 2 in it, branch 1 gives "Basics 3 Dialog 1".
		return String.format(Locale.US, "%s %d Dialog %d", categoryName, levelIndexInCategory, mBranch);
	}

	@Override
	protected boolean pageHasAds() {
		return true;
	}

	@Override
	public void showMedia(final Media media, final Subtitle[] subtitles, final int stepIndexZeroBased, final int totalSteps,
			final MediaProgressNotification listener, final OnOperationCompletedListener callback) {
        // The counter is bumped on the calling thread before posting, so a request posted later
        // always captures a larger value than earlier ones.
        mShowMediaRequestInc ++;
        final int currentShowVideoRequest = mShowMediaRequestInc;

        runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// When the activity is gone nothing is shown, but the finally block still
					// reports completion so the flow is not left waiting.
					if (!isActivityAlive()) {
						// do nothing
						return;
					}
					resetViews();

					// The bar spans steps 0..totalSteps-1; for 5 steps at index 2 it shows 2 of 4.
					mProgressBar.setMax(totalSteps -1);
					mProgressBar.setProgress(stepIndexZeroBased);
					mDialogSentenceScore.setImageResource(0);
					mDialogSentenceScore.setVisibility(View.INVISIBLE);
					// Runs when playback ends and tells the flow listener the media finished.
					Runnable playComplete = new Runnable() {

						@Override
						public void run() {
							SpLog.d(TAG, "Video ended");
	                        listener.onVideoEnded();
							
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
								}
							}, 1500);
						}
					};
					
					Runnable aboutToEndRunnable = new Runnable() {
						
						@Override
						public void run() {
							SpLog.d(TAG, "Video about to end");
							listener.onVideoAboutToEnd();
						}
					};
					
					// Playback gets an end callback, an about-to-end callback and a prepared
					// listener; subtitles only start once the media is prepared.
					mMediaPlayer.playMedia(media, playComplete, aboutToEndRunnable, new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							mSubtitles.setVisibility(View.VISIBLE);
							mAppSentenceBackground.setVisibility(View.VISIBLE);
							// Subtitles are timed with a Handler on the UI thread and keep running
							// only while stillValid returns true.
							SubtitlesTimer.showSubtitles(new Handler(), getUnit().Metadata.Id, subtitles, mSubtitles, null, 1,
									new SubtitlesTimer.SubtitlesTimerOwner() {
										@Override
										public boolean stillValid() {
											// subtitles only stay valid for the latest media request while it plays
											return mMediaPlayer != null && mMediaPlayer.isPlaying() && mShowMediaRequestInc == currentShowVideoRequest;
										}
									});
						}
					});
				} finally {
					// Completion is reported as soon as playback has been started, not when it
					// ends; the end reaches the flow through the listener instead.
					callback.onOperationCompleted();
				}
			}
		});
	}

	@Override
	public void notifyRecordingReady() {
		// Set before the thread starts so the polling loop below is entered.
		mInputAvailable=true;

		new Thread() {

			@Override
			public void run() {

				// Reveals the user sentences; a single dialog highlights the app sentence
				// background, while a double dialog hides the app subtitles and their background.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						mUserSentenceContainer.setVisibility(View.VISIBLE);
						mSpeakAnimation.getDrawable().setLevel(1) ;//TODO, change to remove hardcoded values
                        SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionStartRecording, mLessonId, null);
						if (!mDoubleDialog) {
							mAppSentenceBackground.setSelected(true);
						} else {
							mSubtitles.setVisibility(View.INVISIBLE);
							mAppSentenceBackground.setVisibility(View.INVISIBLE);
						}
					}
				});

				// poll the microphone level and map it onto the animation levels
				while(mInputAvailable){
					runOnUiThread(new Runnable()
					{
						@Override
						public void run() {
							// Maps the audio level through a fourth root onto animation levels
							// 1..10 when the level is in 0..1: 0.0625 gives 0.5, then level 6,
							// then (int)(6/12*9)+1 = 5; a level of 1 gives 12 and then 10.
							double pow = Math.pow(AudioInputWorker.getLastAudioLevel(), 0.25);
							int maxNumberOfLevels = 12;
							int level = (int) (maxNumberOfLevels * pow);
							int level2 = (int)(level / 12.0 * 9.0) + 1;

							mSpeakAnimation.getDrawable().setLevel(level2); //TODO remove hardcoded values
						}
					});

					try {
						// Polls about twenty times a second; an interrupt is logged and the loop
						// continues while the flag is set.
						Thread.sleep(50);
					} catch (InterruptedException e) {
						SpLog.exception(TAG, e);
					}
				}
				// After recording ends the animation drops to level 0.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						mSpeakAnimation.getDrawable().setLevel(0);
					}
				});
			}
		}.start();
	}
	
	@Override
	public void notifyRecordingDone() {
		// Clearing the flag ends the polling loop on its next check; media is paused only if a
		// player exists.
		mInputAvailable=false;
		if(mMediaPlayer != null){
            SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionFinishedRecording, mLessonId, null);
			mMediaPlayer.pauseMedia();
		}
	}

	@Override
	public void showUserOptions(final DialogNodeUserSide[] options, final OnOperationCompletedListener callback) {

		SpLog.d(TAG, "showUserOptions");

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Each time options are shown the progress bar advances by one step beyond the
				// value showMedia set.
				mProgressBar.setProgress(mProgressBar.getProgress()+1);

				for (int i = 0; i < options.length; i++) {
					DialogNodeUserSide option = options[i];
					SpLog.d(TAG, "Will show user option: " + option);
					// Option text is looked up by unit id and the option's UserSentenceId, not
					// taken from the option itself.
					String sentence = StringsManager.getInstance().getString(getUnit().Metadata.Id, option.UserSentenceId);
					mUserSentences[i].setText(sentence);
				}
				
				callback.onOperationCompleted();				
			}
		});
	}

	@Override
	public void highlightUserOption(int index, final OnOperationCompletedListener callback) {
		// The index is not used; this only reports completion on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				callback.onOperationCompleted();
			}
		});
	}

	@Override
	public void clearUserOptions(final OnOperationCompletedListener callback) {

		SpLog.d(TAG, "clearUserOptions");

		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Clearing options also clears subtitles and the animation, since resetViews
				// covers all of them.
				resetViews();
				callback.onOperationCompleted();
			}
		});
	}

	@Override
	public void showSentenceScore(final int sentenceScore, final OnOperationCompletedListener callback) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AnimationDrawable animation = new AnimationDrawable();
				int maxAnimLength = 500;
				// Frame time is 500 ms split by the score: score 3 gives four frames of 166 ms
				// (stars 0 to 3), score 0 a single 500 ms frame; scores above 3 add no further
				// frames.
				int singleStartAnimLength = sentenceScore != 0 ? maxAnimLength / sentenceScore : maxAnimLength;
				
				// bad resources API
				animation.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_0), singleStartAnimLength);
				if (sentenceScore > 0)
					animation.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_1), singleStartAnimLength);
				if (sentenceScore > 1)
					animation.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_2), singleStartAnimLength);
				if (sentenceScore > 2)
					animation.addFrame(getResources().getDrawable(R.drawable.transition_ic_stars_3), singleStartAnimLength);
                SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionScored, mLessonId, null);
				// One-shot, so the animation stops on its last frame, which shows the earned
				// stars.
				animation.setOneShot(true);
				mDialogSentenceScore.setVisibility(View.VISIBLE);
				mDialogSentenceScore.setImageDrawable(animation);
				animation.start();

				// Completion is reported right after the animation starts, not when it finishes.
				callback.onOperationCompleted();				
			}
		});
	}

	@Override
	public void showAlertDialog(final int iconId, final CharSequence title, final CharSequence message, final DialogFlowUi.AlertDialogButtonListener listener,
			final int buttonsFlags) {

		// A non-positive icon id falls back to the launcher icon.
		final int icon = iconId > 0 ? iconId : R.drawable.ic_launcher;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// Used both for system cancel (back or outside touch) and for the Cancel button;
				// it dismisses the dialog and reports the cancel flag.
				final DialogInterface.OnCancelListener onCancelRunnable = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						if (listener != null) {
							// cancel button
							listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG);
						}
					}
				};

				
				try {
					final NiftyDialogBuilder builder = NiftyDialogBuilder.getInstance(SpUnitDialogUiActivity.this);
					builder.withTitle(title);
					builder.withIcon(icon);
					builder.withMessage(message);
					builder.setOnCancelListener(onCancelRunnable);

					// say again button
					if ((buttonsFlags & AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG) != 0) {
						builder.withButton1Text(getText(R.string.say_again));
						builder.setButton1Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (mSenderIsTips) {
									mSenderIsTips = false;
									SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionSayAgainAfterTips, mLessonId, null);
								} else {
									SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionSayAgain, mLessonId, null);
								}
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_RETRY_FLAG);
								builder.dismiss();
							}
						});
					}

					// tips button
					if ((buttonsFlags & AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG) != 0) {
						builder.withButton2Text(getText(R.string.tips_title));
						builder.setButton2Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tips leaves the dialog open but hides buttons 2 and 3, so only
								// button 1 (Say again or OK) remains.
								mSenderIsTips = true;
								builder.setButton2Visibility(View.GONE);
								builder.setButton3Visibility(View.GONE);
								SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionTips, mLessonId, null);
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_TIPS_FLAG);
							}
						});
					}

					// ok button
					if ((buttonsFlags & AlertDialogButtonListener.BUTTON_ID_OK_FLAG) != 0) {
						builder.withButton1Text(getText(R.string.ok));
						builder.setButton1Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_OK_FLAG);
								builder.dismiss();
							}
						});
					}

					// skip button
					if ((buttonsFlags & AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG) != 0) {
						builder.withButton3Text(getText(R.string.icon_next));
						builder.setButton3Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionSkipped, mLessonId, null);
								if (listener != null)
									listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG);
								builder.dismiss();
							}
						});
					}

					// cancel button
					if ((buttonsFlags & AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG) != 0) {
						builder.withButton3Text(getText(R.string.cancel));
						builder.setButton3Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onCancelRunnable.onCancel(builder);
							}
						});
					}
					builder.show();
				}catch (Exception e) {
					SpLog.exception(TAG, e);
					if (listener != null) {
						// the dialog could not be shown, so it is reported as cancelled
						listener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_CANCEL_FLAG);
					}
				}
			}
		});

	}

	@Override
	public void showAlertDialog(CharSequence title, CharSequence message, DialogFlowUi.AlertDialogButtonListener listener, int buttonsFlags) {
		// Same dialog with the launcher icon.
		showAlertDialog(R.drawable.ic_launcher, title, message, listener, buttonsFlags);
	}

	@Override
	public IBinder getWindowToken() {
		// The token of the window's decor view, for callers that need this screen's window.
		return getWindow().getDecorView().getWindowToken();
	}

	@Override
	public void runForMe(Runnable runnable) {
		// Lets the flow manager run arbitrary work on this activity's UI thread.
		runOnUiThread(runnable);
	}
}
