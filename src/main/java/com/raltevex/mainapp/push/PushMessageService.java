/*
 * Handles Firebase Cloud Messaging tokens and data messages. Tokens are sent as a JSON object on
 * EventBus event 8908. A null token triggers a fetch whose completion goes to TaskListener with
 * code 9, and onNewToken hands new tokens to a TaskRunnable on the main thread. onMessageReceived
 * turns a message carrying group_id into a group notification that opens StartActivity.
 */
package com.raltevex.mainapp.push;

import app.messaging.EventBus;

import app.groups.TaskRunnable;

import app.scheduling.Constants;

import app.tasks.TaskListener;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raltevex.R;
import com.raltevex.activity.StartActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageService extends FirebaseMessagingService {

    /**
     * Null token fetches the current one asynchronously; otherwise it is sent right away.
     */
    public static void registerToken(String token) {
        if (token == null) {
            // No token given: fetch the current one
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new TaskListener(9));
        } else {
            sendToken(token);
        }
    }

    /**
     * For the token abc the payload is {"token":"abc"}; a JSONException is printed and nothing is
     * sent.
     */
    public static void sendToken(String token) {
        JSONObject data = new JSONObject();
        try {
            data.put("token", token);
            EventBus.getInstance().send(8908, 0, 0, data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public final void onMessageReceived(RemoteMessage message) {
        // Both names pass through Constants.sanitize before being formatted into the message text.
        String senderName = Constants.sanitize(message.getData().get("sender_name"));
        String groupName = Constants.sanitize(message.getData().get("group_name"));
        String idText = message.getData().get("group_id");

        // Messages without group_id show nothing.
        if (idText != null) {
            // parseInt throws on non-numeric text; the round trip also normalises the id, so 007
            // is passed on as 7.
            int id = Integer.parseInt(idText);
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("group_id", String.valueOf(id));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT means every push shares one pending intent,
            // and the newest group_id replaces the extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.notification_push)
                            .setContentTitle(getString(R.string.app_title))
                            .setContentText(String.format(this.getString(R.string.push_talk_message),
                                    senderName, groupName))
                            .setChannelId("group_notification_channel")
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

            Notification notification = builder.build();
            // Sound, vibration and lights are added to the built notification's defaults.
            notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_LIGHTS;

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id means each new push replaces the previous notification instead of
            // stacking.
            notificationManager.notify(12345, notification);
        }
    }

    @Override
    public final void onNewToken(String token) {
        // Firebase calls onNewToken off the main thread; posting to the main looper moves the
        // handling there.
        new Handler(Looper.getMainLooper())
                .post(new TaskRunnable(token, 4));
    }

}
