/*
 * Handles the broadcast fired when the new-job notification is removed, by clearing the
 * notification state that NewJobNotificationService keeps in its preferences.
 */
package com.bradetia.ServiceBridge.newjobnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;

public class NewJobNotificationDismissReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CoreApplication.get().requestService(NewJobNotificationService.class, new ServiceRequestResult<NewJobNotificationService>() {
            @Override
            public void onServiceReady(NewJobNotificationService service) {
                // With the stored id gone, the next new-job message posts a fresh notification
                // instead of updating the dismissed one.
                service.clearId();
            }
        });
    }
}
