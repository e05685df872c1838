/*
 * Keeps the app in the foreground with an ongoing status notification whose icon and text follow
 * CallController's active state. onCreate makes sure the info channel exists and then enters the
 * foreground; a SecurityException there stops the service. onStartCommand re-enters the foreground
 * on update_foreground and reposts the notification on notification_action. onTaskRemoved clears
 * the notification, SCO, the Gaia receiver and slots, sends an event and ends the process.
 */
package com.raltevex.mainapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import app.bluetooth.CallController;
import app.bluetooth.NotificationChannels;
import app.bluetooth.ScoController;

import app.messaging.EventBus;

import com.raltevex.activity.MainActivity;
import com.raltevex.gaia.GaiaLayer;

public class NotificationService extends Service {

    public static final int DEFAULT_ID = 0;

    /**
     * Set once the service has entered the foreground with the location type, so later calls
     * return early while location permission holds; cleared in onDestroy.
     */
    public boolean foregroundLocationStarted;
    public NotificationManager notificationManager;

    @Override
    public final IBinder onBind(Intent intent) { return null; }

    /**
     * A tap opens MainActivity with a back stack built from its declared parents;
     * FLAG_UPDATE_CURRENT with request code 0 makes each build reuse and update one pending
     * intent.
     */
    public final Notification buildNotification() {
        final boolean active = CallController.getInstance().isActive();

        Intent intent = new Intent(this, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(DEFAULT_ID,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(active ? R.drawable.notification_active : R.drawable.notification_idle)
                .setContentTitle(getString(R.string.app_title))
                .setContentText(getString(active ? R.string.notification_active : R.string.notification_idle))
                .setOngoing(true)
                .setContentIntent(resultPendingIntent);
        // On Android 8 and later, a notification is shown only if a channel with this id exists.
        builder.setChannelId("info_notification_channel");

        return builder.build();
    }

    /**
     * On Android 11 and later the type is microphone, plus location when either location
     * permission is granted. For example, with fine location granted, the first call sets the flag
     * and uses both types, and the second call returns without reposting. Without location
     * permission, every call reposts with microphone only; older versions pass no type.
     */
    public final void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

            boolean hasLocationPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED);
            if (hasLocationPermission) {
                if (foregroundLocationStarted) { return; }

                foregroundLocationStarted = true;
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }

            // The id is 1 because startForeground rejects 0; notify and cancel use the same id, so
            // they address this notification.
            startForeground(DEFAULT_ID + 1, buildNotification(), type);
        } else {
            startForeground(DEFAULT_ID + 1, buildNotification());
        }
    }

    @Override
    public final void onCreate() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                notificationManager.getNotificationChannels();
            } catch (Exception ignore) { }

            NotificationChannel channel = NotificationChannels.createInfoChannel();
            // No launcher badge for the ongoing status notification.
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        try {
            startForegroundCompat();
            // super.onCreate sits after startForeground inside the try, so a refused foreground
            // start skips it and stops the service.
            super.onCreate();
        } catch (SecurityException ex) {
            stopSelf();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        foregroundLocationStarted = false;
        // true also removes the notification.
        stopForeground(true);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY keeps the system from restarting the service with a null intent, which
        // these getAction calls rely on.
        if ("update_foreground".equals(intent.getAction())) {
            startForegroundCompat();
        }

        if (intent.getAction() != null) {
            if (intent.getAction().equals("notification_action")) {
                // Below Android 7 notifications are treated as enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? notificationManager.areNotificationsEnabled() : true) {
                    notificationManager.notify(DEFAULT_ID + 1, buildNotification());
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Cleanup runs in order before System.exit, which ends the process, so anything placed
        // after the exit never runs.
        super.onTaskRemoved(rootIntent);
        stopForeground(true);
        stopSelf();
        MainApp application = MainApp.instance;
        NotificationManager notificationManager = application.notificationManager;
        if (notificationManager != null) {
            notificationManager.cancel(DEFAULT_ID + 1);
        }
        ScoController.getInstance().stopSco(true);

        GaiaLayer gaiaLayer = application.gaiaLayer;
        if (gaiaLayer != null) {
            try {
                // The exception is ignored because the layer may not be registered as a receiver
                // at this point.
                gaiaLayer.context.unregisterReceiver(gaiaLayer);
            } catch (Exception ignore) {
            }
            gaiaLayer.closeSlots(0);
        }

        EventBus.getInstance().send(101, 0, 0, null);
        System.exit(0);
    }

}
