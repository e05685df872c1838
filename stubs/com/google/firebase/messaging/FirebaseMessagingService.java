// Stand-in for Firebase Messaging (a push service): only the members the app calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives what the push service delivers. A message arrives as a start intent with the action
 * MESSAGING_EVENT: extra "from" names the sender, "title" the notification part, every other
 * string extra is the message data. Both callbacks run on a background thread.
 */
public abstract class FirebaseMessagingService extends Service {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "push");
        thread.setDaemon(true);
        return thread;
    });
    // The token last handed to onNewToken in this process.
    private static String reportedToken;

    public abstract void onMessageReceived(RemoteMessage message);

    public abstract void onNewToken(String token);

    @Override
    public void onCreate() {
        super.onCreate();
        String token = FirebaseMessaging.getInstance().currentToken();
        synchronized (FirebaseMessagingService.class) {
            if (token.equals(reportedToken)) {
                return;
            }
            reportedToken = token;
        }
        worker.execute(() -> onNewToken(token));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !MESSAGING_EVENT.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("title")) {
                data.put(key, (String) value);
            }
        }
        RemoteMessage message = new RemoteMessage(extras.getString("from"), data, extras.getString("title"));
        // Every message reaches onMessageReceived here; Firebase shows a notification message
        // itself while the app is in the background.
        worker.execute(() -> {
            onMessageReceived(message);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
