package com.veltaren.services;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.veltaren.main.MainActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.AppInitializer;

/**
 * Received data keys "url" and "title" are read whether or not the message carries a notification;
 * without one the message is dropped after parsing.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(AppConfig.fcmTokenKey, token).apply();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // Missing data keys leave messageUrl and messageTitle as empty strings, and an empty string later
        // means "not set", so an empty value is never passed on.
        JSONObject jsonObject = new JSONObject(data);

        String messageUrl = "";
        String messageTitle = "";

        try {
            //url
            if (jsonObject.has("url")) {
                messageUrl = jsonObject.getString("url");
            }
            //title
            if (jsonObject.has("title")) {
                messageTitle = jsonObject.getString("title");
            }
        } catch (JSONException ignored) {
        }


        //param of notification
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Data-only messages show nothing and build no AppInitializer.
        if (notification == null)
            return;

        AppInitializer appInitializer = new AppInitializer(this);


        remoteMessage.getData();
        String imageUrl = "";

        if (notification.getImageUrl() != null) {
            imageUrl = notification.getImageUrl().toString();
        }

        // Without an image, the tap intent opens MainActivity with url and title extras; with
        // an image, the url and title are passed to showImageNotification as plain arguments.
        if (imageUrl.equals("")) {

            Intent intent;
            intent = new Intent(this, MainActivity.class);
            if (!messageUrl.equals("")) {
                intent.putExtra("url", messageUrl);
            }
            if (!messageTitle.equals("")) {
                intent.putExtra("title", messageTitle);
            }

            appInitializer.showNotification(notification.getTitle(), notification.getBody(), intent, notification.getChannelId());
        } else {
            appInitializer.showImageNotification(notification.getTitle(), notification.getBody(), imageUrl, messageUrl, "", notification.getChannelId(), messageTitle);
        }
    }
}
