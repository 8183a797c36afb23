/*
 * Robolectric tests of the custom forms screens. They cover a job's form list, filling fields,
 * required fields and required child forms, signature and camera capture, submitting with or
 * without e-mailing the customer, the PDF preview and editable copy of a submitted form, the
 * section summary, and team forms reached from the dashboard. Each test moves through the screens
 * with FormsRun and AppRun. It then checks two things: what the screen shows, and what the backend
 * recorded as FormData and Emails rows, read back through savedForms, last and values. Submit
 * tests count a job's saved forms first and wait for that count plus one, so forms already present
 * for that job do not upset them.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradetia.IServiceBridge.GlobalController;
import com.bradetia.IServiceBridge.data.entity.FormsDataD;
import com.bradetia.IServiceBridge.data.entity.FormsDataH;
import com.bradetia.IServiceBridge.data.object.FormsDataHDBParam;
import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Custom forms, engine 1 (company 1's setting CustomFormsEngineVersion is 1): a job's forms, fill, required fields, signature, submit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFormTest {
	/**
	 * Runs before each test. It marks external storage as mounted and grants the camera
	 * permission, so the photo flow can reach the camera intent under Robolectric.
	 */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	/** The saved forms of a job in the backend stand-in, with their field values by field id. */
	static List<JsonObject> savedForms(long jobId, String formId) {
		// The rows are kept in the backend's order, and last takes the final one as the form just
		// submitted.
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject f : AppRun.backendRows("FormData", "JobId", jobId))
			if (f.get("FormId").getAsString().equals(formId))
				out.add(f);
		return out;
	}

	static JsonObject last(List<JsonObject> l) {
		// An empty list makes this call get(-1) and throw, so callers first wait for the expected
		// count.
		return l.get(l.size() - 1);
	}

	static Map<String, String> values(JsonObject form) {
		// Maps each entry of the form's Fields array from its Id to its Value as strings. A
		// repeated Id keeps the value that comes later.
		Map<String, String> m = new HashMap<>();
		for (JsonElement e : form.getAsJsonArray("Fields"))
			m.put(e.getAsJsonObject().get("Id").getAsString(), e.getAsJsonObject().get("Value").getAsString());
		return m;
	}

	/** Taps the signature field, signs on the pad and returns to the form. */
	static void sign(Activity form, String label) {
		// The activity that settles after the tap is expected to be the signature pad, and the
		// drawing is captured there before returning to the form.
		FormsRun.field(form, label, Button.class).performClick();
		Activity pad = AppRun.settle(form);
		assertTrue(pad instanceof JobDrawSignatureView);
		FormsRun.back(FormsRun.drawAndCapture(pad), form);
		// The field's button label changes to "Captured" once the signature has come back, so the
		// wait is on that label.
		assertTrue(AppRun.waitFor(() -> "Captured".equals(FormsRun.field(form, label, Button.class).getText().toString())));
	}

	@Test
	public void fillSignAndSubmitJobForm() throws Exception {
		Activity job = AppRun.openJob(FormsRun.dashboard(), "WO-1001");
		int n = savedForms(1001, "F-INSPECT").size();
		Activity list = FormsRun.click(job, "Forms");
		// A new job starts with only the placeholder row.
		assertEquals("[No forms]", FormsRun.rows(list).toString());
		Activity form = FormsRun.newForm(list, "Site Inspection");
		assertTrue(form instanceof ScreenCustomForm);
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Job: WO-1001 | Site Inspection")));

		FormsRun.field(form, "Inspector notes", EditText.class).setText("Coils cleaned");
		FormsRun.field(form, "Unit operational", CheckBox.class).performClick();

		// "Condition" is required
		FormsRun.click(form, "Submit");
		// Both the title and the message of the refusal are checked. The dialog is dismissed
		// before continuing so later dialog lookups do not find it.
		assertTrue(AppRun.dialogTexts().containsAll(Arrays.asList("Form cannot be submitted", "Please enter required missing fields.")));
		AppRun.dialog().dismiss();
		// Index 2 is saved as "Fair". The preview test shows the same spinner mapping index 1 to
		// "Good" and index 3 to "Poor".
		FormsRun.field(form, "Condition", Spinner.class).setSelection(2);
		// Settling lets the selection listener run before the next step.
		AppRun.settle(form);

		sign(form, "Customer signature");

		// the unit's photo from the camera
		FormsRun.field(form, "Unit photo", Button.class).performClick();
		// The photo source dialog is answered with Camera, which must start an image-capture
		// intent for result.
		FormsRun.answer(form, "Camera");
		ShadowActivity.IntentForResult camera = FormsRun.startedForResult(form, MediaStore.ACTION_IMAGE_CAPTURE);
		// A gray JPEG is written to the shared temporary file before the result is delivered,
		// since the form reads the picture from that file and no camera app runs here.
		FormsRun.jpeg(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"), Color.GRAY);
		// An OK result with an empty intent is delivered, followed by an explicit resume, as the
		// activity would get on coming back from the camera.
		Shadows.shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		FormsRun.resume(form);
		assertTrue(AppRun.waitFor(() -> "Captured".equals(FormsRun.field(form, "Unit photo", Button.class).getText().toString())));

		FormsRun.click(form, "Submit");
		FormsRun.answer(form, "Send to customer");
		FormsRun.answer(form, "Submit");
		// The wait needs both the new row and its two pictures, the signature and the photo,
		// because the pictures can arrive after the row.
		assertTrue(AppRun.waitFor(() -> savedForms(1001, "F-INSPECT").size() == n + 1 && last(savedForms(1001, "F-INSPECT")).getAsJsonArray("Pictures").size() == 2));
		JsonObject saved = last(savedForms(1001, "F-INSPECT"));
		Map<String, String> v = values(saved);
		assertEquals("Coils cleaned", v.get("f1"));
		assertEquals("True", v.get("f2"));
		assertEquals("Fair", v.get("f3"));
		// the inspection date takes the time the form was filled in
		assertTrue(v.get("f7"), Math.abs(Instant.parse(v.get("f7")).toEpochMilli() - System.currentTimeMillis()) < 600000);
		// Maps each picture's field id to its image type. The photo field f5 must be type 4 and
		// the other picture, f6, type 1. Every uploaded file must be non-empty.
		Map<String, Integer> imageTypes = new HashMap<>();
		for (JsonElement e : saved.getAsJsonArray("Pictures")) {
			imageTypes.put(e.getAsJsonObject().get("FieldId").getAsString(), e.getAsJsonObject().get("ImageType").getAsInt());
			assertTrue(AppRun.backend.file(e.getAsJsonObject().get("File").getAsString()).length > 0);
		}
		assertEquals(1, (int) imageTypes.get("f6"));
		assertEquals(4, (int) imageTypes.get("f5"));
		// Exactly one e-mail must be recorded for this form's DocumentGuid.
		assertEquals(1, AppRun.backendRows("Emails", "DocumentGuid", saved.get("DocumentGuid").getAsString()).size());
		// read-only now: Submit is off and Edit (copy) is offered
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Edit") && !AppRun.withText(form.getWindow().getDecorView(), "Submit").isEnabled()));
	}

	/** A job's saved form is found in the forms table by its name and by its id. */
	@Test
	public void savedFormFoundByNameAndById() throws Exception {
		// Creating a form and going straight back leaves one saved row in the list.
		Activity list = FormsRun.click(AppRun.openJob(FormsRun.dashboard(), "WO-1001"), "Forms");
		FormsRun.back(FormsRun.newForm(list, "Site Inspection"), list);
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(list).size() == 1));
		FormsDataHDBParam byName = new FormsDataHDBParam();
		// The lower-case filter "inspection" must match "Site Inspection", giving exactly one row.
		byName.setFilter("inspection");
		List<FormsDataH> found = forms(byName);
		assertEquals(1, found.size());
		FormsDataHDBParam byId = new FormsDataHDBParam();
		// The header id is narrowed to int for the id filter. The row found must be the same one
		// the name filter returned.
		byId.setId((int) found.get(0).getHID());
		assertEquals(found.get(0).getHID(), forms(byId).get(0).getHID());
	}

	@SuppressWarnings("unchecked")
	static List<FormsDataH> forms(FormsDataHDBParam param) throws Exception {
		// Runs the parameter object's own SELECT against the device's database. The raw result is
		// cast to FormsDataH rows, hence the unchecked warning.
		return AppGlobal.getInstance().GC.getDBHelper().dbService().getEnitiesDB(param.getSelectSQL(), FormsDataH.class, null);
	}

	/** A photo field stored without any value has no photo: a tap offers a photo source, not removal. */
	@Test
	public void photoFieldWithoutValueOffersSource() throws Exception {
		Activity job = AppRun.openJob(FormsRun.dashboard(), "WO-1001");
		Activity form = FormsRun.newForm(FormsRun.click(job, "Forms"), "Site Inspection");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Unit photo")));
		GlobalController gc = AppGlobal.getInstance().GC;
		// Writes a detail row for f5 with a null value under the header id stored in
		// VS_CUSTOM_FORMS_HID (0 if unset), as a stored photo value with nothing in it.
		gc.getDBHelper().dbService().saveFormDataD(new FormsDataD(gc.getPrfLong("VS_CUSTOM_FORMS_HID", 0), "f5", "Photo", null), gc);
		FormsRun.field(form, "Unit photo", Button.class).performClick();
		// A tap must then offer "Select photo source", since there is no photo to remove.
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("Select photo source"));
	}

	@Test
	public void previewAndCopySubmittedForm() throws Exception {
		Activity job = AppRun.openJob(FormsRun.dashboard(), "WO-1002");
		int n = savedForms(1002, "F-INSPECT").size();
		Activity list = FormsRun.click(job, "Forms");
		Activity form = FormsRun.newForm(list, "Site Inspection");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Condition")));
		FormsRun.field(form, "Condition", Spinner.class).setSelection(1);
		AppRun.settle(form);
		sign(form, "Customer signature");
		FormsRun.click(form, "Submit");
		// Only Submit is answered, with no customer e-mail, unlike the first test.
		FormsRun.answer(form, "Submit");
		assertTrue(AppRun.waitFor(() -> savedForms(1002, "F-INSPECT").size() == n + 1));
		assertEquals("Good", values(last(savedForms(1002, "F-INSPECT"))).get("f3"));

		// the office's PDF of the submitted form
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Preview")));
		AppRun.withText(form.getWindow().getDecorView(), "Preview").performClick();
		// Waits until the Preview click has queued an activity. peek leaves it queued so
		// getNextStartedActivity can take it.
		assertTrue(AppRun.waitFor(() -> Shadows.shadowOf(form).peekNextStartedActivity() != null));
		Intent view = Shadows.shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent must point at a PDF.
		assertTrue(view.getData().toString().endsWith(".pdf"));

		// "Edit" makes an editable copy; the submitted form leaves the list
		FormsRun.click(form, "Edit");
		// Submit becomes enabled again once the copy is editable.
		assertTrue(AppRun.waitFor(() -> AppRun.withText(form.getWindow().getDecorView(), "Submit").isEnabled()));
		FormsRun.field(form, "Condition", Spinner.class).setSelection(3);
		AppRun.settle(form);
		FormsRun.click(form, "Submit");
		FormsRun.answer(form, "Submit");
		// The copy is saved as a further row, n + 2, holding "Poor" from index 3, while the first
		// submission stays at the backend.
		assertTrue(AppRun.waitFor(() -> savedForms(1002, "F-INSPECT").size() == n + 2));
		assertEquals("Poor", values(last(savedForms(1002, "F-INSPECT"))).get("f3"));
		FormsRun.back(form, list);
		// The list then holds a single Site Inspection row.
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(list).size() == 1 && FormsRun.rows(list).get(0).startsWith("Site Inspection")));
	}

	@Test
	public void childFormAndSectionSummary() throws Exception {
		// the seed's survey has repeatable areas summed up, and a permit form required when a permit is needed
		Activity job = AppRun.openJob(FormsRun.dashboard(), "WO-1004");
		Activity form = FormsRun.newForm(FormsRun.click(job, "Forms"), "Roof Survey");
		// The button text has two leading spaces and must be matched exactly. Two clicks must give
		// two sets of area fields.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("  Add area")));
		FormsRun.click(form, "  Add area");
		FormsRun.click(form, "  Add area");
		assertTrue(AppRun.waitFor(() -> FormsRun.fields(form, "Area name", EditText.class).size() == 2));
		FormsRun.fields(form, "Area name", EditText.class).get(0).setText("North slope");
		FormsRun.fields(form, "Damaged sq ft", EditText.class).get(0).setText("120");
		FormsRun.fields(form, "Area name", EditText.class).get(1).setText("Garage");
		FormsRun.fields(form, "Damaged sq ft", EditText.class).get(1).setText("30");
		AppRun.settle(form);

		// the section summary: names listed, damaged area summed
		Activity summary = FormsRun.click(form, "Summary");
		assertTrue(summary instanceof ScreenCustomFormSummary);
		// The summary lists the area names joined by "; " and sums the damaged area: 120 + 30 =
		// 150.
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(summary).toString().equals("[Area name North slope; Garage, Damaged sq ft 150]")));
		FormsRun.back(summary, form);

		// a permit is needed: its form becomes required, and the survey cannot be submitted without it
		FormsRun.field(form, "Permit needed", CheckBox.class).performClick();
		// Ticking the checkbox must bring up the Required Forms heading with Permit Request under
		// it.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).containsAll(Arrays.asList("Required Forms", "Permit Request"))));
		FormsRun.click(form, "Submit");
		// Until the child form is filled, Submit is refused with this message.
		assertTrue(AppRun.dialogTexts().contains("Please fill all of the required forms."));
		AppRun.dialog().dismiss();

		Activity child = FormsRun.click(form, "Permit Request");
		// The child form screen is opened with the child-form extra set.
		assertTrue(child.getIntent().hasExtra(ScreenCustomForm.EXTRA_IS_CHILD_FORM));
		assertTrue(AppRun.waitFor(() -> AppRun.texts(child).contains("Permit office")));
		FormsRun.field(child, "Permit office", EditText.class).setText("City of Springfield");
		AppRun.settle(child);
		FormsRun.back(child, form);

		// the child form is sent first, tied to the survey (the survey itself is held until its child is synced)
		FormsRun.click(form, "Submit");
		FormsRun.answer(form, "Submit");
		assertTrue(AppRun.waitFor(() -> savedForms(1004, "F-PERMIT").size() == 1));
		JsonObject permit = savedForms(1004, "F-PERMIT").get(0);
		assertEquals("City of Springfield", values(permit).get("q1"));
		// The permit row must carry a non-zero ParentId linking it to the survey.
		assertTrue(permit.get("ParentId").getAsLong() != 0);
	}

	@Test
	public void dashboardFormsNewOpenDelete() throws Exception {
		Activity dashboard = FormsRun.dashboard();
		// Waits for the dashboard's Custom Forms row before clicking it.
		AppRun.waitFor(() -> FormsRun.rows(dashboard).toString().contains("Custom Forms"));
		AppRun.clickRow(dashboard, "Custom Forms");
		Activity list = AppRun.settle(dashboard);
		assertTrue(list instanceof ScreenCustomFormList);
		// An empty team list shows its title, the placeholder and the New Form button, in that
		// order.
		assertEquals("[Custom Forms, No forms, New Form]", AppRun.texts(list).toString());

		// a team form, not tied to a job
		Activity form = FormsRun.newForm(list, "Vehicle Check");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(form).contains("Odometer")));
		assertEquals("Vehicle Check", AppRun.texts(form).get(0));
		FormsRun.field(form, "Odometer", EditText.class).setText("48210");
		AppRun.settle(form);
		FormsRun.back(form, list);
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(list).size() == 1 && FormsRun.rows(list).get(0).startsWith("Vehicle Check")));

		// open it again: the value was kept
		AppRun.clickRow(list, "Vehicle Check");
		Activity again = AppRun.settle(list);
		// Reopening must load the kept value into the field.
		assertTrue(AppRun.waitFor(() -> "48210".equals(FormsRun.field(again, "Odometer", EditText.class).getText().toString())));
		FormsRun.back(again, list);

		// After the long click, Delete is answered twice before the list must show only the
		// placeholder.
		FormsRun.longClickRow(list, "Vehicle Check");
		FormsRun.answer(list, "Delete");
		FormsRun.answer(list, "Delete");
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(list).toString().equals("[No forms]")));
	}
}
