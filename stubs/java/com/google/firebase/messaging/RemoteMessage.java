package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's push message (not served by any registry): its data
 * pairs and its notification part, as the app's push handler reads them.
 */
public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    /**
     * Returns the map as passed, null included; Firebase's getData never gives null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The notification part: title, body, image address and channel. */
    public static class Notification {
        private final String title, body, channelId;
        private final Uri imageUrl;

        public Notification(String title, String body, Uri imageUrl, String channelId) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
