/*
 * Drives the job's photo, sketch and signature screens as a user would, and checks the photo rows
 * stored at the backend, filtered by job and picture type through the two photos helpers. The
 * camera and gallery apps are not run. Each test finds the intent the screen started for a result,
 * writes a JPEG where needed and feeds the result back with receiveResult. Signatures and sketches
 * go through the JobDrawSignatureView pad, which is drawn on and captured before returning to the
 * job. Several tests close or rotate an activity mid-operation by stepping its Robolectric
 * controller taken from AppRun.started.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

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
import org.robolectric.shadows.ShadowToast;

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

	/**
	 * Returns the photo rows backendRows finds for the JobId, of any picture type.
	 * cameraWithoutPictureSavesNothing expects this to be empty for job 1001.
	 */
	static List<JsonObject> photos(long jobId) {
		return AppRun.backendRows("Photos", "JobId", jobId);
	}

	/** The job's photos of a type (1 before, 2 after, 3 signature, 5 private, 6 recommendation, 7 drawing) at the backend stand-in. */
	static List<JsonObject> photos(long jobId, int type) {
		// Each row must carry PictureType: Gson's get returns null for a missing member, and
		// getAsInt on that throws.
		List<JsonObject> out = new java.util.ArrayList<>();
		for (JsonObject p : photos(jobId))
			if (p.get("PictureType").getAsInt() == type)
				out.add(p);
		return out;
	}

	@Test
	public void takeImportCaptionAndDeletePhotos() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1001"), "Photos");
		// The counts are read before acting, so the asserts hold whatever photos the job already
		// has. The new After photo is expected at index after, for example index 0 when there were
		// none.
		int after = photos(1001, 2).size(), privates = photos(1001, 5).size();

		// an "After" photo from the camera
		FormsRun.click(job, "After");
		// After choosing After, the list must match the backend's count of type 2 rows, which ties
		// that button to picture type 2.
		assertEquals(after, FormsRun.rows(job).size());
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "Camera");
		ShadowActivity.IntentForResult camera = FormsRun.startedForResult(job, MediaStore.ACTION_IMAGE_CAPTURE);
		// The JPEG is written after the camera intent has started and before its result arrives,
		// the order in which a camera app would save its shot.
		FormsRun.jpeg(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"), Color.BLUE);
		// The result Intent is empty, so the screen has to take the picture from jbPicTmp.jpg.
		// cameraWithoutPictureSavesNothing delivers the same empty result without writing the file
		// and gets an error.
		Shadows.shadowOf(job).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(AppRun.waitFor(() -> photos(1001, 2).size() == after + 1));
		// The new row is looked up at the index equal to the old count, relying on backendRows
		// keeping the older rows first.
		JsonObject taken = photos(1001, 2).get(after);
		assertTrue(AppRun.backend.file(taken.get("File").getAsString()).length > 0);
		// A photo without notes shows the placeholder "Tap to add notes", which is also the text
		// used to find it for the caption below.
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(job).size() == after + 1 && FormsRun.rows(job).get(after).equals("Tap to add notes")));

		// a "Private" picture imported from the gallery
		FormsRun.click(job, "Private");
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "Photo Gallery");
		ShadowActivity.IntentForResult gallery = FormsRun.startedForResult(job, Intent.ACTION_GET_CONTENT);
		File picked = FormsRun.jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), Color.GREEN);
		// Unlike the camera, the gallery result carries the picked file's URI as its data.
		Shadows.shadowOf(job).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(AppRun.waitFor(() -> photos(1001, 5).size() == privates + 1));
		// The list now shows the Private type, so its row count is compared with the private
		// count, not the After count.
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(job).size() == privates + 1));

		// caption, then delete, the "After" photo
		FormsRun.click(job, "After");
		FormsRun.clickInRow(job, "Tap to add notes", "Tap to add notes");
		FormsRun.typeInDialog("Unit nameplate");
		FormsRun.answer(job, "Submit");
		// taken was read before the caption was added, so the row is looked up again by
		// OriginalFileName to see its new Notes.
		String name = taken.get("OriginalFileName").getAsString();
		assertTrue(AppRun.waitFor(() -> "Unit nameplate".equals(AppRun.backendRows("Photos", "OriginalFileName", name).get(0).get("Notes").getAsString())));
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(job).contains("Unit nameplate")));

		AppRun.clickRow(job, "Unit nameplate");
		FormsRun.click(job, "Delete");
		FormsRun.answer(job, "Yes");
		assertTrue(AppRun.waitFor(() -> AppRun.backendRows("Photos", "OriginalFileName", name).isEmpty()));
		assertTrue(AppRun.waitFor(() -> !FormsRun.rows(job).contains("Unit nameplate")));
		// The Private count must still be one above its start, so the delete removed only the
		// captioned After photo.
		assertEquals(privates + 1, photos(1001, 5).size());
	}

	@Test
	public void signWithAgreementAndName() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1002"), "Signature");
		FormsRun.click(job, "Sign");
		assertTrue(AppRun.dialogTexts().toString(), AppRun.dialogTexts().contains("I confirm the work listed above was completed to my satisfaction."));
		FormsRun.answer(job, "I Agree");
		// After I Agree, settle is expected to return the pad activity, not the job.
		Activity pad = AppRun.settle(job);
		assertTrue(pad instanceof JobDrawSignatureView);
		FormsRun.drawAndCapture(pad);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(pad).getResultCode());
		FormsRun.back(pad, job);
		// The signature row is awaited after returning to the job, since it reaches the backend
		// only once the job screen has taken the pad's result.
		assertTrue(AppRun.waitFor(() -> !photos(1002, 3).isEmpty()));
		JsonObject sig = photos(1002, 3).get(0);
		assertTrue(AppRun.backend.file(sig.get("File").getAsString()).length > 0);
		// The follow-up dialog comes after the signature is stored. Yes here leads to the name
		// entry, whose typed name must then show on the job screen, while
		// signatureDeletedAfterLeavingTheJob answers No.
		AppRun.waitFor(() -> AppRun.dialog() != null);
		FormsRun.answer(job, "Yes");
		FormsRun.typeInDialog("Pat Doe");
		FormsRun.answer(job, "Submit");
		assertTrue(AppRun.texts(job).contains("Pat Doe"));
	}

	/** The job screen is closed while the new signature is still being stored: it is stored and sent all the same. */
	@Test
	public void signatureStoredAfterLeavingTheJob() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1002"), "Signature");
		FormsRun.click(job, "Sign");
		FormsRun.answer(job, "I Agree");
		Activity pad = FormsRun.drawAndCapture(AppRun.settle(job));
		// The pad's own intent is handed back as the request, with no result data.
		Shadows.shadowOf(job).receiveResult(pad.getIntent(), Activity.RESULT_OK, null);
		job.finish();
		// The job's controller is found among AppRun.started and stepped through stop and destroy,
		// so those lifecycle calls actually run, which finish() alone does not drive under
		// Robolectric.
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == job)
				c.stop().destroy();
		assertTrue(AppRun.waitFor(() -> !photos(1002, 3).isEmpty()));
	}

	/** The job screen is closed while the signature is being deleted to sign again: the delete goes on without a crash. */
	@Test
	public void signatureDeletedAfterLeavingTheJob() throws Exception {
		// The agreement is switched off by a DeviceSettings entry stored before launch and login,
		// so the app has it from the start. For that reason the test starts the backend and logs
		// in itself instead of using FormsRun.dashboard().
		AppRun.startBackend();
		JsonObject noAgreement = new JsonObject();
		noAgreement.addProperty("key", "AgreementOnSignatureEnabled");
		noAgreement.addProperty("value", "0");
		AppRun.backend.put("DeviceSettings", noAgreement);
		Activity job = AppRun.tab(AppRun.openJob(AppRun.login(AppRun.launch(), AppRun.PIN), "WO-1002"), "Signature");
		// With the agreement off, clicking Sign returns the pad directly. The pad is drawn on,
		// captured and left in one expression.
		FormsRun.back(FormsRun.drawAndCapture(FormsRun.click(job, "Sign")), job);
		assertTrue(AppRun.waitFor(() -> !photos(1002, 3).isEmpty()));
		AppRun.waitFor(() -> AppRun.dialog() != null);
		// No keeps the stored signature, so pressing Sign again next asks whether to delete it.
		FormsRun.answer(job, "No");
		FormsRun.click(job, "Sign");
		// Yes to "Delete the signature?", and the screen is closed before the delete has run
		((android.app.AlertDialog) AppRun.dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		job.finish();
		// Unlike signatureStoredAfterLeavingTheJob, the controller is also paused before stop and
		// destroy.
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == job)
				c.pause().stop().destroy();
		// The delete is checked on the app's own job record (hasSignature) rather than at the
		// backend. The last settle then runs with the destroyed job.
		assertTrue(AppRun.waitFor(() -> !AppGlobal.getInstance().GC.findJob(1002).hasSignature));
		AppRun.settle(job);
	}

	/** The camera app reports a shot but left no picture: nothing is saved or sent, and the user is told. */
	@Test
	public void cameraWithoutPictureSavesNothing() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1001"), "Photos");
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "Camera");
		ShadowActivity.IntentForResult camera = FormsRun.startedForResult(job, MediaStore.ACTION_IMAGE_CAPTURE);
		// This is the same empty result as a successful shot, but this test writes no JPEG before
		// delivering it.
		Shadows.shadowOf(job).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		assertTrue(AppRun.waitFor(() -> "Error occurred while processing photo. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
		// An empty list prints as "[]", so the string compare also shows any rows on failure.
		assertEquals("[]", FormsRun.rows(job).toString());
		assertTrue(photos(1001).isEmpty());
	}

	/** With the office's reminder on, a job without products or services asks first; declining the agreement signs nothing. */
	@Test
	public void signatureReminderAndDeclinedAgreement() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1009"), "Signature");
		FormsRun.click(job, "Sign");
		// WO-1009 has no products or services, so the reminder comes first and the agreement only
		// after Yes.
		assertTrue(AppRun.dialogTexts().contains("There are no products/services added! Capture signature anyway?"));
		FormsRun.answer(job, "Yes");
		assertTrue(AppRun.dialogTexts().contains("Terms Of Service"));
		FormsRun.answer(job, "I Disagree");
		// settle returning the same job shows that no pad was opened after I Disagree.
		assertTrue(AppRun.settle(job) == job);
		assertTrue(photos(1009, 3).isEmpty());
	}

	@Test
	public void drawSketch() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1004"), "Sketch");
		int drawings = photos(1004, 7).size();
		Activity pad = FormsRun.click(job, "Draw");
		// The pad is asked to draw a sketch through the boolean Drawing extra.
		assertTrue(pad.getIntent().getBooleanExtra("Drawing", false));
		FormsRun.back(FormsRun.drawAndCapture(pad), job);
		assertTrue(AppRun.waitFor(() -> drawings + 1 == photos(1004, 7).size()));
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(job).size() == drawings + 1));
	}

	/** The pad closes with the memory result, instead of crashing, when it cannot get the memory for its full-screen picture. */
	@Test
	public void drawingPadWithoutMemoryReportsIt() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1004"), "Sketch");
		// a display whose full-screen picture (10^7 pixels square) is larger than any address space
		RuntimeEnvironment.setQualifiers("w2500000dp-h2500000dp-xxxhdpi");
		Activity pad = FormsRun.click(job, "Draw");
		// No wait is used: the pad must already be finishing when the click returns, with
		// RES_MEMORY as its result code.
		assertTrue(pad.isFinishing());
		assertEquals(FragmentJobSignature.RES_MEMORY, Shadows.shadowOf(pad).getResultCode());
	}

	/** A sketch drawn with the device turned to landscape is saved in landscape after the device is turned back. */
	@Test
	public void drawingKeepsTheOrientationItWasDrawnIn() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1004"), "Sketch");
		// +land and ROTATION_90 turn the device before the pad opens, so the pad starts in
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		Shadows.shadowOf(job.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Activity pad = FormsRun.click(job, "Draw");
		View v = ((JobDrawSignatureView) pad).myView;
		// One stroke from (20, 20) to (120, 80) is dispatched as down, move and up, 10 ms apart,
		// so the pad has something to save.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 80, 0));
		// The device is turned back and a configurationChange goes to the pad's controller. The
		// wait below needs the view laid out taller than wide, so the pad is then showing in
		// portrait when capture is pressed.
		RuntimeEnvironment.setQualifiers("+port");
		Shadows.shadowOf(pad.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		for (org.robolectric.android.controller.ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == pad)
				c.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		assertTrue(AppRun.waitFor(() -> v.getHeight() > v.getWidth()));
		pad.findViewById(com.bradetia.ServiceBridge.R.id.bt_signature_capture).performClick();
		assertTrue(AppRun.waitFor(pad::isFinishing));
		// The captured picture is read from jbSigTmp.jpg in the picture directory. Its width must
		// exceed its height, the landscape shape it was drawn in, and the assert message gives its
		// size as WxH.
		android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(AppGlobal.getInstance().getPictureFile("jbSigTmp.jpg").getPath());
		assertTrue(saved.getWidth() + "x" + saved.getHeight(), saved.getWidth() > saved.getHeight());
	}

	/** On a tablet the Photos screen is a fragment in the dashboard's detail pane, opened from the job bar. */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void photosOnTablet() throws Exception {
		Activity dashboard = AppRun.openJob(FormsRun.dashboard(), "WO-1006");
		// With these tablet qualifiers, opening the job leaves the dashboard in front instead of
		// starting a job screen.
		assertTrue(dashboard instanceof ScreenDashboardJobs);
		dashboard.findViewById(com.bradetia.ServiceBridge.R.id.ibtn_bar_job_pics).performClick();
		AppRun.settle(dashboard);
		assertTrue(((ScreenDashboardJobs) dashboard).getSupportFragmentManager().findFragmentById(com.bradetia.ServiceBridge.R.id.ll_detail_fragment_place) instanceof FragmentJobPics);
		int before = photos(1006, 1).size();
		FormsRun.click(dashboard, "Take Photo");
		FormsRun.answer(dashboard, "Camera");
		ShadowActivity.IntentForResult camera = FormsRun.startedForResult(dashboard, MediaStore.ACTION_IMAGE_CAPTURE);
		FormsRun.jpeg(AppGlobal.getInstance().getSharedFile("jbPicTmp.jpg"), Color.BLUE);
		Shadows.shadowOf(dashboard).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		// The new photo is counted under type 1 although no type button was pressed, so that is
		// the type the tablet Photos screen starts on.
		assertTrue(AppRun.waitFor(() -> photos(1006, 1).size() == before + 1));
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(dashboard).contains("Tap to add notes")));
	}
}
