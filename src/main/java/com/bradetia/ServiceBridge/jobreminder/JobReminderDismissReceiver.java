/*
 * Handles the broadcast sent when a job reminder notification is removed: it reads the reminder id
 * from the intent and asks JobReminderService, once it is ready, to delete that reminder's stored
 * entries so restore no longer shows it.
 */
package com.bradetia.ServiceBridge.jobreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;

public class JobReminderDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final String id = intent.getStringExtra(JobReminderService.EXTRA_REMINDER_ID);

        CoreApplication.get().requestService(JobReminderService.class, new ServiceRequestResult<JobReminderService>() {
            @Override
            public void onServiceReady(JobReminderService jobReminderService) {
                jobReminderService.removeReminder(id);
            }
        });
    }
}
