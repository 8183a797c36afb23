/*
 * Android broadcast receiver that passes a reminder notification's on-remove broadcast to
 * TaskReminderService.onDismiss, which deletes that notification's stored entry.
 */
package com.bradetia.ServiceBridge.taskreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradetia.core.applciation.CoreApplication;

public class TaskReminderDismissBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreApplication.get().requestService(TaskReminderService.class).onDismiss(intent);
    }
}
