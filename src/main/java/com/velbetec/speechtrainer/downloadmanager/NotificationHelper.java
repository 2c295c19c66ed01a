/*
 * Shows, updates and removes an ongoing status-bar notification for a download. createNotification
 * must be called first, because it sets the notification manager and the notification that
 * progressUpdate and completed use. All three methods use the same id, so each update replaces the
 * shown text and completed removes it.
 */
package com.velbetec.speechtrainer.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velbetec.speechtrainer.R;

public class NotificationHelper {
	private int NOTIFICATION_ID = 1;
	private Context mContext;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private CharSequence mContentTitle;
	private PendingIntent mContentIntent;
	public NotificationHelper(Context context) {
		mContext = context;
	}
	public void createNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		mNotificationManager = (NotificationManager) mContext.getSystemService(ns);
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = mContext.getString(R.string.downloading);
		long when = System.currentTimeMillis();
		mNotification = new Notification(icon, tickerText, when);
		mContentTitle = "Download In Progress";
		CharSequence contentText = "0% complete";
		Intent notificationIntent = new Intent();
		// The pending intent wraps an empty Intent and is only needed to fill in the event info.
		mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		mNotification.setLatestEventInfo(mContext, mContentTitle, contentText, mContentIntent);
		// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user while the
		// download runs.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	public void progressUpdate(int percentageComplete) 
	{
		// The percentage becomes the text, e.g. 45 gives "45% complete".
		CharSequence contentText = percentageComplete + "% complete" ;
		mNotification.setLatestEventInfo(mContext, mContentTitle, contentText,mContentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}
	public void completed() 
	{
		//Removes the progress bar
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

}
