/*
 * Reminds the user to practise by chaining one-shot alarms. When an alarm broadcast arrives,
 * onReceive removes the old reminder and posts a new one. Posting calls setAlarms(true), which
 * stores today's midnight as the last trigger time in private preferences and schedules the next
 * broadcast back to this receiver. The next time is that midnight plus the configured number of
 * days plus a time-of-day offset from resources. With no configuration or a negative interval the
 * pending alarm is cancelled and none is set, which ends the chain.
 */
package com.velbetec.speechtrainer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velbetec.common.SpLog;

import java.util.Calendar;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {
	private static final String AlarmReceiver_SharedPreferences = "AlarmReceiver_SharedPreferences";
	private static final String LAST_TIME_ALARM_TRIGGERED_SP_KEY = "LAST_TIME_ALARM_TRIGGERED";
	private static final long LAST_TIME_ALARM_TRIGGERED_default_value = -1;
	private static final String TAG = "SP_ST AlarmReceiver";

	@Override
	public void onReceive(Context cntxt, Intent data) {
		// Cancelling first means the new reminder replaces the old one instead of stacking on it.
		cancelPracticeNotification(cntxt);

		SpLog.d(TAG, "Timer poped. Showing user notification...");
		createPracticeNotification(cntxt);
	}

	public static void cancelPracticeNotification(Context cntxt) {
		final NotificationManager mNotificationManager = (NotificationManager) cntxt.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * cancel and notify share this id, so at most one practice reminder is shown at a time.
	 */
	private static final int NOTIFICATION_ID = 7123872;

	public static void createPracticeNotification(Context cntxt) {
		Notification notification = new Notification(R.drawable.notification_icon, cntxt.getText(R.string.need_practice_notification_text),
				System.currentTimeMillis());

		// Tapping the reminder opens the app's launch activity.
		Intent notificationIntent = cntxt.getPackageManager().getLaunchIntentForPackage(cntxt.getPackageName());

		PendingIntent contentIntent = PendingIntent.getActivity(cntxt.getApplicationContext(), 0, notificationIntent,0);
		notification.setLatestEventInfo(cntxt.getApplicationContext(),
				cntxt.getString(R.string.need_practice_notification_title, cntxt.getString(R.string.app_name)),
				cntxt.getText(R.string.need_practice_notification_text), contentIntent);
		// AUTO_CANCEL dismisses the reminder when tapped, and ONLY_ALERT_ONCE stops a repost under
		// the same id from alerting again.
		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		/**
		 * Using getSystemService(String name) to retrieve a android.app.NotificationManager for informing the user
		 * of background events.
		 */
		final NotificationManager notificationManeger = (NotificationManager) cntxt.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManeger.notify(NOTIFICATION_ID, notification);

		//after a notification showed up - store the trigger time and set the next alarm.
		setAlarms(cntxt, /* updateLastTimeTriggered */true);
	}

	/**
	 * Will set alarms for future suggestions.
	 * @param cntxt
	 * @param updateLastTimeTriggered whether to store today as the last time the alarm was triggered.
	 */
	public static void setAlarms(Context cntxt, boolean updateLastTimeTriggered) {
		if (updateLastTimeTriggered) {
			SharedPreferences p = getAlarmPreferences(cntxt);
			SharedPreferences.Editor e = p.edit();
			// Storing midnight rather than the current time keeps the next alarm tied to day
			// boundaries, whatever the time this ran.
			e.putLong(LAST_TIME_ALARM_TRIGGERED_SP_KEY, getTodayAsLong());
			e.commit();
		}

		Intent intent = new Intent(cntxt, AlarmReceiver.class);
		// The same ALARM_ID and intent give back the same PendingIntent. So the cancel below
		// removes any earlier alarm before a new one is set, and at most one stays pending.
		PendingIntent sender = PendingIntent.getBroadcast(cntxt, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmer = (AlarmManager) cntxt.getSystemService(Context.ALARM_SERVICE);
		alarmer.cancel(sender);
		long nextNotificationTime = getNextNotificationTime(cntxt);
		// getNextNotificationTime returns -1 when disabled or unconfigured, which leaves the alarm
		// cancelled.
		if (nextNotificationTime>0) {
			SpLog.d(TAG, "Will set alarm to "+new Date(nextNotificationTime).toString());
			// RTC uses wall-clock time and does not wake a sleeping device; the alarm is delivered
			// once the device wakes.
			alarmer.set(AlarmManager.RTC, nextNotificationTime, sender);
		}
		else {
			SpLog.d(TAG, "Will NOT set alarm");
		}
	}
	
	private final static int ALARM_ID = 1209124; // has to be any arbitrary value
	/**
	 * Sets the 12-hour HOUR field to 0 and AM_PM to AM, which gives 00:00:00.000 of today in local
	 * time. For example, at 15:30 this returns today's midnight.
	 */
	private static long getTodayAsLong() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.AM_PM, Calendar.AM);
		return c.getTimeInMillis();
	}

	private static long getNextNotificationTime(Context cntxt) {
		Configuration cfg = TrainerApplication.getConfig();
		if (cfg==null)
			return -1; //something is wrong
		// The interval is a long, so the millisecond product below is computed in long arithmetic.
		long d = cfg.getNotificationDaysInterval();

		if (d<0)
			return -1; // disabled

		SharedPreferences p = getAlarmPreferences(cntxt);

		long r = p.getLong(LAST_TIME_ALARM_TRIGGERED_SP_KEY, LAST_TIME_ALARM_TRIGGERED_default_value);
		// With no stored trigger, counting starts from today.
		if (r < 0) {
			r = getTodayAsLong();
		}

		long toTheDayTimeToNotifyAt = cntxt.getResources().getInteger(R.integer.time_of_day_to_notify_at);
		// The resource integer is added as milliseconds. With d = 2 this is last-trigger midnight
		// + 172,800,000 ms + the offset. An interval of 0 gives today at the offset.
		long res = r + d*24*60*60*1000 + toTheDayTimeToNotifyAt; // postponing by the configured number of days
		return res;
	}

	private static SharedPreferences getAlarmPreferences(Context cntxt) {
		SharedPreferences p = cntxt.getSharedPreferences(AlarmReceiver_SharedPreferences, Context.MODE_PRIVATE);
		return p;
	}
}
