/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (the messaging host is not part
 * of this build): a plain Service whose onMessageReceived the messaging host, or a test standing
 * in for it, calls with each message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
