/*
 * Covers push handling in two tests. The first sends a c2dm RECEIVE broadcast with type, title and
 * message extras. It picks the GcmIntentService start out of the started services, runs
 * onHandleIntent by hand, and checks the notification's title, text and the activity its content
 * intent opens. The second checks that GcmRegisterHelper's registration id outlives the helper
 * instance, but reads as empty once the package versionCode changes.
 */
package com.velbetec.speechtrainer.sp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velbetec.speechtrainer.sp.main.SpMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

	@Test
	public void pushMessageBecomesNotificationOpeningTheApp() {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to this app's receivers.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("type", "license").putExtra("title", "New lessons").putExtra("message", "Two new units");
		app.sendBroadcast(push);
		// Idling the main looper delivers the broadcast, whose receiver starts the service.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		// the app's own start runs the downloader service first
		while (started != null && !GcmIntentService.class.getName().equals(started.getComponent().getClassName())) {
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// Calling onHandleIntent directly makes the handling synchronous, so the notification
		// exists when it is read below.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
		assertNotNull(n);
		assertEquals("New lessons", shadowOf(n).getContentTitle().toString());
		assertEquals("Two new units", shadowOf(n).getContentText().toString());
		assertEquals(SpMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registrationIdIsKeptUntilTheAppVersionChanges() {
		Application app = RuntimeEnvironment.getApplication();
		GcmRegisterHelper helper = new GcmRegisterHelper(app);
		assertEquals("", helper.getRegistrationId());
		String id = helper.register(app);
		assertTrue(id.length() > 0);
		// A new helper reads the same id, so the id is persisted, not only held by the instance.
		assertEquals(id, new GcmRegisterHelper(app).getRegistrationId());

		// Bumping the versionCode in Robolectric's package info makes the stored id stale, so the
		// same helper now returns "".
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
		assertEquals("", helper.getRegistrationId());
	}
}
