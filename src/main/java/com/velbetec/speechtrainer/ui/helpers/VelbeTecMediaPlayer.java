package com.velbetec.speechtrainer.ui.helpers;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velbetec.speechtrainer.managers.Media;

/**
 * Plays a unit's media on a view. onComplete runs when playback ends, onAboutToEnd shortly
 * before: ABOUT_TO_END_MS before the end, and at the latest just before onComplete.
 */
public abstract class VelbeTecMediaPlayer
{
	protected static final int ABOUT_TO_END_MS = 500;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Runnable mPendingAboutToEnd;

	public abstract void setPlayerImage(Uri image);

	public abstract void playMedia(Media media, Runnable onComplete, Runnable onAboutToEnd, MediaPlayer.OnPreparedListener onPrepared);

	public abstract boolean isPlaying();

	public abstract void pauseMedia();

	public abstract void stopMedia();

	public abstract void release();

	/**
	 * Called once playback has started: schedules onAboutToEnd for a media of the given duration.
	 */
	protected void scheduleAboutToEnd(final Runnable onAboutToEnd, int durationMs)
	{
		cancelAboutToEnd();
		if (onAboutToEnd != null)
		{
			mPendingAboutToEnd = new Runnable()
			{
				@Override
				public void run()
				{
					mPendingAboutToEnd = null;
					onAboutToEnd.run();
				}
			};
			mHandler.postDelayed(mPendingAboutToEnd, Math.max(0, durationMs - ABOUT_TO_END_MS));
		}
	}

	/**
	 * Called when playback ends: a pending onAboutToEnd runs first, then onComplete.
	 */
	protected void onPlaybackEnded(Runnable onComplete)
	{
		Runnable pending = mPendingAboutToEnd;
		cancelAboutToEnd();
		if (pending != null)
		{
			pending.run();
		}
		if (onComplete != null)
		{
			onComplete.run();
		}
	}

	protected void cancelAboutToEnd()
	{
		if (mPendingAboutToEnd != null)
		{
			mHandler.removeCallbacks(mPendingAboutToEnd);
			mPendingAboutToEnd = null;
		}
	}
}
