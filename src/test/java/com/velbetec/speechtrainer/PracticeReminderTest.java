/*
 * Checks the practice reminder through the practice-days interval preference: committing a value
 * schedules an alarm at local midnight today plus that many days plus the configured time of day.
 * Firing the alarm posts one notification that opens SpMainActivity and schedules the same time
 * again. A negative interval cancels the alarm, and an unparsable one waits seven days. The tests
 * only write the preference, so scheduling follows from the commit alone.
 */
package com.velbetec.speechtrainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.main.SpMainActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PracticeReminderTest {

	/**
	 * One day in milliseconds, 86 400 000; the L keeps the product in long arithmetic.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Reads the alarms the app schedules without removing them.
	 */
	private final ShadowAlarmManager mAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));

	private void setInterval(String days) {
		// commit writes at once, so the alarm is in place when the assertion after the call runs.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString(mApp.getString(R.string.settings_practice_days_interval_key), days).commit();
	}

	/**
	 * Today's local midnight plus days whole days plus the resource offset; for 3 that is midnight
	 * + 259 200 000 ms + time_of_day_to_notify_at.
	 */
	private long reminderTime(int days) {
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// The resource integer is added as a millisecond offset within the day.
		return midnight.getTimeInMillis() + days * DAY + mApp.getResources().getInteger(R.integer.time_of_day_to_notify_at);
	}

	@Test
	public void intervalSettingSchedulesReminderThatPostsNotification() throws Exception {
		setInterval("3");
		ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
		assertEquals(reminderTime(3), alarm.getTriggerAtMs());

		// Sending the pending intent fires the reminder; idling the main looper runs the work it
		// posted.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(mApp.getString(R.string.need_practice_notification_text), shadowOf(n).getContentText().toString());
		// The notification's pending intent targets SpMainActivity.
		assertEquals(SpMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// The new alarm is at the same time as before, since it is computed from today's midnight
		// and not from the moment it fired.
		assertEquals(reminderTime(3), mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void negativeIntervalCancelsReminderAndBadValueWaitsAWeek() {
		setInterval("2");
		// Going from 2 to -1 removes the alarm the first value scheduled.
		setInterval("-1");
		assertNull(mAlarms.peekNextScheduledAlarm());

		// A value that is not a number schedules the reminder seven days out.
		setInterval("often");
		assertEquals(reminderTime(7), mAlarms.peekNextScheduledAlarm().getTriggerAtMs());
	}
}
