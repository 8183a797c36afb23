package com.bradetia.ServiceBridge.client.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Custom forms, engine 1 (the device setting CustomFormsEngineVersion is 1): a job's forms, fill, required fields, signature, submit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFormTest {
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts the backend stand-in with the office's setting for form engine 1, logs in; returns the dashboard. */
	static Activity loginEngine1() throws Exception {
		AppRun.startBackend();
		JsonObject engine = new JsonObject();
		engine.addProperty("key", "CustomFormsEngineVersion");
		engine.addProperty("value", "1");
		AppRun.backend.put("DeviceSettings", engine);
		return AppRun.login(AppRun.launch(), AppRun.PIN);
	}

	/** The saved forms of a job in the backend stand-in, with their field values by field id. */
	static List<JsonObject> savedForms(long jobId) {
		return FormsRun.backendRows("FormData", "JobId", jobId);
	}

	static Map<String, String> values(JsonObject form) {
		Map<String, String> m = new HashMap<>();
		for (JsonElement e : form.getAsJsonArray("Fields"))
			m.put(e.getAsJsonObject().get("Id").getAsString(), e.getAsJsonObject().get("Value").getAsString());
		return m;
	}

	/** Taps the signature field, signs on the pad and returns to the form. */
	static void sign(Activity form, String label) {
		FormsRun.field(form, label, Button.class).performClick();
		Intent padIntent = FormsRun.startedForResult(form, JobDrawSignatureView.class.getName()).intent;
		Activity pad = FormsRun.drawAndCapture(AppRun.start(padIntent));
		Shadows.shadowOf(form).receiveResult(padIntent, Shadows.shadowOf(pad).getResultCode(), Shadows.shadowOf(pad).getResultIntent());
		assertTrue(FormsRun.waitFor(() -> "Captured".equals(FormsRun.field(form, label, Button.class).getText().toString())));
	}

	@Test
	public void fillSignAndSubmitJobForm() throws Exception {
		Activity job = FormsRun.openJob(loginEngine1(), "WO-1001");
		Activity list = FormsRun.click(job, "Forms");
		assertEquals("[No forms]", FormsRun.rows(list).toString());
		Activity form = FormsRun.newForm(list, "Site Inspection");
		assertTrue(form instanceof ScreenCustomForm);
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Job: WO-1001 | Site Inspection")));

		FormsRun.field(form, "Inspector notes", EditText.class).setText("Coils cleaned");
		FormsRun.field(form, "Unit operational", CheckBox.class).performClick();

		// "Condition" is required
		FormsRun.click(form, "Submit");
		assertTrue(FormsRun.dialogTexts().containsAll(java.util.Arrays.asList("Form cannot be submitted", "Please enter required missing fields.")));
		FormsRun.dialog().dismiss();
		FormsRun.field(form, "Condition", Spinner.class).setSelection(2);
		AppRun.settle(form);

		sign(form, "Customer signature");

		FormsRun.click(form, "Submit");
		FormsRun.answer(form, "Submit");
		assertTrue(FormsRun.waitFor(() -> savedForms(1001).size() == 1 && savedForms(1001).get(0).getAsJsonArray("Pictures").size() == 1));
		JsonObject saved = savedForms(1001).get(0);
		assertEquals("F-INSPECT", saved.get("FormId").getAsString());
		Map<String, String> v = values(saved);
		assertEquals("Coils cleaned", v.get("f1"));
		assertEquals("True", v.get("f2"));
		assertEquals("Fair", v.get("f3"));
		JsonObject signature = saved.getAsJsonArray("Pictures").get(0).getAsJsonObject();
		assertEquals("f6", signature.get("FieldId").getAsString());
		assertEquals(1, signature.get("ImageType").getAsInt());
		assertTrue(AppRun.backend.file(signature.get("File").getAsString()).length > 0);
		assertTrue(FormsRun.dialogTexts().contains("Custom Form was successfully submitted."));
	}

	@Test
	public void previewAndCopySubmittedForm() throws Exception {
		Activity job = FormsRun.openJob(loginEngine1(), "WO-1002");
		Activity list = FormsRun.click(job, "Forms");
		Activity form = FormsRun.newForm(list, "Site Inspection");
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Condition")));
		FormsRun.field(form, "Condition", Spinner.class).setSelection(1);
		AppRun.settle(form);
		sign(form, "Customer signature");
		FormsRun.click(form, "Submit");
		FormsRun.answer(form, "Submit");
		assertTrue(FormsRun.waitFor(() -> savedForms(1002).size() == 1));
		assertEquals("Good", values(savedForms(1002).get(0)).get("f3"));

		// the office's PDF of the submitted form
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Preview")));
		FormsRun.withText(form.getWindow().getDecorView(), "Preview").performClick();
		assertTrue(FormsRun.waitFor(() -> Shadows.shadowOf(form).peekNextStartedActivity() != null));
		Intent view = Shadows.shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().toString().endsWith(".pdf"));

		// "Edit" makes an editable copy; the submitted form leaves the list
		FormsRun.click(form, "Edit");
		assertTrue(FormsRun.waitFor(() -> FormsRun.withText(form.getWindow().getDecorView(), "Submit").isEnabled()));
		FormsRun.field(form, "Condition", Spinner.class).setSelection(3);
		AppRun.settle(form);
		FormsRun.click(form, "Submit");
		FormsRun.answer(form, "Submit");
		assertTrue(FormsRun.waitFor(() -> savedForms(1002).size() == 2));
		assertEquals("Poor", values(savedForms(1002).get(1)).get("f3"));
		FormsRun.back(form, list);
		assertTrue(FormsRun.waitFor(() -> FormsRun.rows(list).size() == 1 && FormsRun.rows(list).get(0).startsWith("Site Inspection")));
	}

	static JsonObject form(String json) {
		return new com.google.gson.JsonParser().parse(json).getAsJsonObject();
	}

	@Test
	public void childFormAndSectionSummary() throws Exception {
		AppRun.startBackend();
		// the office's forms: a survey with repeatable areas summed up, and a permit form required when a permit is needed
		// (engine 1 copies a repeatable section's template between its SECTION_START and SECTION_END markers to its SECTION_PLACE)
		AppRun.backend.put("Forms", form("{'Id':'F-ROOF','Name':'Roof Survey','Type':'Job','Hidden':false,'EmailOffice':false,'EmailClient':false,'RequiredForms':[],'Fields':["
				+ "{'Id':'p1','Type':'Boolean','Name':'Permit needed','RequiredForms':[{'Id':'F-PERMIT'}]},{'SECTION_START':'r1'},"
				+ "{'Id':'r1','Type':'RepeatableSection','Name':'Area','Prompt':'Add area','Function':'yes','MinCount':0,'MaxCount':5,'Fields':["
				+ "{'Id':'a1','Type':'Text','Name':'Area name','Function':'enum'},{'Id':'a2','Type':'Number','Name':'Damaged sq ft','Function':'sum'}]},"
				+ "{'SECTION_END':'r1'},{'SECTION_PLACE':'r1'}]}"));
		AppRun.backend.put("Forms", form("{'Id':'F-PERMIT','Name':'Permit Request','Type':'Job','Hidden':true,'EmailOffice':false,'EmailClient':false,'RequiredForms':[],'Fields':["
				+ "{'Id':'q1','Type':'Text','Name':'Permit office','Required':true}]}"));
		JsonObject engine = new JsonObject();
		engine.addProperty("key", "CustomFormsEngineVersion");
		engine.addProperty("value", "1");
		AppRun.backend.put("DeviceSettings", engine);
		Activity job = FormsRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-1004");
		Activity list = FormsRun.click(job, "Forms");
		Activity form = FormsRun.newForm(list, "Roof Survey");
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("  Add area")));
		FormsRun.click(form, "  Add area");
		FormsRun.click(form, "  Add area");
		assertTrue(FormsRun.waitFor(() -> FormsRun.fields(form, "Area name", EditText.class).size() == 2));
		FormsRun.fields(form, "Area name", EditText.class).get(0).setText("North slope");
		FormsRun.fields(form, "Damaged sq ft", EditText.class).get(0).setText("120");
		FormsRun.fields(form, "Area name", EditText.class).get(1).setText("Garage");
		FormsRun.fields(form, "Damaged sq ft", EditText.class).get(1).setText("30");
		AppRun.settle(form);

		Activity summary = FormsRun.click(form, "Summary");
		assertTrue(summary instanceof ScreenCustomFormSummary);
		FormsRun.waitFor(() -> false);
		System.out.println("TEXTS " + AppRun.texts(summary) + " ROWS " + FormsRun.rows(summary));
		FormsRun.back(summary, form);

		FormsRun.field(form, "Permit needed", CheckBox.class).performClick();
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Permit Request")));
		System.out.println("TEXTS " + AppRun.texts(form));
		Activity child = FormsRun.click(form, "Permit Request");
		assertTrue(child.getIntent().hasExtra(ScreenCustomForm.EXTRA_IS_CHILD_FORM));
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(child).contains("Permit office")));
		FormsRun.field(child, "Permit office", EditText.class).setText("City of Springfield");
		AppRun.settle(child);
		FormsRun.back(child, form);

		FormsRun.click(form, "Submit");
		System.out.println("DIALOG " + FormsRun.dialogTexts());
		FormsRun.answer(form, "Submit");
		FormsRun.waitFor(() -> savedForms(1004).size() == 2);
		System.out.println("SAVED " + savedForms(1004));
		System.out.println("TEXTS " + AppRun.texts(form));
	}
}
