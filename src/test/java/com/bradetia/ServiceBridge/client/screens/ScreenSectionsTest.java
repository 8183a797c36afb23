/*
 * Robolectric tests, drawn with native graphics, that bring each screen into one state and check
 * which of its controls the user can see. Each test also saves a PNG of that screen under target/.
 * The shared helpers are small: shown checks on-screen visibility, offline cuts the network the
 * way the system reports it, and inactiveSections turns what the inactive screen shows into one
 * string. The device state has to be set before AppRun.launch for the start screen to reflect it.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.TimeRun;
import com.bradetia.ServiceBridge.client.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each screen shows the controls of its state only; pictures go to target/screens_*.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSectionsTest {

	/**
	 * isShown is true only when the view and every ancestor are VISIBLE and attached to a window,
	 * so a control inside a hidden section counts as not shown.
	 */
	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** Draws the dashboard with its sync bar faded in (a picture does not wait for the fade). */
	private static void dashboardPicture(Activity dash, String name) throws Exception {
		// Ending the running fade puts the bar at its final alpha, so the picture shows the bar
		// instead of a partly faded frame.
		dash.findViewById(R.id.ll_sync_status).clearAnimation();
		AppRun.png(dash, "target/screens_dashboard_" + name + ".png");
	}

	/** Takes the device off the network, as the system tells the app. */
	private static void offline() {
		// With no active network info, getActiveNetworkInfo returns null, which reads as offline.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		// The sticky CONNECTIVITY_ACTION broadcast reaches receivers registered now and also ones
		// registered later, such as a screen launched after this call.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** Says which sections the screen of a device the backend does not take as active shows. */
	static String inactiveSections(Activity a, String picture) throws Exception {
		assertTrue(a instanceof InActiveView);
		AppRun.png(a, "target/screens_inactive_" + picture + ".png");
		List<String> t = AppRun.texts(a);
		// Each word is appended with a trailing space in a fixed order, then trimmed. For example,
		// a visible device-id button plus the not-active text gives "device-id not-active", and
		// nothing visible gives "".
		return ((shown(a, R.id.bt_device_id) ? "device-id " : "") + (shown(a, R.id.bt_start_demo) ? "trial " : "")
				+ (shown(a, R.id.et_demo_email) ? "e-mail " : "") + (t.contains(a.getString(R.string.inactive_not_active)) ? "not-active " : "")
				+ (t.contains(a.getString(R.string.inactive_offline)) ? "offline" : "")).trim();
	}

	@Test
	public void inactiveDeviceIsToldSo() throws Exception {
		// The device state is set before launch because launch opens whichever screen that state
		// calls for.
		AppRun.startInactive(false);
		assertEquals("device-id not-active", inactiveSections(AppRun.launch(), "140"));
	}

	@Test
	public void deviceThatCannotCheckIsToldToConnect() throws Exception {
		AppRun.startUnregistered();
		// Going offline after registration is cleared but before launch leaves the start screen
		// unable to check the device.
		offline();
		assertEquals("offline", inactiveSections(AppRun.launch(), "offline"));
	}

	@Test
	public void dashboardShowsTheSyncBarOnlyWhileChangesWaitOrOffline() throws Exception {
		Activity dash = Jobs1Run.dashboard();
		assertFalse(shown(dash, R.id.tv_sync_online));
		dashboardPicture(dash, "online");

		Activity list = Jobs1Run.openList(dash, "Work orders");
		// While the backend is up, the list has no offline banner.
		assertFalse(AppRun.texts(list).contains("Offline: the list may be out of date"));
		AppRun.clickRow(list, "#WO-1001");
		Activity job = AppRun.tab(AppRun.settle(list), "Notes");
		assertFalse(AppRun.texts(job).contains("New visit"));
		// The backend is stopped before the note is saved, so the change cannot be sent and stays
		// pending.
		AppRun.backend.stop();
		job.findViewById(R.id.tv_job_notes_text_readonly).performClick();
		((EditText) job.findViewById(R.id.et_job_notes_text)).setText("Check filter and coils.\nWaits for the server.");
		job.findViewById(R.id.bt_job_notes_save).performClick();
		Jobs1Run.idle();
		job.finish();
		list.finish();
		Activity back = Jobs2Run.back();
		AppRun.waitFor("the sync bar", () -> back.findViewById(R.id.tv_sync_online).isShown());
		// getText returns a CharSequence, so contentEquals compares its content. Exactly one
		// change is waiting.
		assertTrue("1".contentEquals(((TextView) back.findViewById(R.id.tv_sync_not_ok)).getText()));
		dashboardPicture(back, "pending");

		offline();
		// the bar is redrawn once a second
		AppRun.waitFor("the offline bar", () -> {
			// Each poll moves the main looper's clock one second forward, so the next redraw comes
			// due.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return AppRun.texts(back).contains("Offline");
		});
		dashboardPicture(back, "offline");
	}

	@Test
	public void downloadedTaskHidesItsEditingControls() throws Exception {
		Activity dash = Jobs1Run.dashboard();
		// the task list reloads when the downloaded tasks are stored: let that end first
		GlobalController gc = AppGlobal.getInstance().GC;
		// Polls until a last-refresh date is stored and JTREADING is false.
		AppRun.waitFor("the refresh", () -> gc.getPrfDate("JT_LAST_REFRESH_SUCCESS_DATE", null) != null && !gc.JTREADING());
		Activity tasks = Jobs1Run.openList(dash, "Tasks total");
		AppRun.waitForText(tasks, "Call cafe about invoice");
		View row = TimeRun.recyclerRow(tasks, "Call cafe about invoice");
		// Down and up are sent to the parent 8 px inside the row's top-left corner, so the list's
		// own touch handling sees a tap. The 50 ms gap between them stays well below the
		// long-press timeout.
		long t = SystemClock.uptimeMillis();
		ViewGroup rows = (ViewGroup) row.getParent();
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 8, row.getTop() + 8, 0));
		rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getLeft() + 8, row.getTop() + 8, 0));
		AppRun.waitForText(tasks, "Brightside Cafe");
		List<String> texts = AppRun.texts(tasks);
		// The text list is the failure message, so a failure shows everything on screen.
		assertFalse(texts.toString(), texts.contains("Submit Task") || texts.contains("Add") || texts.contains("Logins") || texts.contains("Location"));
		AppRun.png(tasks, "target/screens_task.png");
	}

	@Test
	public void assetHidesSaveUntilChanged() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(Jobs2Run.login(), "WO-1002"), "Assets");
		AppRun.waitForText(job, "SN-901-A");
		AppRun.clickRow(job, "SN-901-A");
		Activity item = Jobs2Run.forward(job);
		// Save stays hidden while the asset is unchanged.
		assertFalse(shown(item, R.id.equipment_item_general_action_save));
		AppRun.png(item, "target/screens_equipment_item.png");
	}

	@Test
	public void timeCardBlocksHideTheOfflineLine() throws Exception {
		Activity dash = AppRun.loggedIn();
		AppRun.clickRow(dash, "Time Cards");
		Activity tc = AppRun.settle(dash);
		// The medium date of today in the default locale is the label of today's row.
		String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
		assertTrue(AppRun.waitFor(() -> TimeRun.rows(tc).toString().contains(today), 60000));
		AppRun.clickRow(tc, today);
		Activity blocks = AppRun.settle(tc);
		assertFalse(AppRun.texts(blocks).contains("Offline"));
		AppRun.png(blocks, "target/screens_time_card_blocks.png");
	}

	@Test
	public void onlyActiveTimesheetsOfferAdd() throws Exception {
		Activity dash = AppRun.loggedIn();
		AppRun.clickRow(dash, "Active Timesheets");
		Activity active = AppRun.settle(dash);
		// Waits until the active list has at least one row, and not until it is empty.
		AppRun.waitFor(() -> !TimeRun.rows(active).isEmpty(), 60000);
		assertTrue(AppRun.texts(active).contains("Add"));
		AppRun.png(active, "target/screens_timesheets.png");
		active.finish();
		Activity back = Jobs2Run.back();
		AppRun.clickRow(back, "Archived Timesheets");
		Activity archived = AppRun.settle(back);
		// The archived list opened from the same dashboard does not offer Add.
		assertFalse(AppRun.texts(archived).contains("Add"));
	}

	@Test
	public void cameraShowsCaptureAndCloseOnly() throws Exception {
		// External storage is mounted, the camera feature and permission are granted, and one
		// camera is registered at index 0, so the camera screen can open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1009"), "Photos");
		FormsRun.click(job, "Recommendations");
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "CameraNEW (preview)");
		Activity camera = AppRun.settle(job);
		((TextureView) camera.findViewById(R.id.camera_fragment_texture_view)).getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 640);
		AppRun.settle(camera);
		assertTrue(shown(camera, R.id.camera_fragment_capture_button) && shown(camera, R.id.camera_fragment_close_button));
		// Neither the camera switch nor the zoom controls are on screen.
		assertFalse(shown(camera, R.id.camera_fragment_camera_switch_button) || shown(camera, R.id.camera_fragment_zoom_layout));
		AppRun.png(camera, "target/screens_camera.png");
	}
}
