/*
 * Exercises four background jobs of the signed-in app: log rotation and upload, the newest-version
 * check, moving a remembered device id to the current Android id, and holding uploads while
 * offline. Three of the tests start through signedIn, so the sign-in refresh is over before they
 * act. Results are read back from the backend's tables and from app preferences. AppRun.waitFor
 * polls for them because the work runs on the app's own threads.
 */
package com.bradetia.ServiceBridge.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.LocationInfo;
import com.bradetia.IServiceBridge.data.object.SystemWSParam;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.SysLog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Log rotation and upload, app version check, device-id migration, connectivity tracking. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

	@Test
	public void fullLogIsCompressedAndUploaded() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		GlobalController GC = signedIn();
		// Appends 100 lines of 1000 digits plus a newline each (100,100 bytes), then an ERROR_TAG
		// line. This pushes the current log past 98,304 bytes (96 KiB), and the ERROR_TAG line is
		// why HasErrors must be true.
		File log = AppGlobal.getInstance().getPictureFile("SBlog_current.log");
		try (FileWriter w = new FileWriter(log, true)) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < 100; i++)
				line.append("0123456789");
			for (int i = 0; i < 100; i++)
				w.write(line + "\n");
			w.write(SysLog.ERROR_TAG + "\n");
		}
		// the size is checked every 25 lines
		for (int i = 0; i < 25; i++)
			SysLog.print("line " + i);
		// Rotation and upload run on the app's threads, so the test polls until the backend's Logs
		// table gets a row.
		assertTrue(AppRun.waitFor(() -> !AppRun.backend.rows("Logs").isEmpty()));
		JsonObject up = AppRun.backend.rows("Logs").get(0);
		assertTrue(up.get("FileName").getAsString(), up.get("FileName").getAsString().matches("SBlog_.*\\.log"));
		assertTrue(up.get("HasErrors").getAsBoolean());
		assertTrue(up.get("Size").getAsLong() > 0);
		assertTrue(log.length() < 98304L);
	}

	@Test
	public void versionCheckComparesWithTheNewestVersion() throws Exception {
		// the company's newest version is 1.1.0
		GlobalController GC = signedIn();
		// Fetches the newest version through the web-service layer instead of waiting for a
		// scheduled check; the result lands in the NEWEST_VERSION preference.
		GC.getWSP().getAppVersion(new SystemWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC)), GC);
		assertEquals("1.1.0", GC.getPrfString("NEWEST_VERSION", ""));
		assertTrue(GC.checkVersion());
		// checked at most once an hour
		assertFalse(GC.needCheckVersion());

		newestVersion("1.0.8");
		GC.getWSP().getAppVersion(new SystemWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC)), GC);
		assertFalse(GC.checkVersion());

		// a version the app cannot read is not newer, and is checked again at once
		newestVersion("2");
		GC.getWSP().getAppVersion(new SystemWSParam(GC.getSBAPIURL(), GC.getDevice().getDeviceID(GC)), GC);
		assertFalse(GC.checkVersion());
		assertTrue(GC.needCheckVersion());
	}

	@Test
	public void rememberedDeviceIdMovesToTheNewIdentifier() throws Exception {
		AppRun.startUnregistered();
		// an id kept from an older Android version, registered then, and the id this Android version reports
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "old-device-id");
		// Registration happens while ANDROID_ID reads old-device-id, which is the older identifier
		// the later swap has to move away from.
		AppRun.register(1, 101, 1);
		// commit writes synchronously, so the remembered DEVICE_ID is in place before sign-in
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("ServiceCeoPrefs", Context.MODE_PRIVATE).edit()
				.putString("DEVICE_ID", "old-device-id").commit();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-device-id");
		BgRun.signIn();
		assertTrue(AppRun.waitFor(() -> !AppRun.backendRows("Devices", "Identifier", "new-device-id").isEmpty()));
		List<JsonObject> swaps = AppRun.backendRows("Calls", "Method", "SwapToNewIdentifier");
		assertEquals(1, swaps.size());
		assertEquals("new-device-id", swaps.get(0).getAsJsonObject("Params").get("NewIdentifier").getAsString());
		// The default "x" makes the wait end only when DEVICE_ID is present and empty, not when
		// the key is missing.
		assertTrue(AppRun.waitFor(() -> AppGlobal.getInstance().GC.getPrfString("DEVICE_ID", "x").isEmpty()));
	}

	@Test
	public void uploadsWaitWhileTheNetworkIsLost() throws Exception {
		GlobalController GC = signedIn();
		ShadowConnectivityManager cm = Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// Waits until the app has registered a network callback; without one, the faked loss below
		// would reach nobody.
		assertTrue(AppRun.waitFor(() -> !cm.getNetworkCallbacks().isEmpty()));
		// the system loses the network and tells the app's callback
		NetworkInfo connected = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		Network network = ShadowNetwork.newInstance(1);
		cm.setActiveNetworkInfo(null);
		// Iterates a copy, so a callback that registers or unregisters callbacks while it runs
		// cannot disturb the loop.
		for (ConnectivityManager.NetworkCallback c : new ArrayList<>(cm.getNetworkCallbacks()))
			c.onLost(network);
		assertFalse(GC.isOnline());

		// A GPS point saved while offline. Two seconds of idling then show it is held back rather
		// than uploaded.
		GC.getDBHelper().saveLocationInfo(new LocationInfo("34.0736", "-118.400", "8.0", Calendar.getInstance()));
		BgRun.idle(2000);
		assertTrue(AppRun.backendRows("GpsPoints", "Latitude", "34.0736").isEmpty());

		// back online: the queue is sent without waiting for its next alarm
		cm.setActiveNetworkInfo(connected);
		for (ConnectivityManager.NetworkCallback c : new ArrayList<>(cm.getNetworkCallbacks()))
			c.onAvailable(network);
		assertTrue(GC.isOnline());
		// Nothing runs OperationQueueService here, so the send must come from the app's reaction
		// to onAvailable.
		assertTrue(AppRun.waitFor(() -> !AppRun.backendRows("GpsPoints", "Latitude", "34.0736").isEmpty()));
	}

	/** Signs in and waits until the sign-in's refresh is over. */
	private static GlobalController signedIn() throws Exception {
		// Starts the backend before signing in, then waits for JTREADING() to turn false, which
		// marks the end of the sign-in refresh, so later steps do not race it.
		AppRun.startBackend();
		BgRun.signIn();
		assertTrue(AppRun.waitFor(() -> !AppGlobal.getInstance().GC.JTREADING()));
		return AppGlobal.getInstance().GC;
	}

	/** The newest version is the product's, the same for every company. */
	private static void newestVersion(String version) {
		for (JsonObject c : AppRun.backend.rows("Companies")) {
			c.addProperty("NewestAppVersion", version);
			AppRun.backend.put("Companies", c);
		}
	}
}
