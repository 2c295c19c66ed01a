/*
 * Schedules progress-bar ticks and subtitle text changes on a Handler, timed from the moment
 * showSubtitles is called so they follow a clip starting then. Every posted runnable first checks
 * the owner's stillValid, so once the owner is no longer valid, pending updates do nothing instead
 * of being cancelled. Subtitle text comes from the default-locale StringsManager when each
 * runnable fires.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.strings.StringsManager;
import com.velbetec.speechtrainer.unit.Subtitle;

public class SubtitlesTimer
{
	private final static String TAG = "SP_ST Subtitles";

	public interface SubtitlesTimerOwner
	{
		boolean stillValid();
	}

	public static void showSubtitles(Handler handler,
	                                 final long unitId,
	                                 final Subtitle[] subtitles,
	                                 final TextView subtitleView,
	                                 final ProgressBar progressBar,
	                                 int mediaLengthInMilliSeconds,
	                                 final SubtitlesTimerOwner owner)
	{
		if (progressBar != null)
		{
			// Rounds up, e.g. 2500 ms gives 3 seconds, so the bar's maximum covers a partial last
			// second.
			final int mediaLengthInSeconds = (int)Math.ceil(mediaLengthInMilliSeconds / 1000f);
			progressBar.setMax(mediaLengthInSeconds);
			progressBar.setProgress(0);

			// Posts one tick per whole second from 1 to max minus 1; the final value is posted
			// separately below.
			for (int i = 1; i < mediaLengthInSeconds; ++i)
			{
				final int secondIndex = i;
				Runnable r = new Runnable()
				{
					@Override
					public void run()
					{
						if (owner.stillValid())
						{
							progressBar.setProgress(secondIndex);
						}
					}
				};
				handler.postDelayed(r, i * 1000);
			}
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					if (owner.stillValid())
					{
						progressBar.setProgress(mediaLengthInSeconds);
					}
				}
			};
			// The bar is filled 10 ms before the media ends rather than at a whole second, e.g. at
			// 2490 ms for a 2500 ms clip.
			handler.postDelayed(r, mediaLengthInMilliSeconds - 10);
		}

		if (subtitleView != null)
		{
			int step = 0;
			for (final Subtitle subtitle : subtitles)
			{
				final int final_step = ++step;
				// A first subtitle starting within the first second is set at once, so text is
				// visible from the start; every other subtitle is posted at its offset from the
				// video start.
				if (final_step == 1 && subtitle.SentenceTimingInMillisecondsFromVideoStart < 1000)
				{
					String text = StringsManager.getInstance().getString(unitId, subtitle.SentenceStringId);
					SpLog.d(TAG, "Subtitles in resume: " + text);
					subtitleView.setText(text);
					subtitleView.invalidate();
				}
				else
				{
					Runnable r = new Runnable()
					{
						@Override
						public void run()
						{
							if (owner.stillValid())
							{
								String text = StringsManager.getInstance().getString(unitId, subtitle.SentenceStringId);
								SpLog.d(TAG, "Subtitles in handler: " + text);
								subtitleView.setText(text);
								subtitleView.invalidate();
							}
						}
					};
					handler.postDelayed(r, subtitle.SentenceTimingInMillisecondsFromVideoStart);
				}
			}
		}
	}
}
