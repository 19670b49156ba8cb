/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (push; the served Firebase
 * libraries lack it): the app's push service. The platform delivers to it as it would on a device,
 * by starting it with an intent: action "com.google.firebase.MESSAGING_EVENT" with the message's data
 * as string extras calls onMessageReceived with that RemoteMessage; action
 * "com.google.firebase.messaging.NEW_TOKEN" with extra "token" calls onNewToken. Each intent is
 * handled on the calling thread, then the service stops itself for that start.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
