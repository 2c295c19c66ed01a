package com.velbetec.speechtrainer.ui.helpers;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.velbetec.speechtrainer.managers.Media;

/**
 * Plays a video Media in a VideoView. The start image shows until the video is prepared, and the
 * end image once it has ended.
 */
public class VelbeTecVideoMediaPlayer extends VelbeTecMediaPlayer
{
	private final VideoView mVideoView;

	public VelbeTecVideoMediaPlayer(VideoView videoView)
	{
		mVideoView = videoView;
	}

	@Override
	public void setPlayerImage(Uri image)
	{
		mVideoView.setBackgroundDrawable(image == null ? null : Drawable.createFromPath(image.getPath()));
	}

	@Override
	public void playMedia(final Media media, final Runnable onComplete, final Runnable onAboutToEnd, final MediaPlayer.OnPreparedListener onPrepared)
	{
		cancelAboutToEnd();
		if (media.StartImage != null)
		{
			setPlayerImage(media.StartImage);
		}
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// The background would cover the video.
				mVideoView.setBackgroundDrawable(null);
				scheduleAboutToEnd(onAboutToEnd, mp.getDuration());
				if (onPrepared != null)
				{
					onPrepared.onPrepared(mp);
				}
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				if (media.EndImage != null)
				{
					setPlayerImage(media.EndImage);
				}
				onPlaybackEnded(onComplete);
			}
		});
		mVideoView.setVideoURI(media.Video);
		// Playback begins as soon as the video is prepared.
		mVideoView.start();
	}

	@Override
	public boolean isPlaying()
	{
		return mVideoView.isPlaying();
	}

	@Override
	public void pauseMedia()
	{
		cancelAboutToEnd();
		mVideoView.pause();
	}

	@Override
	public void stopMedia()
	{
		cancelAboutToEnd();
		mVideoView.stopPlayback();
	}

	@Override
	public void release()
	{
		stopMedia();
		mVideoView.setOnPreparedListener(null);
		mVideoView.setOnCompletionListener(null);
	}
}
