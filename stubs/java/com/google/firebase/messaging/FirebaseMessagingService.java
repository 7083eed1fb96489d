package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base class, which no registry serves: the app's
 * push handler extends it. Nothing delivers pushes here; a test hands a RemoteMessage to
 * onMessageReceived and a token to onNewToken, as the Firebase client would.
 */
public abstract class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * Null here; Firebase's own onBind returns a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
