/*
 * Robolectric tests that hand push intents straight to SbFcmService and check the results in the
 * fake backend and the shadow NotificationManager. A new token becomes a PushRegistrations row. A
 * message with a positive NewJobsAvailable posts one notification, which later messages update in
 * place, and it also triggers another RetrieveAllJobs call. signIn runs before each test and
 * starts the backend, signs in and captures the notification shadow. deliver runs the service once
 * per intent, and message, title and calls build intents or read state for the assertions.
 */
package com.bradetia.ServiceBridge.cloudmessaging;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboard;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Push messages and the new-jobs notification, delivered to the push service as the push service would. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	private Activity dashboard;
	/**
	 * Shadow of the app's NotificationManager, set in signIn after sign-in; every notification
	 * assertion reads from it.
	 */
	private ShadowNotificationManager notifications;

	@Before
	public void signIn() throws Exception {
		AppRun.startBackend();
		dashboard = BgRun.signIn();
		notifications = Shadows.shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void newTokenIsRegisteredAndNewJobsMessageShowsNotification() throws Exception {
		Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1");
		deliver(token);
		// The registration is written asynchronously, so the test polls until a row keyed "SCEO:"
		// plus the token exists.
		assertTrue(AppRun.waitFor(() -> !AppRun.backendRows("PushRegistrations", "Key", "SCEO:tok-1").isEmpty()));
		JsonObject reg = AppRun.backendRows("PushRegistrations", "Key", "SCEO:tok-1").get(0);
		assertEquals("3", reg.get("Platform").getAsString());

		// the refresh the sign-in started is over
		assertTrue(AppRun.waitFor(() -> !AppGlobal.getInstance().GC.JTREADING()));
		// The baseline is taken only after the sign-in refresh has ended, so a late call from that
		// refresh cannot pass for one the message caused.
		int refreshes = calls("RetrieveAllJobs");
		deliver(message("2", "2 new jobs assigned"));
		assertTrue(AppRun.waitFor(() -> notifications.getAllNotifications().size() == 1));
		Notification n = notifications.getAllNotifications().get(0);
		assertEquals("2 new jobs assigned", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Tap to open Dashboard", n.extras.getString(Notification.EXTRA_TEXT));
		// the message also downloads the jobs again
		assertTrue(AppRun.waitFor(() -> calls("RetrieveAllJobs") > refreshes));
		// a tap opens the dashboard
		n.contentIntent.send();
		// Sending contentIntent starts an activity that the shadow application records, and the
		// next one recorded must be the dashboard.
		Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ScreenDashboard.class.getName(), opened.getComponent().getClassName());
	}

	@Test
	public void oneNotificationIsUpdatedUntilTheUserDismissesIt() throws Exception {
		deliver(message("1", "1 new job"));
		assertTrue(AppRun.waitFor(() -> notifications.getAllNotifications().size() == 1));
		deliver(message("3", "3 new jobs"));
		// The update replaces the title in place: the text becomes "3 new jobs" while the count
		// below stays at 1.
		assertTrue(AppRun.waitFor(() -> "3 new jobs".equals(title(0))));
		assertEquals(1, notifications.getAllNotifications().size());

		// the user swipes it away
		Notification n = notifications.getAllNotifications().get(0);
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// cancelAll only clears the manager, so the app learns of the dismissal through
		// deleteIntent, which is sent by hand here; the idle lets the app handle it.
		n.deleteIntent.send();
		BgRun.idle(500);
		deliver(message("1", "1 more job"));
		assertTrue(AppRun.waitFor(() -> notifications.getAllNotifications().size() == 1));
		assertEquals("1 more job", title(0));
		// After the dismissal a new Notification object is posted rather than the old one shown
		// again.
		assertNotEquals(n, notifications.getAllNotifications().get(0));
	}

	@Test
	public void noNotificationWithoutNewJobsOrAfterLogout() throws Exception {
		// A count of "0" must not notify, and waitFor cannot prove that nothing appeared, so the
		// test idles for a fixed time before checking for zero.
		deliver(message("0", "nothing new"));
		BgRun.idle(1500);
		assertEquals(0, notifications.getAllNotifications().size());

		// After logout, a message that would have notified while signed in is ignored.
		dashboard.findViewById(R.id.btn_logout).performClick();
		AppRun.settle(dashboard);
		deliver(message("2", "2 new jobs assigned"));
		BgRun.idle(1500);
		assertEquals(0, notifications.getAllNotifications().size());
	}

	/**
	 * Builds a message with the data keys the service reads; newJobs is a count passed as a
	 * string, and text is expected as the notification title.
	 */
	private static Intent message(String newJobs, String text) {
		return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "push-sender")
				.putExtra("NewJobsAvailable", newJobs).putExtra("NotificationMessage", text);
	}

	/** Starts the app's push service with the intent, as the push service does on a new token or message. */
	private static void deliver(Intent intent) {
		// setClass makes the intent explicit; buildService, create and startCommand then run the
		// service's start synchronously with start id 1.
		intent.setClass(RuntimeEnvironment.getApplication(), SbFcmService.class);
		Robolectric.buildService(SbFcmService.class, intent).create().startCommand(0, 1);
	}

	private String title(int i) {
		List<Notification> all = notifications.getAllNotifications();
		// Returns null instead of throwing while fewer than i + 1 notifications exist, so it can
		// be polled inside waitFor.
		return all.size() > i ? all.get(i).extras.getString(Notification.EXTRA_TITLE) : null;
	}

	private static int calls(String method) {
		// Counts the rows the backend logged in its Calls table for that method.
		return AppRun.backendRows("Calls", "Method", method).size();
	}
}
