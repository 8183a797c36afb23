/*
 * Robolectric tests that drive engine-2 custom forms through the FormsRun and AppRun helpers and
 * then read what reached the fake backend's FormData table. device runs before each test: it makes
 * storage report as mounted, grants the camera permission and registers camera 0 for the scanner
 * and signature steps. savedForms and values read submitted forms back, keying each field value as
 * "SectionId/Id", so fields with an empty section read as "/e1" and a repeat row's field reads as
 * "r1.001/p1". Tests count the saved forms before they act and look at the row at that index
 * afterwards, so rows saved earlier do not interfere.
 */
package com.bradetia.ServiceBridge.customform.ui;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.screens.FragmentCustomFormListDashboard;
import com.bradetia.ServiceBridge.client.screens.JobDrawSignatureView;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboardJobs;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.fragment.BarcodeScannerFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Custom forms, engine 2 (JSON forms in a list): company 2's device setting CustomFormsEngineVersion is 2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFormEngine2Test {
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Adds a camera with id 0 so that the camera count and camera info lookups find one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	static List<JsonObject> savedForms(String formId) {
		// Returns the backend's FormData rows whose FormId column matches.
		return AppRun.backendRows("FormData", "FormId", formId);
	}

	static Map<String, String> values(JsonObject form) {
		Map<String, String> m = new HashMap<>();
		// Each Fields element must carry SectionId, Id and Value, or getAsString fails; if two
		// fields share a key, the later value overwrites the earlier one.
		for (JsonElement e : form.getAsJsonArray("Fields"))
			m.put(e.getAsJsonObject().get("SectionId").getAsString() + "/" + e.getAsJsonObject().get("Id").getAsString(), e.getAsJsonObject().get("Value").getAsString());
		return m;
	}

	@Test
	public void fillScanAndSubmitJsonForm() throws Exception {
		Activity job = AppRun.openJob(AppRun.sb360(), "WO-2001");
		// n is the count before submitting, so the new form is expected at index n.
		int n = savedForms("F-2001").size();
		Activity list = FormsRun.click(job, "Forms");
		Activity form = FormsRun.newForm(list, "Equipment Check");
		assertTrue(form instanceof CustomFormActivity);
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Serial number")));

		// "Serial number" is required
		FormsRun.scrollTo(form, "Submit").performClick();
		// Submitting with the required serial number empty must show the error instead of saving.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Required field value is missing")));

		// the serial number from the unit's barcode
		FormsRun.scrollTo(form, "Scan").performClick();
		Activity scanner = AppRun.settle(form);
		assertTrue(scanner instanceof BarcodeScannerActivity);
		((BarcodeScannerFragment) ((BarcodeScannerActivity) scanner).getSupportFragmentManager()
				.findFragmentById(R.id.single_fragment_activity_fragment_spot)).handleResult(new Result("SN-4471-X", null, null, BarcodeFormat.CODE_128));
		FormsRun.back(scanner, form);
		assertTrue(AppRun.waitFor(() -> "SN-4471-X".equals(FormsRun.field(form, "Serial number", EditText.class).getText().toString())));

		// One click toggles the box to checked, which is saved as "true" under "/e2".
		FormsRun.field(form, "Working", CheckBox.class).performClick();
		FormsRun.field(form, "Remarks", EditText.class).setText("Fan bearing noisy");
		// Scrolling first brings the button on screen; "Add part" adds a repeat row, whose "Part
		// name" is later saved under "r1.001/p1".
		FormsRun.scrollTo(form, "Add part");
		FormsRun.click(form, "Add part");
		FormsRun.scrollTo(form, "Part name");
		FormsRun.field(form, "Part name", EditText.class).setText("Fan motor");

		FormsRun.scrollTo(form, "Nothing captured");
		// "Nothing captured" is the signature field's empty label; clicking it opens the drawing
		// pad, and after a capture the label reads "Captured".
		Activity pad = FormsRun.click(form, "Nothing captured");
		assertTrue(pad instanceof JobDrawSignatureView);
		FormsRun.back(FormsRun.drawAndCapture(pad), form);
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Captured")));

		FormsRun.scrollTo(form, "Submit").performClick();
		// Submit asks two questions in turn; choosing "Send to customer" is why SendToClient is
		// true and the backend holds an email row.
		FormsRun.answer(form, "Send to customer");
		FormsRun.answer(form, "Submit");
		// Polls until the new row exists and already lists its one picture, so the picture
		// assertions below do not run ahead of it.
		assertTrue(AppRun.waitFor(() -> savedForms("F-2001").size() == n + 1 && savedForms("F-2001").get(n).getAsJsonArray("Pictures").size() == 1));
		JsonObject saved = savedForms("F-2001").get(n);
		assertEquals(2001, saved.get("JobId").getAsLong());
		assertTrue(saved.get("SendToClient").getAsBoolean());
		assertTrue(AppRun.backend.rows("Emails").toString().contains("henry.walsh@example.com"));
		Map<String, String> v = values(saved);
		assertEquals("SN-4471-X", v.get("/e1"));
		assertEquals("true", v.get("/e2"));
		assertEquals("Fan bearing noisy", v.get("/e3"));
		// the service date and arrival time default to now
		String today = LocalDate.now().toString();
		// Dates are compared by prefix because the time part varies; "/e5" must also carry a time,
		// hence today plus "T". The failure message shows the actual value.
		assertTrue(v.get("/e4"), v.get("/e4").startsWith(today));
		assertTrue(v.get("/e5"), v.get("/e5").startsWith(today + "T"));
		assertEquals("Fan motor", v.get("r1.001/p1"));
		JsonObject signature = saved.getAsJsonArray("Pictures").get(0).getAsJsonObject();
		assertEquals("g1", signature.get("FieldId").getAsString());
		// The picture's File names a file stored in the backend, and that file must have content.
		assertTrue(AppRun.backend.file(signature.get("File").getAsString()).length > 0);
		// submitted and synced: read-only, with Edit (copy) and the PDF preview
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).containsAll(Arrays.asList("Edit", "Preview")) && !AppRun.texts(form).contains("Submit")));
	}

	@Test
	public void uncheckedBooleanStaysUncheckedWhenReopened() throws Exception {
		Activity job = AppRun.openJob(AppRun.sb360(), "WO-2001");
		Activity list = FormsRun.click(job, "Forms");
		Activity form = FormsRun.newForm(list, "Equipment Check");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Working")));
		// Two clicks leave the box unchecked; saving on back and reopening the row must restore it
		// unchecked.
		FormsRun.field(form, "Working", CheckBox.class).performClick();
		FormsRun.field(form, "Working", CheckBox.class).performClick();
		// settle lets pending UI work run before the form is left.
		AppRun.settle(form);
		FormsRun.back(form, list);

		AppRun.clickRow(list, "Equipment Check");
		Activity again = AppRun.settle(list);
		assertTrue(AppRun.waitFor(() -> AppRun.texts(again).contains("Working")));
		assertFalse(FormsRun.field(again, "Working", CheckBox.class).isChecked());
	}

	/** A form whose definition cannot be read (a field without a type) says so instead of showing part of it. */
	@Test
	public void unreadableFormSaysSo() throws Exception {
		// Restarts the backend with its own arguments so the form definition can be edited before
		// signing in.
		AppRun.startBackend(2, 2101, 2001);
		JsonObject def = AppRun.backend.row("Forms", "F-2001");
		// Removes Type from the second field nested in the first field's Fields list.
		def.getAsJsonArray("Fields").get(0).getAsJsonObject().getAsJsonArray("Fields").get(1).getAsJsonObject().remove("Type");
		AppRun.backend.put("Forms", def);
		Activity job = AppRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-2001");
		Activity form = FormsRun.newForm(FormsRun.click(job, "Forms"), "Equipment Check");
		// On failure the message shows the texts that were on screen.
		assertTrue(AppRun.texts(form).toString(), AppRun.waitFor(() -> AppRun.dialog() != null && AppRun.dialogTexts().contains("Form could not be loaded")));
	}

	/** On a tablet the list and the form are fragments in the dashboard's detail pane, and "New Form" sits on its detail bar. */
	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void dashboardFormOnTablet() throws Exception {
		// The tablet qualifiers make the signed-in screen ScreenDashboardJobs, with a detail pane.
		Activity dashboard = AppRun.sb360();
		int n = savedForms("F-2002").size();
		assertTrue(dashboard instanceof ScreenDashboardJobs);
		// The result of this wait is not asserted; clickRow below fails if the row is missing.
		AppRun.waitFor(() -> FormsRun.rows(dashboard).toString().contains("Custom Forms"));
		AppRun.clickRow(dashboard, "Custom Forms");
		AppRun.settle(dashboard);
		FragmentManager fm = ((FragmentActivity) dashboard).getSupportFragmentManager();
		assertTrue(fm.findFragmentById(R.id.ll_detail_fragment_place) instanceof FragmentCustomFormListDashboard);
		dashboard.findViewById(R.id.bt_action_detail_view).performClick();
		// Idles the main looper so work posted by the click runs before the test checks for a
		// dialog.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// A "Choose form" dialog is answered only when it appears; otherwise the form opens
		// directly in the pane.
		if (AppRun.dialog() != null && AppRun.dialogTexts().contains("Choose form"))
			FormsRun.answer(dashboard, "Daily Vehicle Log");
		assertTrue(AppRun.waitFor(() -> fm.findFragmentById(R.id.ll_detail_fragment_place) instanceof DashboardCustomFormFragment));
		assertTrue(AppRun.waitFor(() -> AppRun.texts(dashboard).contains("Odometer")));
		FormsRun.field(dashboard, "Odometer", EditText.class).setText("48210");
		FormsRun.scrollTo(dashboard, "Submit").performClick();
		FormsRun.answer(dashboard, "Submit");
		assertTrue(AppRun.waitFor(() -> savedForms("F-2002").size() == n + 1));
		// The odometer field has an empty section, so its key is "/d1".
		assertEquals("48210", values(savedForms("F-2002").get(n)).get("/d1"));
	}
}
