/*
 * Runs the job reminder flow under Robolectric against the backend that AppRun starts. Each test
 * first rewrites seeded job rows in that backend, then signs in, so the reminders built after
 * sign-in see the changed start times and offsets. Each test then reads the shadow AlarmManager,
 * fires a reminder alarm, and checks the notification, the cached job and the stored reminder
 * state. Alarms are told apart only by the data URI of the intent saved in their PendingIntent,
 * which the alarm helper matches.
 */
package com.bradetia.ServiceBridge.jobreminder;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.JobLine;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Start reminders for the device's jobs, through AlarmManager and NotificationManager. */
@RunWith(RobolectricTestRunner.class)
public class JobReminderTest {
	/**
	 * Shadow of the application's AlarmManager. Each test sets it after sign-in, and it must be
	 * set before the alarm helper runs, because that helper reads it.
	 */
	private ShadowAlarmManager alarms;

	@Test
	public void reminderFiresBeforeTheStartOnceAndIsDismissed() throws Exception {
		AppRun.startBackend();
		// The start is cut to whole minutes so it carries no seconds or fractions that the stored
		// start time could drop. Two hours ahead keeps a 30-minute reminder in the future.
		LocalDateTime start = LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES);
		startsAt("1004", start, 30, "Bring the ladder");
		// a job without a reminder offset gets no reminder
		startsAt("1008", start.plusHours(1), 0, "");
		BgRun.signIn();
		alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));

		// The reminder is queued some time after sign-in, so the test polls first and then looks
		// the alarm up again to get the object it fires.
		assertTrue(AppRun.waitFor(() -> alarm("servicebridge://1004") != null));
		ShadowAlarmManager.ScheduledAlarm reminder = alarm("servicebridge://1004");
		// The trigger must be the start minus the offset, in local time. For example, a 16:00
		// start with offset 30 gives 15:30, turned into epoch milliseconds in the default zone.
		assertEquals(millis(start.minusMinutes(30)), reminder.triggerAtTime);
		assertNull(alarm("servicebridge://1008"));
		// the list is rebuilt every hour
		ShadowAlarmManager.ScheduledAlarm rebuild = alarm("servicebridge://recreate");
		// Besides the reminders, an alarm with the recreate URI must exist. It is kept so it can
		// be fired by hand further down.
		assertNotNull(rebuild);

		// Firing runs the alarm's PendingIntent, which is what shows the notification.
		alarms.fireAlarm(reminder);
		ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(AppRun.waitFor(() -> nm.getAllNotifications().size() == 1));
		Notification n = nm.getAllNotifications().get(0);
		JsonObject job = AppRun.backend.row("Jobs", 1004L);
		// The expected title is built from the same backend row, as the job number text, a colon
		// and a space, then the subject.
		assertEquals(job.get("JobNumText").getAsString() + ": " + job.get("Subject").getAsString(), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bring the ladder", n.extras.getString(Notification.EXTRA_TEXT));
		// The shown mark is set on the job held by the controller, not on the backend row, and may
		// land after the notification, hence the wait.
		assertTrue(AppRun.waitFor(() -> ((Job) AppGlobal.getInstance().GC.findJob(1004L)).isReminderShown()));

		// the hourly rebuild does not queue a shown reminder again
		alarms.fireAlarm(rebuild);
		// Gives the rebuild started by the fired alarm time to run before checking that it queued
		// nothing for this job.
		BgRun.idle(500);
		assertNull(alarm("servicebridge://1004"));

		// swiping the notification away forgets it
		n.deleteIntent.send();
		BgRun.idle(500);
		// Any stored value still holding the message would show up in the string form of the whole
		// preference map.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("JobReminderService", Context.MODE_PRIVATE).getAll().toString().contains("Bring the ladder"));
	}

	@Test
	public void shownReminderKeepsTheJobsLines() throws Exception {
		AppRun.startBackend();
		startsAt("1001", LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES), 30, "Check the coils");
		BgRun.signIn();
		alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		assertTrue(AppRun.waitFor(() -> alarm("servicebridge://1001") != null));

		// After firing, the test reads the controller's cached job, not the backend row.
		alarms.fireAlarm(alarm("servicebridge://1001"));
		GlobalController GC = AppGlobal.getInstance().GC;
		assertTrue(AppRun.waitFor(() -> ((Job) GC.findJob(1001L)).isReminderShown()));
		// saving the shown mark rewrites the cached job itself; its two lines stay, in memory and stored
		assertEquals(2, ((Job) GC.findJob(1001L)).JobLineItems.size());
		// Counts the job's line rows straight from the local database with SQL, so the check
		// covers storage as well as the in-memory list.
		assertEquals(2, GC.getDBHelper().dbService().getTableRecordCount("SELECT COUNT(*) FROM " + JobLine.DB_TABLE_NAME
				+ " WHERE " + JobLine.col_jobID.name + "=1001"));
	}

	/** Makes a job of the device's team start at the given time, with a reminder offset (minutes) and message. */
	private static void startsAt(String jobId, LocalDateTime start, int offset, String message) {
		// Takes the seeded row, changes four fields, and writes the whole row back with put.
		JsonObject j = AppRun.backend.row("Jobs", Long.valueOf(jobId));
		// Day is the count of days from today to the start date. It is 0 for today, or 1 when
		// adding two hours crossed midnight.
		j.addProperty("Day", ChronoUnit.DAYS.between(LocalDateTime.now().toLocalDate(), start.toLocalDate()));
		// StartTime is seconds since midnight, so 14:30 is stored as 52200.
		j.addProperty("StartTime", start.toLocalTime().toSecondOfDay());
		j.addProperty("ReminderOffset", offset);
		j.addProperty("ReminderMessage", message);
		AppRun.backend.put("Jobs", j);
	}

	private static long millis(LocalDateTime t) {
		// Uses the same zone conversion as the expected trigger times, so both sides compare as
		// epoch milliseconds.
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String data) {
		// Skips alarms without a PendingIntent or saved intent and returns the first whose data
		// equals the parsed URI.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
			if (i != null && Uri.parse(data).equals(i.getData()))
				return a;
		}
		// Null means no alarm for this URI is queued, which the tests assert directly.
		return null;
	}
}
