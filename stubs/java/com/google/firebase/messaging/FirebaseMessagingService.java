/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging for the
 * support library, not served here; 20+ is AndroidX): a plain started android.app.Service. There
 * is no push connection here; an intent delivered to the service (action
 * com.google.firebase.MESSAGING_EVENT, the payload as string extras) becomes one
 * onMessageReceived(RemoteMessage), and action com.google.firebase.messaging.NEW_TOKEN with a
 * "token" extra becomes onNewToken(String). Both run on a worker thread, like the real service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    private static final String EXTRA_TOKEN = "token";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null) {
                        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
                        } else {
                            onMessageReceived(new RemoteMessage(intent.getExtras()));
                        }
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }
}
