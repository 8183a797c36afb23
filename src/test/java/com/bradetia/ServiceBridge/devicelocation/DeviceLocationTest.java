package com.bradetia.ServiceBridge.devicelocation;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.ImageProcessorListeningAndGeoTrackingSettingsScreen;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboard;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** GPS tracking during the work hours the backend sets for the device (all day in company 1); locations go up with RecordLocations. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
	private static final String ACTION_CHANGE_SETTINGS = "com.bradetia.ServiceBridge.devicelocation.DeviceLocationService.ACTION_CHANGE_SETTINGS";
	private static final String ACTION_POKE = "com.bradetia.ServiceBridge.devicelocation.DeviceLocationService.ACTION_POKE";
	private ServiceController<DeviceLocationService> service;

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	@Test
	public void trackingStartsInsideWorkHours() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppRun.startBackend();
		BgRun.signIn();
		Intent start = startedTrackingService();
		assertEquals(ACTION_CHANGE_SETTINGS, start.getAction());

		startService(start);
		assertTrue(DeviceLocationService.isTracking());
		Notification n = Shadows.shadowOf(service.get()).getLastForegroundNotification();
		assertNotNull(n);
		assertTrue(n.extras.getString(Notification.EXTRA_TEXT), n.extras.getString(Notification.EXTRA_TEXT)
				.startsWith("On behalf of Harbor Field Services, ServiceBridge is tracking your location from "));

		// without Google Play services here the location client cannot connect: tracking stops and
		// the service is poked again at the next window start
		assertTrue(AppRun.waitFor(() -> !DeviceLocationService.isTracking()));
		ShadowAlarmManager.ScheduledAlarm next = pokeAlarm();
		assertNotNull(next);
		assertEquals(LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), next.triggerAtTime);
	}

	@Test
	public void withoutPermissionTheNotificationAsksForIt() throws Exception {
		AppRun.startBackend();
		BgRun.signIn();
		startService(startedTrackingService());
		Notification n = Shadows.shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Location permission needed for GeoTracking feature to work. Tap to grant permission.", n.extras.getString(Notification.EXTRA_TEXT));
		// a tap opens the dashboard, marked as entered from this notification
		Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ScreenDashboard.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasExtra(ImageProcessorListeningAndGeoTrackingSettingsScreen.EXTRA_ENTERED_FROM_GEO_TRACKING_NOTIFICATION));
	}

	@Test
	public void capturedLocationsGoUpWithRecordLocations() throws Exception {
		AppRun.startBackend();
		BgRun.signIn();
		assertTrue(AppRun.waitFor(() -> !AppGlobal.getInstance().GC.JTREADING()));
		// what the tracking loop stores for each new fix
		Calendar time = Calendar.getInstance();
		AppGlobal.getInstance().GC.getDBHelper().saveLocationInfo(new LocationInfo("34.09012345678901", "-118.40712345678912", "12.5", time));
		assertTrue(BgRun.waitForUpload(() -> !AppRun.backendRows("GpsPoints", "Latitude", "34.09012345678901").isEmpty()));
		JsonObject p = AppRun.backendRows("GpsPoints", "Latitude", "34.09012345678901").get(0);
		assertEquals("-118.40712345678912", p.get("Longitude").getAsString());
		assertEquals("12.5", p.get("Accuracy").getAsString());
	}

	/**
	 * Creates the service and hands it the start intent, as the system does. The main looper is not
	 * run in between, so the tracking state can be seen before the location client reports back.
	 */
	private void startService(Intent start) {
		service = Robolectric.buildService(DeviceLocationService.class, start).create();
		service.get().onStartCommand(start, 0, 1);
	}

	/** The start of the tracking service the device settings asked for. */
	private static Intent startedTrackingService() throws Exception {
		// other services may be started after it: look through all of them
		final Intent[] found = new Intent[1];
		assertTrue(AppRun.waitFor(() -> {
			Intent i;
			while (found[0] == null && (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
				if (tracking(i))
					found[0] = i;
			return found[0] != null;
		}));
		return found[0];
	}

	private static boolean tracking(Intent i) {
		return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(DeviceLocationService.class.getName());
	}

	private static ShadowAlarmManager.ScheduledAlarm pokeAlarm() {
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = a.operation == null ? null : Shadows.shadowOf(a.operation).getSavedIntent();
			if (tracking(i) && ACTION_POKE.equals(i.getAction()))
				return a;
		}
		return null;
	}
}
