package com.bradetia.ServiceBridge.customform.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.screens.JobDrawSignatureView;
import com.bradetia.sb.ui.activity.BarcodeScannerActivity;
import com.bradetia.sb.ui.fragment.BarcodeScannerFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Custom forms, engine 2 (JSON forms in a list; the device setting CustomFormsEngineVersion is 2). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomFormEngine2Test {
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
	}

	static void setting(String key, String value) {
		JsonObject s = new JsonObject();
		s.addProperty("key", key);
		s.addProperty("value", value);
		AppRun.backend.put("DeviceSettings", s);
	}

	static List<JsonObject> savedForms(long jobId) {
		return FormsRun.backendRows("FormData", "JobId", jobId);
	}

	static Map<String, String> values(JsonObject form) {
		Map<String, String> m = new HashMap<>();
		for (JsonElement e : form.getAsJsonArray("Fields"))
			m.put(e.getAsJsonObject().get("SectionId").getAsString() + "/" + e.getAsJsonObject().get("Id").getAsString(), e.getAsJsonObject().get("Value").getAsString());
		return m;
	}

	@Test
	public void fillScanAndSubmitJsonForm() throws Exception {
		AppRun.startBackend();
		setting("CustomFormsEngineVersion", "2");
		AppRun.backend.put("Forms", new JsonParser().parse("{'Id':'F-CHECK','Name':'Equipment Check','Type':'Job','Hidden':false,'EmailOffice':true,'EmailClient':false,'RequiredForms':[],'Fields':["
				+ "{'Id':'s1','Type':'Section','Name':'Unit','Fields':[{'Id':'e1','Type':'Text','Name':'Serial number','Required':true,'Scannable':true},"
				+ "{'Id':'e2','Type':'Boolean','Name':'Working'},{'Id':'e3','Type':'LongText','Name':'Remarks'}]},"
				+ "{'Id':'r1','Type':'RepeatableSection','Name':'Part','Prompt':'Add part','Fields':[{'Id':'p1','Type':'Text','Name':'Part name'}]},"
				+ "{'Id':'s2','Type':'Section','Name':'Sign-off','Fields':[{'Id':'g1','Type':'Signature','Name':'Customer signature'}]}]}").getAsJsonObject());
		Activity job = FormsRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-1001");
		Activity list = FormsRun.click(job, "Forms");
		Activity form = FormsRun.newForm(list, "Equipment Check");
		assertTrue(form instanceof CustomFormActivity);
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Serial number")));

		// "Serial number" is required
		FormsRun.scrollTo(form, "Submit").performClick();
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Required field value is missing")));

		// the serial number from the unit's barcode
		FormsRun.scrollTo(form, "Scan").performClick();
		Intent scanIntent = FormsRun.startedForResult(form, BarcodeScannerActivity.class.getName()).intent;
		Activity scanner = AppRun.start(scanIntent);
		((BarcodeScannerFragment) ((BarcodeScannerActivity) scanner).getSupportFragmentManager()
				.findFragmentById(R.id.single_fragment_activity_fragment_spot)).handleResult(new Result("SN-4471-X", null, null, BarcodeFormat.CODE_128));
		Shadows.shadowOf(form).receiveResult(scanIntent, Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
		assertTrue(FormsRun.waitFor(() -> "SN-4471-X".equals(FormsRun.field(form, "Serial number", EditText.class).getText().toString())));

		FormsRun.field(form, "Working", CheckBox.class).performClick();
		FormsRun.field(form, "Remarks", EditText.class).setText("Fan bearing noisy");
		FormsRun.scrollTo(form, "Add part");
		FormsRun.click(form, "Add part");
		FormsRun.scrollTo(form, "Part name");
		FormsRun.field(form, "Part name", EditText.class).setText("Fan motor");

		FormsRun.scrollTo(form, "Nothing captured");
		FormsRun.click(form, "Nothing captured");
		Intent padIntent = FormsRun.startedForResult(form, JobDrawSignatureView.class.getName()).intent;
		Activity pad = FormsRun.drawAndCapture(AppRun.start(padIntent));
		Shadows.shadowOf(form).receiveResult(padIntent, Shadows.shadowOf(pad).getResultCode(), Shadows.shadowOf(pad).getResultIntent());
		assertTrue(FormsRun.waitFor(() -> AppRun.texts(form).contains("Captured")));

		FormsRun.scrollTo(form, "Submit").performClick();
		System.out.println("DIALOG " + FormsRun.dialogTexts());
		FormsRun.answer(form, "Submit");
		assertTrue(FormsRun.waitFor(() -> savedForms(1001).size() == 1 && savedForms(1001).get(0).getAsJsonArray("Pictures").size() == 1));
		System.out.println("SAVED " + savedForms(1001));
		System.out.println("TEXTS " + AppRun.texts(form));
	}
}
