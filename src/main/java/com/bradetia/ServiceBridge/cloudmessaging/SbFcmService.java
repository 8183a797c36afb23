/*
 * Receives Firebase messaging callbacks and forwards them to CloudMessagingService: incoming
 * messages are handled directly, and new tokens are prefixed before being passed on.
 */
package com.bradetia.ServiceBridge.cloudmessaging;

import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.applciation.CoreApplication;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SbFcmService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        CoreApplication.get()
                .requestService(CloudMessagingService.class)
                .processMessage(message);
    }

    @Override
    public void onNewToken(final String newToken) {
        try {
            // The token change runs later as a posted runnable, not during this callback. If
            // posting throws, the exception is swallowed and that token update is lost.
            AppGlobal.getInstance().GC.getAppController().postWSRunnable(new Runnable() {
                @Override
                public void run() {
                    CoreApplication.get()
                            .requestService(CloudMessagingService.class)
                            .changeToken("SCEO:" + newToken);
                }
            });
        } catch (Exception e) {
        }
    }
}
