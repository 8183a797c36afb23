package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.net.Uri;
import android.provider.MediaStore;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.client.AppGlobal;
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

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job photos (take, caption, delete, types), the sketch and the customer signature, through the job's tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobPicsTest {
	@Before
	public void device() {
		// A device with a camera and mounted storage; the camera permission is granted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	static List<JsonObject> photos(long jobId) {
		return FormsRun.backendRows("Photos", "JobId", jobId);
	}

	@Test
	public void takeImportCaptionAndDeletePhotos() throws Exception {
		Activity job = FormsRun.tab(FormsRun.openJob(FormsRun.dashboard(), "WO-1001"), "Photos");
		assertEquals("[]", FormsRun.rows(job).toString());

		// an "After" photo from the camera
		FormsRun.click(job, "After");
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "Camera");
		ShadowActivity.IntentForResult camera = FormsRun.startedForResult(job, MediaStore.ACTION_IMAGE_CAPTURE);
		FormsRun.jpeg(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"), Color.BLUE);
		Shadows.shadowOf(job).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(FormsRun.waitFor(() -> photos(1001).size() == 1));
		JsonObject taken = photos(1001).get(0);
		assertEquals(2, taken.get("PictureType").getAsInt());
		assertTrue(AppRun.backend.file(taken.get("File").getAsString()).length > 0);
		assertTrue(FormsRun.waitFor(() -> FormsRun.rows(job).toString().equals("[Tap to add notes]")));

		// a "Private" picture imported from the gallery
		FormsRun.click(job, "Private");
		assertEquals("[]", FormsRun.rows(job).toString());
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "Photo Gallery");
		ShadowActivity.IntentForResult gallery = FormsRun.startedForResult(job, Intent.ACTION_GET_CONTENT);
		File picked = FormsRun.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), Color.GREEN);
		Shadows.shadowOf(job).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(FormsRun.waitFor(() -> photos(1001).size() == 2));
		assertEquals(5, photos(1001).get(1).get("PictureType").getAsInt());
		assertTrue(FormsRun.waitFor(() -> FormsRun.rows(job).toString().equals("[Tap to add notes]")));

		// caption, then delete, the "After" photo
		FormsRun.click(job, "After");
		FormsRun.clickInRow(job, "Tap to add notes", "Tap to add notes");
		FormsRun.typeInDialog("Unit nameplate");
		FormsRun.answer(job, "Submit");
		assertTrue(FormsRun.waitFor(() -> "Unit nameplate".equals(photos(1001).get(0).get("Notes").getAsString())));
		assertTrue(FormsRun.waitFor(() -> FormsRun.rows(job).toString().equals("[Unit nameplate]")));

		FormsRun.clickRow(job, "Unit nameplate");
		FormsRun.click(job, "Delete");
		FormsRun.answer(job, "Yes");
		assertTrue(FormsRun.waitFor(() -> photos(1001).size() == 1 && photos(1001).get(0).get("PictureType").getAsInt() == 5));
		assertTrue(FormsRun.waitFor(() -> FormsRun.rows(job).isEmpty()));
	}

	@Test
	public void signWithAgreementAndName() throws Exception {
		Activity job = FormsRun.tab(FormsRun.openJob(FormsRun.dashboard(), "WO-1002"), "Signature");
		FormsRun.click(job, "Sign");
		assertTrue(FormsRun.dialogTexts().toString(), FormsRun.dialogTexts().contains("I confirm the work listed above was completed to my satisfaction."));
		FormsRun.answer(job, "I Agree");
		Intent padIntent = FormsRun.startedForResult(job, JobDrawSignatureView.class.getName()).intent;
		assertEquals(JobDrawSignatureView.class.getName(), padIntent.getComponent().getClassName());
		Activity pad = FormsRun.drawAndCapture(AppRun.start(padIntent));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pad).getResultCode());
		Shadows.shadowOf(job).receiveResult(padIntent, Activity.RESULT_OK, Shadows.shadowOf(pad).getResultIntent());
		assertTrue(FormsRun.waitFor(() -> !photos(1002).isEmpty()));
		JsonObject sig = photos(1002).get(0);
		assertEquals(3, sig.get("PictureType").getAsInt());
		assertTrue(AppRun.backend.file(sig.get("File").getAsString()).length > 0);
		FormsRun.waitFor(() -> FormsRun.dialog() != null);
		FormsRun.answer(job, "Yes");
		FormsRun.typeInDialog("Pat Doe");
		FormsRun.answer(job, "Submit");
		assertTrue(AppRun.texts(job).contains("Pat Doe"));
	}

	@Test
	public void drawSketch() throws Exception {
		AppRun.startBackend();
		JsonObject drawings = new JsonObject();
		drawings.addProperty("key", "AllowJobDrawings");
		drawings.addProperty("value", "1");
		AppRun.backend.put("DeviceSettings", drawings);
		Activity job = FormsRun.tab(FormsRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-1004"), "Sketch");
		FormsRun.click(job, "Draw");
		Intent padIntent = FormsRun.startedForResult(job, JobDrawSignatureView.class.getName()).intent;
		assertTrue(padIntent.getBooleanExtra("Drawing", false));
		Activity pad = FormsRun.drawAndCapture(AppRun.start(padIntent));
		Shadows.shadowOf(job).receiveResult(padIntent, Shadows.shadowOf(pad).getResultCode(), Shadows.shadowOf(pad).getResultIntent());
		assertTrue(FormsRun.waitFor(() -> !photos(1004).isEmpty()));
		assertEquals(7, photos(1004).get(0).get("PictureType").getAsInt());
		assertTrue(FormsRun.waitFor(() -> FormsRun.rows(job).toString().equals("[Tap to add notes]")));
	}
}
