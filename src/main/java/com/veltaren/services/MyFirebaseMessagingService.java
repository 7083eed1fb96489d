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
    public void onNewToken(String s) {
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString(AppConfig.fcmTokenKey, s).apply();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        // Missing data keys leave mUrl and mTitle as empty strings, and an empty string later
        // means "not set", so an empty value is never passed on.
        JSONObject jsonObject = new JSONObject(data);

        String mUrl = "";
        String mTitle = "";

        try {
            //url
            if (jsonObject.has("url")) {
                mUrl = jsonObject.getString("url");
            }
            //title
            if (jsonObject.has("title")) {
                mTitle = jsonObject.getString("title");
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
            if (!mUrl.equals("")) {
                intent.putExtra("url", mUrl);
            }
            if (!mTitle.equals("")) {
                intent.putExtra("title", mTitle);
            }

            appInitializer.showNotification(notification.getTitle(), notification.getBody(), intent, notification.getChannelId());
        } else {
            appInitializer.showImageNotification(notification.getTitle(), notification.getBody(), imageUrl, mUrl, "", notification.getChannelId(), mTitle);
        }
    }
}
