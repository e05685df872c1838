package com.raltevex.mainapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.messaging.EventBus;

import com.raltevex.R;
import com.raltevex.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The ongoing notification of NotificationService follows the call state that the core reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void assertShows(Notification notification, int text, int icon) {
		assertEquals(app.getString(text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(icon, notification.getSmallIcon().getResId());
		// Ongoing, so the user cannot swipe it away.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void theOngoingNotificationFollowsTheCallState() throws Exception {
		TestAccount.register("Ann");
		// Only created. The foreground notification is posted during create.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		assertShows(shadowOf(service.get()).getLastForegroundNotification(), R.string.notification_active,
				R.drawable.notification_active);
		// Drains the services started so far, so the next one read is the one the event causes.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		// Offline: the call controller tells the service, which posts under its foreground id.
		EventBus.getInstance().send(101);
		// Lets the event reach its handlers on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Intent told = shadowOf(app).getNextStartedService();
		service.withIntent(told).startCommand(0, 2);

		// The id is read from the shadow, so the test needn't know it.
		int id = shadowOf(service.get()).getLastForegroundNotificationId();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertShows(shadowOf(manager).getNotification(id), R.string.notification_idle, R.drawable.notification_idle);
	}
}
