/*
 * Plays a unit's listening dialog, as video or audio, with timed subtitles and a progress bar, and
 * then moves on to the next flow stage. onResume builds a fresh player, sets the poster image and
 * registers a flow tracker for analytics. Playback starts when the window gains focus and nothing
 * is already playing. Once the media is prepared, the subtitles start. On completion the subtitle
 * text is hidden, and a second later the FlowEngine's next stage is started. onPause stops and
 * releases the player and clears handler callbacks, and this also cancels a navigation that is
 * still pending.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velbetec.analytics.enums.Action;
import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecAudioMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.SubtitlesTimer;
import com.velbetec.speechtrainer.unit.ListeningDialog;
import com.velbetec.speechtrainer.unit.Unit;

import java.io.File;
import java.util.Locale;

import org.welmemex.flowengine.FlowEngine;
import org.welmemex.flowengine.FlowTrackable;

public class SpUnitPreviewUiActivity extends SpExerciseActivityBase {
    private static final String TAG = "SP_ST SpSpeakUiActivity";

    public static final int RESULT_CODE_GO_SpUnitPreviewUiActivity = getActivity_Go_ResultCode();

    protected VelbeTecMediaPlayer mPlayer;
    private ProgressBar mProgressBar = null;

    protected TextView    mServerSentence;
    protected Handler     mSubTitlesHandler;

    private ListeningDialog mDialog;
    /**
     * Counts playbacks so that subtitle timers from an earlier playback can see they are stale.
     */
    private int mSubTitlesHandlerIndex = 0;

    private String        mLessonName;
    private FlowTrackable mNextTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSubTitlesHandler = new Handler();

        mServerSentence = (TextView)findViewById(R.id.server_sentence);
        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
        mLessonName = getUnit().Metadata.Name;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpLog.i(TAG, "Listen started with unit ID: " + getUnit().Metadata.Id);
        mServerSentence.setText("");
        // The progress bar is reset to 0 of 1 before each playback.
        mProgressBar.setMax(1);
        mProgressBar.setProgress(0);
        // onPause releases the player and sets it to null, so every resume needs a new one.
        mPlayer = createMediaPlayer();
        String fileName =  getUnit().Metadata.PosterImage;
        if (fileName != null){
            if(fileName.contains("Metadata")){
                // Put the unit id in place of "Metadata" and look for snapshot.jpg in the poster image's folder
                fileName = fileName.replace("Metadata",String.valueOf(getUnit().Metadata.Id));
                // Example: with id 42, "/a/Metadata/poster.png" becomes "/a/42/poster.png", and
                // then "/a/42/snapshot.jpg". A path with no slash, or only a leading one, sets no
                // image. The image is set only if the snapshot file exists.
                int lastDashLocaion = fileName.lastIndexOf("/");
                if(lastDashLocaion > 0){
                    fileName = fileName.substring(0,lastDashLocaion);
                    fileName += "/snapshot.jpg";
                    File posterImageFile = new File(fileName);
                    if (posterImageFile.exists()) {
                        Uri image = Uri.fromFile(posterImageFile);
                        mPlayer.setPlayerImage(image);
                    }
                }

            }
            else{
                // The poster path is used as it is, without an existence check.
                Uri image = Uri.fromFile(new File(getUnit().Metadata.PosterImage));
                mPlayer.setPlayerImage(image);
            }

        }

        // Pronunciation units hide the next button.
        if(getUnit().Metadata.Type.equals("Pronounciation")){
            findViewById(R.id.next).setVisibility(View.INVISIBLE);
        }

        FlowEngine flowEngine = FlowEngine.getEngine();
        // The previous resume's tracker is disabled, so that trackers never stack.
        if (mNextTracker != null) {
            mNextTracker.setEnabled(false);
        }
        // Sends analytics only when a stage is started by the "next" initializer.
        mNextTracker = new FlowTrackable() {
            @Override
            public void trackStartStage(String stageId, String initializerId) {
                if(initializerId != null && initializerId.equals("next")){
                    SpTrainerApplication.getAnalyticsProvider().sendLearnCategoryAction(Action.NavigationClickNextFromListen , mLessonName, null);
                }
            }
            @Override
            public void trackStartFlow(String flowId, String initialStageId, String initializerId) {

            }
        };
        flowEngine.registerFlowTracker(mNextTracker);

    }

    @Override
    protected void onDestroy() {
        // Disabled so that the flow engine's tracker list no longer reports for this destroyed
        // activity.
        if (mNextTracker != null) {
            mNextTracker.setEnabled(false);
        }
        super.onDestroy();
    }

    protected VelbeTecMediaPlayer createMediaPlayer() {
        // mDialog is set here. startListening does nothing until it is set, and the unit must
        // implement IDialogable or the cast throws.
        mDialog = ((Unit.IDialogable)getUnit()).getDialog();
        VelbeTecMediaPlayer player;

        if (mDialog.DialogMedia.IsVideo) {
            player = new VelbeTecVideoMediaPlayer((VideoView)findViewById(R.id.video_view));
        }
        else{ //is audio
            player = new VelbeTecAudioMediaPlayer(findViewById(R.id.video_view));
        }

        // A dialog with no subtitles hides the subtitle text view.
        if(mDialog.Subtitles.length == 0){
            mServerSentence.setVisibility(View.INVISIBLE);
        }

        return player;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // A refocus during playback does not restart it. After onPause the player is null, so the
        // next gain of focus starts playback again.
        if (hasFocus && !isDialogRunning()) {
            startListening();
        }
    }

    protected boolean isDialogRunning() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    protected void startListening() {
        // Play the dialogue
        if(mDialog != null) {
            if (mServerSentence != null)
                mServerSentence.setVisibility(View.VISIBLE);

            final Runnable onComplete = getOnCompleteRunnable();

            // Each playback captures its own index. stillValid turns false once the player stops
            // or a newer playback raises the counter, so old timers stop updating the shared
            // views.
            mSubTitlesHandlerIndex = mSubTitlesHandlerIndex + 1;
            final int currentHandlerIndex = mSubTitlesHandlerIndex;
            final MediaPlayer.OnPreparedListener startSubs = new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    SubtitlesTimer.showSubtitles(mSubTitlesHandler, getUnit().Metadata.Id, mDialog.Subtitles, mServerSentence, mProgressBar, mp.getDuration(), new SubtitlesTimer.SubtitlesTimerOwner() {
                        @Override
                        public boolean stillValid() {
                            return isDialogRunning()
                                    && mSubTitlesHandlerIndex == currentHandlerIndex;
                        }
                    });
                }
            };

            Media playerMedia;
            Uri assetURI;
            if (mDialog.DialogMedia.IsVideo) {
                playerMedia = Media.createVideoMedia(mDialog.DialogMedia.Video, mDialog.DialogMedia.StartImage, mDialog.DialogMedia.EndImage);
                assetURI = mDialog.DialogMedia.Video;
            }
            else{ //is audio
                playerMedia = Media.createAudioMedia(mDialog.DialogMedia.Audio, mDialog.DialogMedia.Image);
                assetURI = mDialog.DialogMedia.Audio;
            }
            File file = new File(assetURI.getPath());
            // A missing media file is reported with onBadUnit("catalog"), and playback is skipped.
            if(!file.exists()){
                onBadUnit("catalog");
            }
            else {

                // The prepared callback forwards to startSubs, so subtitle timing uses the real
                // media duration.
                mPlayer.playMedia(playerMedia, onComplete, null, new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        startSubs.onPrepared(mp);
                    }
                });
            }
        }
    }

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_SpUnitPreviewUiActivity;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.unit_preview_layout;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    protected Runnable getOnCompleteRunnable() {
        final Intent intent = getIntent();
        return new Runnable() {

            @Override
            public void run() {

                if (mServerSentence != null) {
                    mServerSentence.setVisibility(View.INVISIBLE);
                    mServerSentence.invalidate();
                }
                // Wait 1 second and then navigate to the next stage
                mSubTitlesHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {

                        Intent nextIntent = FlowEngine.getEngine().skipToNextStage(SpUnitPreviewUiActivity.this, intent);
                        // The next stage is started with request code 1.
                        startActivityForResult(nextIntent, 1);

                    }

                }, SpUnitPreviewUiActivity.this, SystemClock.uptimeMillis() + 1000);
            }
        };
    }

    /**
     * Pauses the media if a player exists. onPause removes it from the subtitle handler.
     */
    private final Runnable mPressNextForUserRunnable = new Runnable() {

        @Override
        public void run() {
            if (mPlayer != null) {
                mPlayer.pauseMedia();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mSubTitlesHandler.removeCallbacks(mPressNextForUserRunnable);
        // Removes every runnable posted with this activity as token, including the delayed move to
        // the next stage.
        mSubTitlesHandler.removeCallbacksAndMessages(this);
        if (mPlayer != null) {

            // Stopped and released before it is set to null, so isDialogRunning reports false and
            // onResume creates a new player.
            mPlayer.stopMedia();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    protected String getAnalyticsPageName() {
        String categoryName = getCategory().getDisplayName();
        int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;
        // Same numbering as the unit menu: a zero-based unit index of 0 gives "<category> 1
        // Listen".
        return String.format(Locale.US, "%s %d Listen", categoryName, levelIndexInCategory);
    }

    @Override
    protected boolean pageHasAds() {
        return true;
    }
}
