/*
 * Shows the script of a speaking dialog as a two-column list: device lines on even rows and the
 * learner's lines on odd rows. It has two modes, chosen by whether Session.CurrentLiveSession is
 * set. With a live session it saves and reports the session's scores once, marks low-scored
 * sentences with tip numbers, and lets the learner expand a line to replay the model or their
 * recording, or record it again. Without a session it lists the unit's subtitles with no scores.
 * Re-recording runs an InteractiveDialogStepManager against this activity as its dialog UI, so
 * most of the UI callbacks below finish at once. Translations and the translate flag follow the
 * configured locale and are refreshed in onResume.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.widget.ProfilePictureView;
import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.managers.DialogFlowUi;
import com.velbetec.speechtrainer.managers.InteractiveDialogStepManager;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.managers.MediaProgressNotification;
import com.velbetec.speechtrainer.managers.OnOperationCompletedListener;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.sp.facebook.FacebookUtilities;
import com.velbetec.speechtrainer.sp.ui.utilities.PopupsCreator;
import com.velbetec.speechtrainer.sp.ui.utilities.ScoreAndProgressUtils;
import com.velbetec.speechtrainer.sp.ui.utilities.WordFlashcardWebViewClient;
import com.velbetec.speechtrainer.sp.unit.SpeakingV3Unit;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.DialogNodeDeviceSide;
import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.Subtitle;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;
import com.velbetec.speechtrainer.workers.AudioInputWorker;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

/**
 * List positions are shared by the adapter and the click handlers: in interactive mode position p
 * shows branch entry p/2, so position 5 is the learner's line of entry 2, and handlers recover the
 * entry by halving a tag that holds the position.
 */
public class SpDialogScriptUiActivity extends SpDialogFlowUiBase
{
	/**
	 * Result code identifying this Activity.
	 */
	public static final int RESULT_CODE_GO_DialogScript = getActivity_Go_ResultCode();

	private static final String TAG = "SP_ST SpDialogScriptUiActivity";
	/**
	 * HTML sentences are loaded with this base URL so their relative links resolve against the
	 * app's raw resources.
	 */
	private static final String baseUrl = "file:///android_res/raw/";
	private static final String mimeType = "text/html";
	private static final String encoding = "utf-8";

