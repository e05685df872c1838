/*
 * Creates the app's two notification channels: a group channel at default importance, whose
 * visible name the caller supplies, and a fixed "Info" channel at low importance.
 */
package app.bluetooth;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public abstract class NotificationChannels {
    public static NotificationChannel createGroupChannel(String name) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String id = "group_notification_channel";
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannel createInfoChannel() {
        int importance = NotificationManager.IMPORTANCE_LOW;
        String id = "info_notification_channel";
        String name = "Info";
        return new NotificationChannel(id, name, importance);
    }

    public static void init() {}
}
