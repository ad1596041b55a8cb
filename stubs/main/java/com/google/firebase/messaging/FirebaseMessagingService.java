// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the real one is fed by Google's
// push server, which these machines can't reach. A test starts the service and calls onNewToken or
// onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