	private ListView mListView;
	private SpeakingV3Unit mSpeakingUnit;
	private InteractiveDialogStepManager mStepManager;
	private ProgressDialog mDialog;
	private MediaPlayer mPlayer;
	private int mDialogNum;
	private String mNextStageId;
	private String mLessonId;
	private String mLessonName;
	private FlowTrackable mTranslationTracker;
	private boolean mShouldUpdateMicLevel;
	private View mCurrentMic;
	private DialogScriptListViewAdapter mAdapter;
	/**
	 * Maps a user sentence id to its tip number; only sentences scored below 3 stars have an
	 * entry.
	 */
	private SparseIntArray mTipNumForSentenceId;
	private WebViewClient mWebViewClient;
	/**
	 * True while a recording or model audio plays; dispatchTouchEvent then turns any touch into a
	 * stop request.
	 */
	private boolean mUserRecordingIsPlaying = false;
	/**
	 * The button row and button of the current playback, kept so onPause and dispatchTouchEvent
	 * can stop it without a view of their own.
	 */
	private ViewGroup mUserActionButtonsViewGroup = null;
	private View mUserPlayButton = null;
	/**
	 * Best dialog score stored before this session was added, passed on to the next stage.
	 */
	private int mLastHighScore = 0;
	/**
	 * Guards the save-and-upload step in onStart so it runs once per activity instance, although
	 * onStart runs again after returning from another screen.
	 */
	private boolean mSessionDataSaved = false;
	private ImageButton mTranslateBtn;
	private StringsManager mStrMgr;
	/**
	 * List position whose tips panel is open, or -1 when none is.
	 */
	private int mExpandedPosition;
	private final String DEFAULT_LOCALE_FLAG_RESOURCE = "translation_dialog_flags_en";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mListView = (ListView)findViewById(R.id.dialog_script);
		mTipNumForSentenceId = new SparseIntArray();
		mWebViewClient = new WordFlashcardWebViewClient(this);
		// The translate button is only looked up here; onResume sets its flag image.
		setTranslationFlag();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mSpeakingUnit = (SpeakingV3Unit)getUnit();
		// The dialog number arrives as the "BRANCH" extra; -1 means it was absent.
		mDialogNum = getIntent().getIntExtra("BRANCH", -1);
		mLessonId = String.valueOf(mSpeakingUnit.Metadata.Id);
		mLessonName = mSpeakingUnit.Metadata.Name;
		mAdapter = new DialogScriptListViewAdapter(mDialogNum);
		// Position 1 is the first odd row, the learner's first line, so its panel starts open.
		mExpandedPosition = 1; // expanding the first user item
		mListView.setAdapter(mAdapter);
		if (Session.CurrentLiveSession != null)
		{
			// Learn more from this dialog
			mNextStageId = "dialogReview";
			// Rows respond to clicks only in this mode; isEnabled further limits them to the
			// learner's rows.
			mListView.setOnItemClickListener(mAdapter);
			// Go over all users nodes and search for any bad scored node sentences (less than 3 stars).
			// Add the bad scored node sentence id to the map, so when it translated for the flash card we'll show
			// the tip-id. For the good scored node sentence we delete it from the map.
			// This can be optimized by first deleting all and then add bad scored ones
			int tipNumber = 1;
			// Tip numbers restart at 1 on each onStart and follow branch order; for scores 4, 2, 1
			// the second sentence gets tip 1 and the third tip 2, and the first sentence's entry
			// is removed.
			for (UserDialogNodeScores userNodeScore : Session.CurrentLiveSession.getUserBranch())
			{
				if(userNodeScore.SentenceScore < 3)
				{
					mTipNumForSentenceId.put(userNodeScore.UserNode.UserSentenceId, tipNumber++);
				}
				else
				{
					mTipNumForSentenceId.delete(userNodeScore.UserNode.UserSentenceId);
				}
			}

			if (!mSessionDataSaved)
			{
				// Read before addSessionData stores this session, so the value is the best score
				// from earlier sessions, rounded up.
				mLastHighScore = (int)Math.ceil(SpTrainerApplication.getSessionsScoresStorage().getScoreForDialog(mSpeakingUnit.Metadata, mDialogNum));
				// Save all scores received so far
				TrainerApplication.getSessionsScoresStorage().addSessionData(Session.CurrentLiveSession, mDialogNum);
				// Upload the client's progress to the server.
				TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());
				mSessionDataSaved = true;
			}
		}
		else
		{
			// Listen only to this dialog
			mNextStageId = "unitMenu";
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		final String currentLocale = SpTrainerApplication.getConfig().getCurrentLocaleId();

		// Without a locale no translations are shown: setTranslation prints "..." when mStrMgr is
		// null, and the button gets the default flag.
		if (currentLocale == null)
		{
			mStrMgr = null;
			final String defaultFlagResourceName = this.DEFAULT_LOCALE_FLAG_RESOURCE;
			final int defaultFlagResourceId = mVelbeTecUtils.getDrawableResId(defaultFlagResourceName);
			mTranslateBtn.setImageResource(defaultFlagResourceId);
			mListView.invalidateViews(); // Refresh the sentence views with the current translations
		}
		else
		{
			mStrMgr = StringsManager.getInstance(SpTrainerApplication.getConfig().getCurrentLocaleId());

			String flagLocale = currentLocale;
			// Locale ids use dashes while resource names use underscores, so "pt-BR" becomes the
			// resource "translation_dialog_flags_pt_br".
			if (flagLocale.contains("-"))
			{
				flagLocale = flagLocale.replace("-", "_");
			}

			if (mTranslateBtn != null)
			{
				final String flagResourceName = "translation_dialog_flags_"+flagLocale.toLowerCase(Locale.US);
				final int resId = mVelbeTecUtils.getDrawableResId(flagResourceName);
				mTranslateBtn.setImageResource(resId);
			}

			final Subtitle sub = mSpeakingUnit.Dialog.Subtitles[0];
			final StringsManager strs = StringsManager.getInstance(currentLocale);
			// Uses the first subtitle as a probe: if its translation is missing, the unit's
			// strings for this locale are downloaded and the list is redrawn when that finishes.
			if (strs.getString(mSpeakingUnit.Metadata.Id, sub.SentenceStringId) == null)
			{
				UnitsProvider.getInstance().downloadStrings(mSpeakingUnit.Metadata.Id, currentLocale, new Runnable()
				{
					@Override
					public void run() { mListView.invalidateViews(); }
				});
			}
			// Report translation selection to analytics; the previous resume's tracker is disabled,
			// so that trackers never stack
			if (mTranslationTracker != null) {
				mTranslationTracker.setEnabled(false);
			}
			// Sends an analytics event only for stage starts whose initiator is "translate", using
			// the lesson name and the dialog number as a long.
			mTranslationTracker = new FlowTrackable() {
				@Override public void trackStartStage(String stageId, String initiatorId)
				{
					if ((initiatorId != null) && (initiatorId.equals("translate")))
					{
						SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.MiscClickToSelectTranslation, mLessonName, mDialogNum+0l);
					}
				}
				@Override public void trackStartFlow(String flowId, String initialStageId, String initiatorId) { /* non-used */ }
			};
			FlowEngine.getEngine().registerFlowTracker(mTranslationTracker);
			mListView.invalidateViews(); // Refresh the sentence views with the current translations
		}
	}

	@Override
	protected void onDestroy()
	{
		// Disables the tracker registered in onResume so it stops reporting after the activity is
		// gone.
		if (mTranslationTracker != null)
		{
			mTranslationTracker.setEnabled(false);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mShouldUpdateMicLevel = false;
		if(mStepManager != null)
		{
			// Ends any re-recording still running, so it does not outlive the visible screen.
			mStepManager.endManager();
		}
		if(mPlayer != null)
		{
			stopPlayback(mUserActionButtonsViewGroup, mUserPlayButton);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Before going back save all information gathered so far
		if ((Session.CurrentLiveSession != null) && (mDialogNum>0)) // Session.CurrentLiveSession not null for interactive dialogs only.
		{
			TrainerApplication.getSessionsScoresStorage().addSessionData(Session.CurrentLiveSession, mDialogNum);
		}
		super.onBackPressed();
	}

	@Override
	protected int getThisActivityResultCode()
	{
		return RESULT_CODE_GO_DialogScript;
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.dialog_script_layout;
	}

	@Override
	protected String getTag()
	{
		return TAG;
	}

	public void onNextClicked(View view)
	{
		// mNextStageId was chosen in onStart: dialog review after an interactive session, the unit
		// menu otherwise.
		Intent intent = FlowEngine.getEngine().skipToStage(this, getIntent(), mNextStageId);
		int branch = getIntent().getIntExtra("BRANCH", -1);
		// The branch is forwarded only when a real one was given, so a missing extra (-1) is not
		// passed on; analytics still receives it as a long.
		if (branch > 0)
		{
			intent.putExtra("BRANCH", branch);
		}
		long dialogNum = branch;
		SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickNextFromReview, mLessonId, dialogNum);
		intent.putExtra("com.velbetec.speechtrainer.sp.LAST_HIGH_SCORE", mLastHighScore);
		FlowEngine.getEngine().startFlowIntent(this, intent, Activity.RESULT_FIRST_USER, SpTrainerApplication.getBranding().showSpecialInterstitials(this));
	}

	public void onPlayClick(View view) // this may apply also to "play model"
	{
		ViewGroup buttonLayout = (ViewGroup)view.getParent();
		final int tag = (Integer)buttonLayout.getTag();
		// The button row's tag must hold the list position; tag/2 turns it into the branch entry,
		// so the buttons of position 3 act on entry 1.
		final UserDialogNodeScores scores = Session.CurrentLiveSession.getUserBranch().get(tag/2);
		Uri media = Uri.parse(Session.CurrentLiveSession.getSessionStoragePath() + "/" + scores.getUserRecordingFilename());
		if(view.getId() == R.id.play_model_speaker)
		{
			SpLog.d(TAG, "onClick start native playback");
			final Media nodeMedia = scores.UserNode.NodeMedia;
			// A video model hands off to the "playNative" stage with the step index and returns;
			// only audio models and the learner's own recording play here.
			if(nodeMedia.IsVideo)
			{
				SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionPlayVideo, mLessonId, null);
				Intent playDialogIntent = FlowEngine.getEngine().skipToStage(this, getIntent(), "playNative");
				playDialogIntent.putExtra("com.velbetec.speechtrainer.sp.STEP_INDEX_EXTRA", tag/2);
				startActivity(playDialogIntent);
				return;
			}
			else
			{
				SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionReviewClickToListen, mLessonId, null);
				media = nodeMedia.Audio;
			}
		}
		else
		{
			SpLog.d(TAG, "Start user recording playback:"+media);
		}
		// A selected button means its playback is running, so a second tap stops it.
		if(view.isSelected())
		{
			stopPlayback(buttonLayout, view);
		}
		else
		{
			SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionReviewClickToHearYourself, mLessonId, null);
			startPlayback(media, buttonLayout, view);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While playback runs, a touch anywhere stops it and is not passed to the views, so no
		// other control reacts during playback.
		boolean isHandled = false;
		if(mUserRecordingIsPlaying)
		{
			stopPlayback(mUserActionButtonsViewGroup, mUserPlayButton);
		}
		else
		{
			isHandled = super.dispatchTouchEvent(ev);
		}
		return isHandled;
	}

	private void startPlayback(Uri media, final ViewGroup buttonLayout, final View view)
	{
		mPlayer = MediaPlayer.create(getApplicationContext(), media);
		// MediaPlayer.create returns null when the source cannot be prepared; the stop call then
		// re-enables the row's buttons and clears the selection.
		if(mPlayer == null)
		{
			Toast.makeText(getApplicationContext(), "Unable to play user recording!", Toast.LENGTH_LONG).show();
			stopPlayback(buttonLayout, view);
		}
		else
		{
			// Every other button in the row is disabled so only this one can stop playback;
			// isEnabled also blocks row clicks while mPlayer is set.
			disableAllButtons(buttonLayout, view);
			view.setSelected(true);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					stopPlayback(buttonLayout, view);
				}
			});
			mUserRecordingIsPlaying = true;
			mUserActionButtonsViewGroup = buttonLayout;
			mUserPlayButton = view;
			mPlayer.start();
		}
	}

	private void stopPlayback(final ViewGroup parent, final View v)
	{
		SpLog.d(TAG, "Stop user recording playback");
		// The view reset goes through runOnUiThread because this is also reached from the player's
		// completion callback; runOnUiThread runs it at once when already on the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mUserRecordingIsPlaying = false;
				mUserActionButtonsViewGroup = null;
				mUserPlayButton = null;
				enableAllButtons(parent);
				v.setSelected(false);
			}
		});
		// The player is stopped and released right away rather than on the UI thread, and nulling
		// it lets the list rows become clickable again.
		if(mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void onSpeakAgainClick(View view)
	{
		SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.SpeakingActionReviewClickToRecord, mLessonId, null);
		new SpeakAgainTask((ViewGroup)view.getParent()).execute();
	}

	/**
	 * Retries one learner line: onPreExecute shows a spinner and locks the row, doInBackground
	 * runs a single blocking step of the dialog engine, and onPostExecute stores the result and
	 * unlocks the row.
	 */
	private class SpeakAgainTask extends AsyncTask<Void, Void, UserDialogNodeScores>
	{
		ViewGroup buttonLayout;
		AudioInputWorker audioInputWorker;
		public SpeakAgainTask(ViewGroup buttonLayout)
		{
			super();
			this.buttonLayout = buttonLayout;
		}
		@Override
		protected void onPreExecute()
		{
			mDialog = new ProgressDialog(SpDialogScriptUiActivity.this);
			mDialog.setIcon(R.drawable.ic_launcher);
			mDialog.setTitle(getText(R.string.get_ready_title));
			mDialog.setMessage(getText(R.string.get_ready_text));
			mDialog.setCancelable(false);
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();
			disableAllButtons(buttonLayout, null);
		}
		@Override
		public UserDialogNodeScores doInBackground(Void... params)
		{
			final int tag = (Integer)buttonLayout.getTag();
			final UserDialogNodeScores step = Session.CurrentLiveSession.getUserBranch().get(tag/2);
			SpTrainerApplication.startAudioInput();
			audioInputWorker = TrainerApplication.getAudioInput();
			// Builds a one-step manager for the retried entry's device node; mStepManager stays
			// set until onPostExecute, which keeps list rows disabled through isEnabled.
			mStepManager = new InteractiveDialogStepManager(Session.CurrentLiveSession.SessionUnit,
					SpDialogScriptUiActivity.this,
					audioInputWorker,
					step.DeviceNode,
					Session.CurrentLiveSession.getSessionStoragePath(),
					1,
					1)
			{
				@Override
				protected DialogNodeUserSide[] getUserSideOptions(DialogNodeDeviceSide deviceSideStep)
				{
					// only the user node being retried is offered
					return new DialogNodeUserSide[]{step.UserNode};
				}
			};
			// doStep drives this activity's DialogFlowUi callbacks (showMedia,
			// notifyRecordingReady and the rest) and returns the new scores, or null.
			return mStepManager.doStep();
		}
		@Override
		protected void onPostExecute(final UserDialogNodeScores scores)
		{
			final int tag = (Integer)buttonLayout.getTag();
			final UserDialogNodeScores step = Session.CurrentLiveSession.getUserBranch().get(tag/2);
			{
				// The entry is first reset to a zero score and redrawn, whatever the outcome; a
				// skip, a null result or a score of zero or less leaves it at zero.
				final UserDialogNodeScores zeroScore = new UserDialogNodeScores(step.DeviceNode, step.UserNode, 0, null, true);
				Session.CurrentLiveSession.replaceScores(zeroScore);
				mListView.invalidateViews();

				if(mStepManager.isSkipped())
				{
					SpLog.i(TAG, "User canceled Try-Again flow");
				}
				else if(scores == null)
				{
					SpLog.w(TAG, "Try Again returned with no scores?!!!");
				}
				else if(scores.SentenceScore <= 0)
				{
					SpLog.w(TAG, "Can't recognize speech.");
				}
				else
				{
					SpLog.i(TAG, "'Try Again' returned with new scores.");
					final Handler handler = new Handler();
					// A usable new score replaces the zero score 200 ms later and the list is
					// redrawn again.
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Session.CurrentLiveSession.replaceScores(scores);
							mListView.invalidateViews();
						}
					}, 200);
				}
				// Audio input and the step manager are released before the spinner is dismissed,
				// in case notifyRecordingReady did not dismiss it already.
				SpTrainerApplication.stopAudioInput();
				mStepManager = null;
				if(mDialog != null)
				{
					mDialog.dismiss();
					mDialog = null;
				}

				enableAllButtons(buttonLayout);
			}
		}
	}

	private void enableAllButtons(ViewGroup parent)
	{
		for(int i = 0; i < parent.getChildCount(); ++i)
		{
			parent.getChildAt(i).setEnabled(true);
		}
	}

	private void disableAllButtons(ViewGroup parent, View view)
	{
		// Every child except view is disabled; passing null disables them all, as the retry task
		// does.
		for(int i = 0; i < parent.getChildCount(); ++i)
		{
			final View v = parent.getChildAt(i);
			v.setEnabled(v == view);
		}
	}

	@Override
	public void showMedia(Media m, Subtitle[] subtitles, int stepIndexZeroBased, int stepsCount, final MediaProgressNotification listener, final OnOperationCompletedListener callback)
	{
		// No media is shown here: the step is reported complete at once and the listener gets
		// about-to-end then ended, so the engine goes straight on to recording.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onOperationCompleted();
				listener.onVideoAboutToEnd();
				listener.onVideoEnded();
			}
		});
	}


	@Override
	public void notifyRecordingReady()
	{
		mShouldUpdateMicLevel = true;
		// Recording has started, so the "get ready" spinner from SpeakAgainTask is closed and the
		// mic-open sound plays.
		if(mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		createSound(R.raw.mic_open);
		final Handler handler = new Handler(getMainLooper());
		final Runnable updateMicLevel = new Runnable()
		{
			@Override
			public void run()
			{
				if(mShouldUpdateMicLevel)
				{
					// Redraws the expanded row's speak-again background every 50 ms at 12 times
					// the fourth root of the last audio level; a level of 16 gives 24 and 0 gives
					// 0. When polling stops the level is reset to 0.
					mCurrentMic.getBackground().setLevel((int)(12 * (Math.pow(AudioInputWorker.getLastAudioLevel(), 0.25))));
					handler.postDelayed(this, 50);
				}
				else
				{
					mCurrentMic.getBackground().setLevel(0);
				}
			}
		};
		handler.postDelayed(updateMicLevel, 50);
	}

	@Override
	public void notifyRecordingDone()
	{
		// Clearing the flag makes the next 50 ms poll reset the mic background and stop re-posting
		// itself.
		mShouldUpdateMicLevel = false;
	}

	@Override
	public void showUserOptions(DialogNodeUserSide[] options, final OnOperationCompletedListener callback)
	{
		// nothing to do in this activity
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onOperationCompleted();
			}
		});
	}

	@Override
	public void highlightUserOption(int index, final OnOperationCompletedListener callback)
	{
		// nothing to do in this activity
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onOperationCompleted();
			}
		});
	}

	@Override
	public void clearUserOptions(final OnOperationCompletedListener callback)
	{
		// nothing to do in this activity
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onOperationCompleted();
			}
		});
	}

	@Override
	public void showSentenceScore(int score, final OnOperationCompletedListener callback)
	{
		// nothing to do in this activity
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onOperationCompleted();
			}
		});
	}

	@Override
	public void showAlertDialog(final int icon, final CharSequence title, final CharSequence message, final DialogFlowUi.AlertDialogButtonListener buttonListener, int buttonsFlags)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Instead of a dialog with buttons, a popup that closes by itself is shown and the
				// listener is answered at once with the skip flag, so the engine never waits for a
				// choice.
				PopupsCreator.showPopup(SpDialogScriptUiActivity.this, icon, title, message, PopupsCreator.POPUP_DISMISS_AUTO_LONG);

				if (buttonListener != null)
				{
					buttonListener.onAlertDialogButtonPressed(AlertDialogButtonListener.BUTTON_ID_SKIP_FLAG);
				}
			}
		});
	}

	@Override
	public void showAlertDialog(CharSequence title, CharSequence message, DialogFlowUi.AlertDialogButtonListener buttonListener, int buttonsFlags)
	{
		showAlertDialog(R.drawable.ic_launcher, title, message, buttonListener, buttonsFlags);
	}

	@Override
	public void doneFlow(boolean isCanceled)
	{
		// nothing to do in this activity
	}

	@Override
	public IBinder getWindowToken()
	{
		// Hands out the decor view's window token for callers that need one for this activity's
		// window.
		return getWindow().getDecorView().getWindowToken();
	}

	@Override
	public void runForMe(Runnable r)
	{
		runOnUiThread(r);
	}

	@Override
	protected String getAnalyticsPageName()
	{
		// Builds a name like "Travel 3 Script 2" for a category named "Travel", unit index 2 and
		// branch 2; without a positive branch the suffix is dropped, giving "Travel 3 Script".
		String appString = getCategory().getDisplayName();
		int unitNumber = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;

		int branch = getIntent().getIntExtra("BRANCH", -1);
		String branchSuffix;
		if (branch > 0)
		{
			branchSuffix = " " + String.valueOf(branch);
		}
		else
		{
			branchSuffix = "";
		}
		return String.format(Locale.US, "%s %d Script%s", appString, unitNumber, branchSuffix);
	}

	protected void setTranslationFlag()
	{
		mTranslateBtn = (ImageButton) findViewById(R.id.translate);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public class DialogScriptListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		/**
		 * Collects every translation view bound so far, without duplicates.
		 */
		private List<TextView> mTranslationsTextView = new ArrayList<TextView>();
		int branch;
		private File mProfilePicFile;
		private boolean mHasProfilePic;

		public DialogScriptListViewAdapter(int dialogNum)
		{
			branch = dialogNum;
			mProfilePicFile = new File(TrainerApplication.getConfig().getProfileFilePath());
			// Checked once when the adapter is built, so a profile picture saved later is not
			// shown until a new adapter is made.
			mHasProfilePic = mProfilePicFile.exists();
		}

		@Override
		public int getCount()
		{
			// Interactive mode shows two rows per branch entry (device line, then learner line);
			// listen mode shows one row per subtitle.
			return Session.CurrentLiveSession != null ?
					Session.CurrentLiveSession.getUserBranch().size()*2 : mSpeakingUnit.Dialog.Subtitles.length;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Even positions use the left (device) layout and odd positions the right (user)
			// layout, so recycled views always match the parity.
			return position % 2;
		}

		@Override
		public boolean isEnabled(int position)
		{
			final boolean isAction = position % 2 == 1;
			// Rows are clickable only after a dialog, only on learner rows, and only while no
			// retry or playback is running.
			final boolean isEditMode = (mStepManager == null) && (mPlayer == null);
			final boolean isAfterDialog = Session.CurrentLiveSession != null;
			return isAfterDialog && isAction && isEditMode;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final boolean isUserSide = position % 2 == 1;
			View view = convertView;
			if(view == null)
			{
				final int layout = isUserSide ? R.layout.dialog_script_right_layout : R.layout.dialog_script_left_layout;
				view = getLayoutInflater().inflate(layout, null);
			}
			if(Session.CurrentLiveSession != null)
			{
				setInteractiveDialogItem(position, view);
			}
			else
			{
				setListenDialogItem(position, view);
			}
			return view;
		}

		private Uri imageForNodeMedia(Media nodeMedia)

		{
			final Uri image;
			// Prefers the media's start image and falls back to its plain image.
			if( nodeMedia.StartImage != null ){
				image = Uri.parse(nodeMedia.StartImage.getPath());
			}
			else{
				image = Uri.parse(nodeMedia.Image.getPath());
			}

			return image;
		}

		private Uri imageForBranchAtPosition(int position)
		{
			Uri ret = null;
			// A non-zero Branch means the image comes from walking the interactive dialog tree;
			// zero means the unit poster or its snapshot is used.
			if(mSpeakingUnit.Dialog.Branch != 0)
			{
				final DialogNodeDeviceSide[] nodes = mSpeakingUnit.InteractiveDialogs.DeviceSideNodes;

				int branch = 0;
				if (mSpeakingUnit.isMulti())
				{
					branch = this.branch;
				}

				// For multi units the adapter's branch picks the starting device node (branch 2
				// starts at node 1); otherwise node 0 is used.
				DialogNodeDeviceSide dnode = nodes[branch == 0?0:(branch - 1)];
				DialogNodeUserSide unode   = null;
				boolean nodeBelongsToDevice  = true;
				final int branchNumber = mSpeakingUnit.Dialog.Branch-1;
				final int depthOfSubs  = mSpeakingUnit.Dialog.Subtitles.length;
				// Walks one step per position, alternating user and device nodes; odd steps choose
				// a user option by the bits of Branch-1, highest first. With 5 subtitles and
				// Branch 3 (bits 10), step 1 shifts by 1 and takes option 1, step 3 shifts by 0
				// and takes option 0.
				for (int  i=1;i <= position;i++)
				{
					if( nodeBelongsToDevice ){
						nodeBelongsToDevice=false;
					}
					else{
						nodeBelongsToDevice=true;
					}
					if( nodeBelongsToDevice ){
						dnode = unode.NextDeviceSide;
					}
					else{
						final int userResponseIndex = branchNumber >>> ((depthOfSubs-i)/2-1);
						final int pathIndex = userResponseIndex&1;
						// The option index is capped at the last option, so a node with a single
						// option is always followed on both bit values.
						unode=dnode.UserOptions[Math.min(pathIndex, dnode.UserOptions.length - 1)];
					}

				}
				if( nodeBelongsToDevice ){
					ret = imageForNodeMedia(dnode.NodeMedia);
				}
				else{
					ret=imageForNodeMedia(unode.NodeMedia);
				}

			}
			else
			{
				String imagePath = getUnit().Metadata.PosterImage;
				// A poster path containing "Metadata" gets the unit id in its place and its file
				// name replaced by "snapshot.jpg"; that snapshot is returned when the file exists.
				if( imagePath != null && imagePath.contains("Metadata"))
				{
					imagePath = imagePath.replace("Metadata", String.valueOf(getUnit().Metadata.Id));
					int lastDashLocaion = imagePath.lastIndexOf("/");
					if( lastDashLocaion > 0 ){
						imagePath= imagePath.substring(0,lastDashLocaion);
						imagePath += "/snapshot.jpg";
						File posterImageFile = new File(imagePath);
						if( posterImageFile.exists() ){
							return Uri.parse(imagePath);
						}
					}
				}
				ret = Uri.parse(imagePath);

			}

			return ret;
		}

		private void setListenDialogItem(int position, View view)
		{
			final ListeningDialog dialog = mSpeakingUnit.Dialog;
			final ProfilePictureView profile = (ProfilePictureView)view.findViewById(R.id.profile_image);
			if (profile != null)
				profile.setVisibility(View.INVISIBLE);

			final ImageView image = (ImageView)view.findViewById(R.id.script_image);
			// In listen mode the position indexes the subtitles directly, and the image comes from
			// the same tree walk at that depth.
			image.setImageURI(imageForBranchAtPosition(position));
			image.setVisibility(View.VISIBLE);
			final ImageView stars = (ImageView)view.findViewById(R.id.sentence_score_stars_image);
			if (stars != null)
				stars.setVisibility(View.INVISIBLE);
			final View expand = view.findViewById(R.id.expand_button);
			if (expand != null)
				expand.setVisibility(View.INVISIBLE);
			final Subtitle sub = dialog.Subtitles[position];
			setTranslation(view, sub.SentenceStringId);
			final String html = ScoreAndProgressUtils.htmlSentence(sub.SentenceStringId, mSpeakingUnit, false);
			final WebView web = (WebView)view.findViewById(R.id.sentence);
			web.setBackgroundColor(Color.TRANSPARENT);
			// JavaScript is enabled and the shared flashcard client set before each load, since
			// recycled WebViews may come from either mode.
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebViewClient(mWebViewClient);
			web.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
		}

		private void setInteractiveDialogItem(int position, View view)
		{
			final WebView web = (WebView)view.findViewById(R.id.sentence);
			web.setBackgroundColor(Color.TRANSPARENT);
			web.getSettings().setJavaScriptEnabled(true);
			web.setWebViewClient(mWebViewClient);
			final int pos = position / 2;
			final UserDialogNodeScores scores = Session.CurrentLiveSession.getUserBranch().get(pos);
			// odd positions are for user responses, even for device steps
			final boolean isUserSide = position % 2 == 1;

			final ImageView deviceSideImage = (ImageView)view.findViewById(R.id.script_image);
			final ProfilePictureView profile = (ProfilePictureView)view.findViewById(R.id.profile_image);
			final ImageView userProfileImage = (ImageView)view.findViewById(R.id.script_user_profile_picture);
			final View expand = view.findViewById(R.id.expand_button);
			if(isUserSide)
			{
				setTranslation(view, scores.UserNode.UserSentenceId);
				final View showTips = view.findViewById(R.id.sentence_extended_bg);
				// Tags the tips panel with the list position, which the play and speak-again
				// handlers halve to find the branch entry.
				showTips.setTag(position);
				deviceSideImage.setVisibility(View.INVISIBLE);
				// A signed-in social profile is shown when present; otherwise the local picture
				// view is used, loaded from the saved file if one exists, with a default
				// placeholder.
				if (FacebookUtilities.fbUser != null)
				{
					profile.setVisibility(View.VISIBLE);
					userProfileImage.setVisibility(View.GONE);
					profile.setProfileId(FacebookUtilities.fbUser.getId());
				}
				else
				{
					profile.setVisibility(View.GONE);
					userProfileImage.setVisibility(View.VISIBLE);
					if (mHasProfilePic)
						Picasso.with(view.getContext()).load(mProfilePicFile).placeholder(R.drawable.default_profile_pic).into(userProfileImage);
				}
				final ImageView stars = (ImageView)view.findViewById(R.id.sentence_score_stars_image);
				// The star drawable is a level list, so the sentence score is used directly as its
				// level.
				stars.getDrawable().setLevel(scores.SentenceScore);
				stars.setVisibility(View.VISIBLE);
				expand.setVisibility(View.VISIBLE);
				final String html = ScoreAndProgressUtils.htmlSentenceForScores(scores, mSpeakingUnit);
				web.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
				// Only the expanded row shows its tips, and its speak-again button becomes the mic
				// that notifyRecordingReady animates.
				if (mExpandedPosition == position)
				{
					expand.setSelected(true);
					showTips.setVisibility(View.VISIBLE);
					mCurrentMic = view.findViewById(R.id.speak_again);
				}
				else
				{
					expand.setSelected(false);
					showTips.setVisibility(View.GONE);
				}
			}
			else
			{
				// Device rows show the node's image and its first device sentence.
				deviceSideImage.setImageURI(imageForNodeMedia(scores.DeviceNode.NodeMedia));
				final Subtitle sub = scores.DeviceNode.DeviceSentences[0];
				setTranslation(view, sub.SentenceStringId);
				final String html = ScoreAndProgressUtils.htmlSentence(sub.SentenceStringId, mSpeakingUnit, false);
				web.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, null);
			}
		}

		private void setTranslation(View view, int sentenceStrId)
		{
			final TextView translation = (TextView)view.findViewById(R.id.sentence_translation);
			// The same TextView can be bound more than once as rows are recycled, so it is added
			// only the first time.
			if (!mTranslationsTextView.contains(translation))
			{
				mTranslationsTextView.add(translation);
			}
			if (mStrMgr != null)
			{
				final String s = mStrMgr.getString(getUnit().Metadata.Id, sentenceStrId);
				if (s != null)
				{
					translation.setText(s);
					return;
				}
			}
			// Shown when there is no locale or the string is not loaded yet; onResume redraws the
			// list once strings arrive.
			translation.setText("...");
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			final View expand = view.findViewById(R.id.expand_button);
			// Tapping the open row closes it and drops the mic reference; tapping another row
			// opens it, which closes the previous one because only one position is stored.
			if (expand.isSelected())
			{
				mExpandedPosition = -1;
				mCurrentMic = null;
			}
			else
			{
				mExpandedPosition = position;
			}
			mListView.invalidateViews();
		}
	}
}
