/*
 * Stand-in for Firebase Cloud Messaging's service (not served here): a plain Android service; a
 * push is handed to onMessageReceived by whoever delivers it (here, a test).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
