/*
 * Plays, full screen, the media recorded for one step of the live session's user branch and closes
 * when playback ends. The step index arrives as an intent extra and is resolved to media in
 * onStart; onResume then picks a video or audio player, both drawing into the same VideoView.
 * Entry and exit use matching zoom animations, and the analytics page name carries the category,
 * level and step.
 */
package com.velbetec.speechtrainer.sp.ui;

import android.os.Bundle;
import android.widget.VideoView;

import com.velbetec.speechtrainer.managers.Media;
import com.velbetec.speechtrainer.session.Session;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecAudioMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecMediaPlayer;
import com.velbetec.speechtrainer.ui.helpers.VelbeTecVideoMediaPlayer;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

import java.util.Locale;

/**
 * A {@link Activity} be shown for model speaker video
 */
public class SpModelSpeakerVideoUiActivity extends SpUiActivityBase
{
    /**
     * Branch index of the step to play; onStart reads it with -1 as the default.
     */
    public static final String STEP_INDEX_EXTRA = "com.velbetec.speechtrainer.sp.STEP_INDEX_EXTRA";
    public static final String TAG = "SpModelSpeakerVideoUiActivity";

    /**
     * Code returned for Activity results
     */
    public static final int RESULT_CODE = getActivity_Go_ResultCode();

    @Override
    protected int getThisActivityResultCode()
    {
        return RESULT_CODE;
    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.model_speaker_video;
    }

    @Override
    protected String getTag()
    {
        return TAG;
    }

    private VideoView mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Zooms in on entry; finish applies the matching zoom out.
        overridePendingTransition(R.anim.zoom_in, 0);
        mVideo = (VideoView) findViewById(R.id.full_screen_video);
    }

    private int mIndex;

    private Media mMedia;

    @Override
    protected void onStart()
    {
        super.onStart();
        mIndex = getIntent().getIntExtra(STEP_INDEX_EXTRA, -1);

        // The branch entry at mIndex is cast to UserDialogNodeScores, and its user node supplies
        // the media.
        UserDialogNodeScores scores = (UserDialogNodeScores)Session.CurrentLiveSession.getUserBranch().get(mIndex);
        mMedia = scores.UserNode.NodeMedia;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        VelbeTecMediaPlayer player;

        // Depends on onStart having set mMedia, which the lifecycle runs before onResume.
        if (mMedia.IsVideo)
            player = new VelbeTecVideoMediaPlayer(mVideo);
        else
            player = new VelbeTecAudioMediaPlayer(mVideo);

        // The Runnable is the completion callback and closes the screen when playback ends.
        player.playMedia(mMedia, new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, null, null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Called after super.finish() so the exit uses the zoom out instead of the default
        // animation.
        overridePendingTransition(R.anim.zoom_out, 0);
    }

    @Override
    protected String getAnalyticsPageName() {
        String categoryName = getCategory().getDisplayName();
        int levelIndexInCategory = getCategory().getIndexOfUnit(getUnit().Metadata) + 1;

        // A step suffix is added only for positive indexes; e.g. level 3 and step 2 give
        // "<category> 3 Model Speaker Video 2", while step 0 gives no suffix.
        String s = mIndex > 0 ? " " + String.valueOf(mIndex) : "";

        return  String.format(Locale.US, "%s %d Model Speaker Video%s", categoryName, levelIndexInCategory, s) ;
    }
}
