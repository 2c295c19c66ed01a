package com.velbetec.speechtrainer.sp.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velbetec.speechtrainer.sp.R;
import com.velbetec.speechtrainer.sp.SpTrainerApplication;

/**
 * This class extends IntentService and will be called by GcmBroadcastReceiver through wake-lock
 */
public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// only regular messages produce a notification; other types are ignored
		if (!extras.isEmpty() && "gcm".equals(messageType)) {
			// Any regular message with extras, whatever its type field, raises a notification and
			// clears the cached license data.
			GcmLmsResponse gcmLmsMessage = generateGcmLmsResponse(extras);
			sendNotification(gcmLmsMessage);
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Missing keys leave the matching field null, so the title or text may be empty.
	 */
	private GcmLmsResponse generateGcmLmsResponse(Bundle extras) {
		GcmLmsResponse lmsMessage = new GcmLmsResponse();
		lmsMessage.setType(extras.getString("type"));
		lmsMessage.setTitle(extras.getString("title"));
		lmsMessage.setMessage(extras.getString("message"));
		lmsMessage.setData(extras.getString("data"));
		return lmsMessage;
	}

	private void sendNotification(GcmLmsResponse gcmMessage) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// get the name of the main activity
		String packg = this.getApplicationContext().getPackageName();
		// Resolves the launcher activity at runtime, so tapping the notification opens whatever
		// activity the manifest marks as launcher.
		String mainActivityName = getPackageManager()
				.getLaunchIntentForPackage(packg).getComponent().getClassName();

		// set the pending intent
		Intent mainActivityIntent = new Intent();
		mainActivityIntent.setClassName(this, mainActivityName);
		// Request code 0 and flags 0, so an existing matching PendingIntent is reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				mainActivityIntent, 0);
		// clear the cached license data
		SpTrainerApplication.getUserData().clearLicenseData();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(gcmMessage.getTitle())
				.setContentText(gcmMessage.getMessage())
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);

		mBuilder.setContentIntent(contentIntent);
		// The fixed id means each new push replaces the previous notification instead of stacking.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
