// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging, not
// served). No push host reaches this machine: a run or test creates the service and calls
// onMessageReceived / onNewToken as the push host would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
