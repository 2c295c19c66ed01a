/*
 * Plays one audio clip at a time. playMedia releases any previous player, shows the media's image,
 * and prepares a new MediaPlayer asynchronously. The prepared callback starts playback and
 * schedules the about-to-end callback from the clip's duration. Normal completion, and a failure
 * to set the source or begin preparing, both go through onPlaybackEnded with the caller's
 * completion runnable. Pausing, stopping and releasing first cancel the pending about-to-end
 * callback.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.managers.Media;

/**
 * Plays an audio Media with a MediaPlayer and shows its image on the given view.
 */
public class VelbeTecAudioMediaPlayer extends VelbeTecMediaPlayer
{
	private static final String TAG = "SP_ST VelbeTecAudioMediaPlayer";

	private final View mView;
	private MediaPlayer mPlayer;

	public VelbeTecAudioMediaPlayer(View view)
	{
		mView = view;
	}

	@Override
	public void setPlayerImage(Uri image)
	{
		// A null image clears the view's background.
		mView.setBackgroundDrawable(image == null ? null : Drawable.createFromPath(image.getPath()));
	}

	@Override
	public void playMedia(Media media, final Runnable onComplete, final Runnable onAboutToEnd, final MediaPlayer.OnPreparedListener onPrepared)
	{
		release();
		// Without an image, the view keeps the background it already had.
		if (media.Image != null)
		{
			setPlayerImage(media.Image);
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
				scheduleAboutToEnd(onAboutToEnd, mp.getDuration());
				if (onPrepared != null)
				{
					onPrepared.onPrepared(mp);
				}
			}
		});
		// An error without an error listener also ends in completion, so the dialog goes on.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				onPlaybackEnded(onComplete);
			}
		});
		try
		{
			mPlayer.setDataSource(mView.getContext(), media.Audio);
			mPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			SpLog.e(TAG, "Cannot play " + media, e);
			// The half-set-up player is freed before the end is reported.
			release();
			onPlaybackEnded(onComplete);
		}
	}

	@Override
	public boolean isPlaying()
	{
		return mPlayer != null && mPlayer.isPlaying();
	}

	@Override
	public void pauseMedia()
	{
		cancelAboutToEnd();
		// isPlaying is false when no player exists, so these calls do nothing then.
		if (isPlaying())
		{
			mPlayer.pause();
		}
	}

	@Override
	public void stopMedia()
	{
		cancelAboutToEnd();
		if (isPlaying())
		{
			mPlayer.stop();
		}
	}

	@Override
	public void release()
	{
		cancelAboutToEnd();
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
	}
}
