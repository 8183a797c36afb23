/*
 * Receives each alarm broadcast scheduled by SbAlarmService and passes the intent to its onAlarm,
 * which sends the wrapped operation.
 */
package com.bradetia.ServiceBridge.service.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradetia.core.applciation.CoreApplication;

public class SbAlarmServiceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CoreApplication.get().requestService(SbAlarmService.class).onAlarm(intent);
    }
}
