/*
 * Robolectric tests that drive the login, logout, settings, team and activation screens the way a
 * user would. Each test first puts the backend into a state through AppRun: logged in, started
 * with the seed, unregistered, or inactive. It then launches or clicks, lets the main looper
 * settle, and checks several results: which activity came to the front, dialog or toast texts,
 * values held by the global controller, and the calls the backend recorded. The tests share no
 * fields, so their order does not matter. They run in Robolectric's native graphics mode, so views
 * are drawn with real rendering.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1–6: activation, log in, log out, settings, team info, dashboard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccessTest {

	@Test
	public void seededPinOpensDashboardWithTodaysJobsCounted() throws Exception {
		Activity shown = AppRun.loggedIn();
		assertTrue(shown instanceof ScreenDashboard);
		// Today's jobs of the device's team in the seed, once downloaded: 1001, 1002, 1003 and the any-time 1009.
		AppRun.waitFor(shown, () -> AppRun.texts(shown).contains("4"));
		// Only reached after the count has appeared, so the saved picture shows the filled
		// dashboard and not an empty one.
		AppRun.png(shown, "target/dashboard.png");
	}

	@Test
	public void emptyAndWrongPinShowTheirMessages() throws Exception {
		AppRun.startBackend();
		Activity login = AppRun.launch();
		// An empty PIN is checked by asserting only that the no-PIN string appears in a dialog.
		// Which screen is shown afterwards is not checked.
		AppRun.login(login, "");
		assertTrue(AppRun.dialogTexts().contains(login.getString(R.string.str_nopincode)));
		// The seed does not accept the PIN 9999, so the login screen must stay in front and show
		// the server's message.
		Activity after = AppRun.login(login, "9999");
		assertTrue(after instanceof LoginView);
		// The dialog texts are passed as the failure message, so a wrong text shows up in the
		// report.
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("Please enter your ServiceBridge PIN or register your device."));
	}

	@Test
	public void logoutReturnsToLogin() throws Exception {
		Activity dashboard = AppRun.loggedIn();
		dashboard.findViewById(R.id.btn_logout).performClick();
		Activity shown = AppRun.settle(dashboard);
		assertTrue(shown.getClass().getName(), shown instanceof LoginView);
		// Logging out must also clear the session key to an empty string, not only switch screens.
		assertEquals("", AppGlobal.getInstance().GC.getSessionKey());
	}

	@Test
	public void settingsChangeTheApiUrlTheNextCallUses() throws Exception {
		Activity dashboard = AppRun.loggedIn();
		// The settings screen opens from the dashboard row labelled with the dashboard_about
		// string.
		AppRun.clickRow((ListView) dashboard.findViewById(R.id.lv_dashboard), dashboard.getString(R.string.dashboard_about));
		Activity settings = AppRun.settle(dashboard);
		assertTrue(settings.getClass().getName(), settings instanceof SettingsView);
		// Inserting "/moved" before "/sapi/" makes a URL that differs from the running backend's,
		// so a saved value cannot be mistaken for the old one.
		String moved = AppRun.backend.url().replace("/sapi/", "/moved/sapi/");
		((EditText) settings.findViewById(R.id.et_ws_url)).setText(moved);
		// Pressing Back raises the save prompt, and its positive button commits the edited fields.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(settings);
		// The global controller must report the edited URL, which is the value the next API call
		// reads.
		assertEquals(moved, AppGlobal.getInstance().GC.getSBAPIURL());
	}

	@Test
	public void settingsSavedWithAnEmptySizeKeepTheStoredSize() throws Exception {
		Activity dashboard = AppRun.loggedIn();
		AppRun.clickRow((ListView) dashboard.findViewById(R.id.lv_dashboard), dashboard.getString(R.string.dashboard_about));
		Activity settings = AppRun.settle(dashboard);
		// The stored thumbnail size is read before editing. If nothing is stored, 200 is used on
		// both reads, so the comparison still holds.
		int thumb = AppGlobal.getInstance().GC.getPrfInteger("PICTURE_THUMB_MAX", 200);
		String moved = AppRun.backend.url().replace("/sapi/", "/moved/sapi/");
		((EditText) settings.findViewById(R.id.et_ws_url)).setText(moved);
		((EditText) settings.findViewById(R.id.et_thum_max)).setText("");
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.settle(settings);
		// The URL check shows the save went through even though the size field was empty.
		assertEquals(moved, AppGlobal.getInstance().GC.getSBAPIURL());
		// An empty size field must leave the stored number as it was.
		assertEquals(thumb, AppGlobal.getInstance().GC.getPrfInteger("PICTURE_THUMB_MAX", 200));
	}

	@Test
	public void teamRowShowsTheDevicesTeam() throws Exception {
		Activity dashboard = AppRun.loggedIn();
		// The Team row opens a dialog instead of a new screen, so the check is on dialog text
		// containing the seeded team's name.
		AppRun.clickRow((ListView) dashboard.findViewById(R.id.lv_dashboard), "Team");
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().toString().contains("Team Alpha"));
	}

	@Test
	public void unregisteredDeviceIsOfferedATrialThatTheLicenceServerRefuses() throws Exception {
		// The device is not registered, so launching must land on the inactive screen instead of
		// the login screen.
		AppRun.startUnregistered();
		Activity shown = AppRun.launch();
		assertTrue(shown.getClass().getName(), shown instanceof InActiveView);
		TextView id = shown.findViewById(R.id.bt_device_id);
		assertEquals(AppRun.deviceId(), id.getText().toString().trim());
		assertFalse(id.isAllCaps());
		// The inactive screen must show only the device-id and trial sections for the argument
		// "110".
		assertEquals("device-id trial", ScreenSectionsTest.inactiveSections(shown, "110"));
		shown.findViewById(R.id.bt_start_demo).performClick();
		assertTrue(AppRun.waitFor(() -> "Could not start ServiceBridge demo account.".equals(ShadowToast.getTextOfLatestToast())));
		// Exactly one RequestTrial call must have reached the backend for the single tap.
		assertEquals(1, AppRun.backendRows("Calls", "Method", "RequestTrial").size());
	}

	@Test
	public void stoppedDemoAsksForAnEmailThatTheLicenceServerRefuses() throws Exception {
		AppRun.startInactive(true);
		Activity shown = AppRun.launch();
		assertTrue(shown.getClass().getName(), shown instanceof InActiveView);
		// With startInactive(true), the same screen shows the e-mail section instead of the trial
		// one.
		assertEquals("device-id e-mail", ScreenSectionsTest.inactiveSections(shown, "150"));
		((EditText) shown.findViewById(R.id.et_demo_email)).setText("tech@example.com");
		shown.findViewById(R.id.bt_submit_demo_email).performClick();
		assertTrue(AppRun.waitFor(() -> "Could not start ServiceBridge demo account.".equals(ShadowToast.getTextOfLatestToast())));
		// The typed address must arrive as Params.EMail of the first RegisterDemoAccount call.
		assertEquals("tech@example.com", AppRun.backendRows("Calls", "Method", "RegisterDemoAccount").get(0).getAsJsonObject("Params").get("EMail").getAsString());
	}
}
