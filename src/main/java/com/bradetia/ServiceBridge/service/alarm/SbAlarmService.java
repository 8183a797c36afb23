/*
 * Schedules one-off wakeup alarms that fire a caller's PendingIntent, giving each alarm a
 * persisted numeric id to cancel it with. set wraps the caller's intent in a broadcast to
 * SbAlarmServiceBroadcastReceiver whose action embeds the id. The receiver hands it back to
 * onAlarm, which sends the wrapped intent unless cancel has already removed the matching
 * PendingIntent. Every public state change is synchronized on the service.
 */
package com.bradetia.ServiceBridge.service.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bradetia.ServiceBridge.storage.KeyValueStorage;
import com.bradetia.SysLog;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.Service;

import org.joda.time.LocalDateTime;

/**
 * Wrapper for {@link android.app.AlarmManager}.
 */
public class SbAlarmService implements Service {
    private static final String ACTION_PREFIX = "servicebridge://SbAlarmService:";
    private static final String EXTRA_OPERATION = "OPERATION";
    private static final String KEY_NEXT_ID = "NEXT_ID";

    private KeyValueStorage _storage;
    private long _nextId;
    private AlarmManager _alarmManager;

    @Override
    public void setup() {
        log("setup");
        _storage = CoreApplication.get().getKeyValueStorage("SbAlarmService");
        _alarmManager = (AlarmManager) CoreApplication.get().getSystemService(Context.ALARM_SERVICE);
        _nextId = _storage.getLong(KEY_NEXT_ID, 0);
    }

    public synchronized long set(LocalDateTime at, PendingIntent operation) {
        log("set");
        long alarmId = _nextId;
        _nextId++;
        _storage.beginTransaction().putLong(KEY_NEXT_ID, _nextId).commitTransaction();

        Intent alarmIntent = new Intent(CoreApplication.get(), SbAlarmServiceBroadcastReceiver.class);
        String actionAlarmId = ACTION_PREFIX + alarmId;
        alarmIntent.setAction(actionAlarmId);
        alarmIntent.putExtra(EXTRA_OPERATION, operation);
        PendingIntent alarmOperation = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, 0);
        // Picks the newest available API: exact even while idle from M on, exact from KitKat on,
        // otherwise the plain set call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.toDate().getTime(), alarmOperation);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _alarmManager.setExact(AlarmManager.RTC_WAKEUP, at.toDate().getTime(), alarmOperation);
            } else {
                _alarmManager.set(AlarmManager.RTC_WAKEUP, at.toDate().getTime(), alarmOperation);
            }
        }
        _storage.beginTransaction().putBoolean(actionAlarmId, true).commitTransaction();
        log("set::alarmAction|" + alarmIntent.getAction() + "::at|" + at);
        return alarmId;
    }

    synchronized void onAlarm(Intent alarmIntent) {
        log("onAlarm::alarmAction|" + alarmIntent.getAction());
        _storage.beginTransaction().remove(alarmIntent.getAction()).commitTransaction();
        // FLAG_NO_CREATE returns null once this PendingIntent has been cancelled, and then the
        // wrapped operation is not sent.
        PendingIntent alarmOperation = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (alarmOperation != null) {
            PendingIntent operation = alarmIntent.getParcelableExtra(EXTRA_OPERATION);
            try {
                // A failed send is printed and swallowed, so the alarm PendingIntent is still
                // cancelled afterwards.
                operation.send();
            } catch (Exception e) {
                e.printStackTrace();
            }
            alarmOperation.cancel();
        }
    }

    public synchronized void cancel(long alarmId) {
        log("cancel::alarmId|" + alarmId);
        Intent alarmIntent = new Intent(CoreApplication.get(), SbAlarmServiceBroadcastReceiver.class);
        String actionAlarmId = ACTION_PREFIX + alarmId;
        alarmIntent.setAction(actionAlarmId);
        // The action and component alone are enough to find the scheduled PendingIntent. The
        // marker is removed even when none is found.
        PendingIntent alarmOperation = PendingIntent.getBroadcast(CoreApplication.get(), 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (alarmOperation != null) {
            _alarmManager.cancel(alarmOperation);
            alarmOperation.cancel();
        }
        _storage.beginTransaction().remove(alarmIntent.getAction()).commitTransaction();
    }

    public synchronized void reset() {
        log("reset");
        // Restarts ids at 0 and clears every stored key, including the per-alarm markers; alarms
        // already given to AlarmManager are not cancelled here.
        _nextId = 0;
        _storage.beginTransaction().clear().commitTransaction();
    }

    private void log(String text) {
        SysLog.print(this.getClass().getSimpleName() + "@" + this.hashCode() + "::" + text);
    }
}
