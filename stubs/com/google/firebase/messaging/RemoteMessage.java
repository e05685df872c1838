// Stand-in for Firebase Messaging (a push service): only the members the app calls.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * One pushed message: its sender, its key/value data and, when it has a title, a notification part.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, String title) {
        this.from = from;
        this.data = data;
        this.notification = title == null ? null : new Notification(title);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;

        Notification(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
