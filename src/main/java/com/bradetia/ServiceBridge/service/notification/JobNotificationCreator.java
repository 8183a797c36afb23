/*
 * Rebuilds and fires job reminders from alarm broadcasts. A broadcast without an "id" extra
 * cancels all queued reminders through NotificationService, queues one per qualifying cached job
 * and schedules itself again in an hour. A broadcast with "id" comes from a queued alarm: it shows
 * the reminder via JobReminderService and marks the job as shown.
 */
package com.bradetia.ServiceBridge.service.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.jobreminder.JobReminderService;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.applciation.ServiceRequestResult;

import java.util.Calendar;
import java.util.Vector;

public class JobNotificationCreator extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The hourly alarm set below carries no extras, so it lands in this rescan branch.
		if (intent == null || !intent.hasExtra("id")) {
			NotificationService service = NotificationService.get(context);
			// Cancelling first drops alarms for jobs that no longer qualify before the current set
			// is queued again.
			service.dequeueAll();

			Vector<Job> jobs = AppGlobal.getInstance().GC.getJobsCash();
			Calendar since = Calendar.getInstance();
			Calendar till = Calendar.getInstance();
			till.add(Calendar.HOUR_OF_DAY, 6);

			for (int i = 0; i < jobs.size(); i++) {
				Job job = jobs.get(i);
				if (job.getStartDateTime() == null || job.getStartTimeSeconds() == null) {
					continue;
				}

				Calendar shouldBeInvokedAt = Calendar.getInstance();
				// Reminder time is start minus the offset in minutes: a 10:00 start with offset 15
				// gives 9:45.
				shouldBeInvokedAt.setTimeInMillis(job.getStartDateTime().getTimeInMillis() - job.getReminderOffset() * 1000L * 60L);
				// A zero offset makes both times equal, so such jobs get no reminder.
				if (shouldBeInvokedAt.getTimeInMillis() == job.getStartDateTime().getTimeInMillis()) {
					continue;
				}

				// The job must start after now and its reminder must fall before now plus six
				// hours: at 8:00 a 9:45 reminder qualifies, but a 14:30 one does not.
				if (job.getStartDateTime().getTimeInMillis() > since.getTimeInMillis() &&
						shouldBeInvokedAt.getTimeInMillis() < till.getTimeInMillis() &&
						!job.isReminderShown() &&
						job.getSubStatusID() == 1L &&
						(!job.isCreated() || job.getJobID() > 0) &&
						(job.isRegular() || job.isEstimate()) &&
						job.isMyJob()) {
					String number = job.isEstimate() ? job.getEstimateNr() : job.getJobNumText();

					service.queueNotification(job.getJobID(), number + ": " + job.getSummary(), job.getReminderMessage(), shouldBeInvokedAt);
				}
			}

			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent receiver = new Intent(context, JobNotificationCreator.class);
			receiver.setData(Uri.parse("servicebridge://recreate"));
			// The fixed recreate URI yields an equal PendingIntent on each run, so the new alarm
			// replaces the previous hourly one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiver, 0);
			Calendar oneHourTime = Calendar.getInstance();
			oneHourTime.add(Calendar.HOUR_OF_DAY, 1);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, oneHourTime.getTimeInMillis(), pendingIntent);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, oneHourTime.getTimeInMillis(), pendingIntent);
			} else {
				alarmManager.set(AlarmManager.RTC_WAKEUP, oneHourTime.getTimeInMillis(), pendingIntent);
			}
		} else {
			final String title = intent.getStringExtra("title");
			final String message = intent.getStringExtra("text");
			CoreApplication.get().requestService(JobReminderService.class, new ServiceRequestResult<JobReminderService>() {
				@Override
				public void onServiceReady(JobReminderService object) {
					object.show(title, message);
				}
			});

			Job job = AppGlobal.getInstance().GC.findJob(intent.getLongExtra("id", -1));
			if (job != null) {
				// The saved flag makes the next rescan skip this job; a failed save is only
				// printed.
				job.setReminderShown(true);
				Vector<Job> jobs = new Vector<>();
				jobs.add(job);
				try {
					AppGlobal.getInstance().GC.getDBHelper().dbService().saveJobs(jobs, AppGlobal.getInstance().GC, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
