/*
 * Tests the barcode scanner screen on its own, without a real camera. Each test builds the scanner
 * activity with Robolectric, idles the main looper so the scanner fragment is attached, and then
 * calls one of the fragment's callbacks directly. The first test grants camera permission,
 * registers a camera and hands in a decoded result. The second reports a denied permission and
 * answers the dialog that follows. Both end by checking that the activity finishes with the
 * expected result code.
 */
package com.bradetia.sb.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.fragment.BarcodeScannerFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The barcode scanner: the camera decodes a code and the scanner hands it back to the screen that asked. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
	@Test
	public void scannedCodeIsReturned() throws Exception {
		AppRun.startBackend();
		// The permission and a camera entry are put in place before setup, because setup already
		// runs the activity's creation and start.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ActivityController<BarcodeScannerActivity> c = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
		// Idling the main looper runs any pending fragment work before the fragment is looked up
		// by its container id.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		BarcodeScannerFragment scanner = (BarcodeScannerFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.single_fragment_activity_fragment_spot);
		// what the camera's decoder reports for a product label
		scanner.handleResult(new Result("0012345678905", null, null, BarcodeFormat.UPC_A));
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(c.get()).getResultCode());
		// The decoded text must come back unchanged in the result intent's BARCODE_EXTRA.
		assertEquals("0012345678905", Shadows.shadowOf(c.get()).getResultIntent().getStringExtra(BarcodeScannerActivity.BARCODE_EXTRA));
	}

	@Test
	public void deniedCameraCancelsTheScan() throws Exception {
		AppRun.startBackend();
		ActivityController<BarcodeScannerActivity> c = Robolectric.buildActivity(BarcodeScannerActivity.class).setup();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		BarcodeScannerFragment scanner = (BarcodeScannerFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.single_fragment_activity_fragment_spot);
		// -1 is PackageManager.PERMISSION_DENIED, and 1 is the request code passed to the
		// fragment.
		scanner.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
		// the system will not ask again, so the scanner points to the app settings
		assertTrue(AppRun.dialogTexts().contains("Please enable Camera permission in Permissions section of the app settings to scan a barcode"));
		// Answering cancel must close the scanner with RESULT_CANCELED, so the calling screen gets
		// no code.
		FormsRun.answer(c.get(), "cancel");
		assertTrue(c.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(c.get()).getResultCode());
	}
}
