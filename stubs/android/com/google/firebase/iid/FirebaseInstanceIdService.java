/*
 * Stand-in for Firebase's token-refresh service (not served here): a plain Android service whose
 * onTokenRefresh the app overrides; nothing calls it but the system or a test.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
