package com.raltevex.mainapp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.group.Channel;
import app.group.GroupManager;
import app.messaging.EventBus;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.raltevex.TestAccount;
import com.raltevex.activity.MainActivity;
import com.raltevex.activity.StartActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** Hands the message to the service as the push service does, and waits for its worker thread. */
	private Notification push(String... extras) throws Exception {
		Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT);
		// Extras come in key, value pairs: keys at even indexes, each value right after its key.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		PushMessageService service = Robolectric.buildService(PushMessageService.class, intent).create().startCommand(0, 1).get();
		// Waits up to 250 × 20 ms = 5 s for the service to stop itself, which shows its worker is
		// done.
		for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when nothing was posted under this id, which the second test relies on.
		return shadowOf(notifications).getNotification(12345);
	}

	@Test
	public void tokenReachesCoreAndGroupMessageOpensItsChannel() throws Exception {
		TestAccount.register("Ann");
		EventBus.getInstance().send(502, 0, 0, new JSONObject().put("name", "Team A").toString());
		Robolectric.buildActivity(StartActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// StartActivity forwards to MainActivity. The intent it started builds that activity.
		Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();

		// startServices fetched the token; TaskListener(9) handed it to the core as 8908.
		JSONObject core = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "private/core.json").toPath()), StandardCharsets.UTF_8));
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
				new JSONObject(core.getJSONObject("settings").getString("8908")).getString("token"));

		// Stays 0 if no channel is named "Team A".
		long team = 0;
		for (Object channel : GroupManager.getInstance().channels) if (((Channel) channel).name.equals("Team A")) team = ((Channel) channel).id;
		Notification notification = push("group_id", String.valueOf(team), "sender_name", "Marta", "group_name", "Team A");
		assertNotNull(notification);
		assertEquals("group_notification_channel", notification.getChannelId());
		assertEquals("Marta is talking in Team A", shadowOf(notification).getContentText().toString());

		// Acts as a tap on the notification. It opens StartActivity, which forwards to
		// MainActivity.
		notification.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(StartActivity.class, tap).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The tapped group becomes the current group and the last speaker's.
		assertEquals(team, main.currentGroupId);
		assertEquals(team, GroupManager.getInstance().lastSpeakerId);
	}

	@Test
	public void messageWithoutGroupShowsNoNotification() throws Exception {
		// Without group_id, nothing is posted.
		assertNull(push("sender_name", "Marta", "group_name", "Team A"));
	}
}
