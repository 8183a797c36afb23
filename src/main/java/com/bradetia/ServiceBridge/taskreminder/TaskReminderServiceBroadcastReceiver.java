/*
 * Android broadcast receiver that passes each fired reminder alarm intent to
 * TaskReminderService.onAlarm, which shows that task's notification.
 */
package com.bradetia.ServiceBridge.taskreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradetia.core.applciation.CoreApplication;

public class TaskReminderServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreApplication.get().requestService(TaskReminderService.class).onAlarm(intent);
    }
}
