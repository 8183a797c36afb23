/*
 * Keeps a record of queued reminder alarms so they can be cancelled together. queueNotification
 * stores the job id in a private preferences file and sets an exact wake-up alarm that broadcasts
 * to JobNotificationCreator. dequeueAll rebuilds the matching intent for each stored id, cancels
 * any alarm still pending and then empties the file.
 */
package com.bradetia.ServiceBridge.service.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bradetia.IServiceBridge.utils.DateUtils;

import java.util.Calendar;
import java.util.Map;

public class NotificationService {
	/**
	 * Single shared instance; it keeps whichever context was passed on the first call to get.
	 */
	private static NotificationService _instance;
	private Context _context = null;

	protected static NotificationService get(Context context) {
		if (_instance == null) {
			_instance = new NotificationService(context);
		}

		return _instance;
	}

	private NotificationService(Context context) {
		_context = context;
	}

	public void queueNotification(long id, String title, String text, Calendar startAt) {
		SharedPreferences preferences = _context.getSharedPreferences("com.bradetia.ServiceBridge.service.notification.NotificationService.storage", Context.MODE_PRIVATE);
		// Key and value are both the id, so queueing the same job twice keeps one entry.
		preferences.edit().putLong(String.valueOf(id), id).commit();

		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);

		Intent receiver = new Intent(_context, JobNotificationCreator.class);
		// The per-job data URI makes each job's PendingIntent distinct despite the shared request
		// code 0, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
		receiver.setData(Uri.parse("servicebridge://" + id));
		receiver.putExtra("text", text);
		receiver.putExtra("title", title);
		receiver.putExtra("id", id);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.v("a", DateUtils.formatISO8601Date(startAt));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt.getTimeInMillis(), pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, startAt.getTimeInMillis(), pendingIntent);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, startAt.getTimeInMillis(), pendingIntent);
		}
	}

	public void dequeueAll() {
		SharedPreferences preferences = _context.getSharedPreferences("com.bradetia.ServiceBridge.service.notification.NotificationService.storage", Context.MODE_PRIVATE);
		AlarmManager alarmManager = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		for (Map.Entry<String, ?> job: preferences.getAll().entrySet()) {
			Intent receiver = new Intent(_context, JobNotificationCreator.class);
			// The URI must match the one built at queue time exactly, otherwise FLAG_NO_CREATE
			// finds nothing and the alarm stays set.
			receiver.setData(Uri.parse("servicebridge://" + job.getValue()));
			PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, receiver, PendingIntent.FLAG_NO_CREATE);
			if (pendingIntent != null) {
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}
		}

		preferences.edit().clear().commit();
	}

}
