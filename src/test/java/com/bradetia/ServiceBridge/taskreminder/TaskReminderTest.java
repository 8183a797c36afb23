package com.bradetia.ServiceBridge.taskreminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Task reminders (due time minus the task's reminder minutes), through AlarmManager and NotificationManager. */
@RunWith(RobolectricTestRunner.class)
public class TaskReminderTest {
	private Activity dashboard;
	private ShadowAlarmManager alarms;

	@Before
	public void signIn() throws Exception {
		AppRun.startBackend();
		dashboard = BgRun.signIn();
		alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// seeded task T-8001 is due today at 15:00 with a reminder 15 minutes before
		assertTrue(AppRun.waitFor(() -> alarm(8001) != null));
	}

	@Test
	public void reminderShowsTheTaskAndIsDismissed() throws Exception {
		ShadowAlarmManager.ScheduledAlarm a = alarm(8001);
		assertEquals(at(14, 45), a.triggerAtTime);
		// the reminder shows only a task the controller has loaded; the sign-in sync may still be filling it
		assertTrue(AppRun.waitFor(() -> AppGlobal.getInstance().GC.getTask(8001) != null));
		alarms.fireAlarm(a);
		ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		assertTrue(AppRun.waitFor(() -> nm.getAllNotifications().size() == 1));
		Notification n = nm.getAllNotifications().get(0);
		assertEquals("T-8001: Order replacement capacitor", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Order the part", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(stored().contains("Order the part"));

		// swiping it away forgets it, so it is not shown again on restore
		n.deleteIntent.send();
		BgRun.idle(500);
		assertFalse(stored().contains("Order the part"));
	}

	@Test
	public void changedReminderIsRearmedAndDroppedReminderCancelled() throws Exception {
		ShadowAlarmManager.ScheduledAlarm old = alarm(8001);
		task(8001, 30);
		refresh();
		assertTrue(AppRun.waitFor(() -> isArmedAt(8001, at(14, 30))));
		assertFalse(alarms.getScheduledAlarms().contains(old));

		// no reminder minutes: no reminder
		task(8001, 0);
		refresh();
		assertTrue(AppRun.waitFor(() -> alarm(8001) == null));
	}

	@Test
	public void pendingReminderIsArmedAgainWhenTheAppStartsAnew() throws Exception {
		// the alarm goes with the process; the application's start arms it again
		((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarm(8001).operation);
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(AppRun.waitFor(() -> isArmedAt(8001, at(14, 45))));
	}

	private void refresh() throws Exception {
		assertTrue(AppRun.waitFor(() -> !AppGlobal.getInstance().GC.JTREADING()));
		dashboard.findViewById(R.id.bt_dash_refresh).performClick();
	}

	private static void task(long id, int reminderMinutes) {
		JsonObject t = AppRun.backend.row("Tasks", id);
		t.addProperty("ReminderMinutesBefore", reminderMinutes);
		AppRun.backend.put("Tasks", t);
	}

	private static long at(int hour, int minute) {
		return LocalDate.now().atTime(LocalTime.of(hour, minute)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	private static String stored() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TaskReminderService", Context.MODE_PRIVATE).getAll().toString();
	}

	/** Whether the task's reminder alarm goes off at the time; the alarm is read once, as a sync can replace it meanwhile. */
	private boolean isArmedAt(long taskId, long time) {
		ShadowAlarmManager.ScheduledAlarm a = alarm(taskId);
		return a != null && a.triggerAtTime == time;
	}

	/** The SbAlarmService alarm whose operation is the reminder of the task. */
	private ShadowAlarmManager.ScheduledAlarm alarm(long taskId) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
			if (i == null || i.getAction() == null || !i.getAction().startsWith("servicebridge://SbAlarmService:"))
				continue;
			PendingIntent op = i.getParcelableExtra("OPERATION");
			assertNotNull(op);
			if (("servicebridge://TaskReminderService:Alarm:" + taskId).equals(Shadows.shadowOf(op).getSavedIntent().getAction()))
				return a;
		}
		return null;
	}
}
