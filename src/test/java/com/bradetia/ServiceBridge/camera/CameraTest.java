/*
 * Tests the in-app camera reached from the Recommendations photo list of job WO-1009, and the
 * processing service behind it. The JpegCamera shadow turns each shot into an 80x60 red JPEG, and
 * device() sets up storage, camera hardware and permission before every test. The camera tests
 * shoot through shoot and then poll the backend's type-6 Photos rows until the expected count
 * appears. failedPictureIsKept instead queues a file directly for a job that is not on the device.
 */
package com.bradetia.ServiceBridge.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.FormsRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.core.applciation.CoreApplication;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The in-app multi-shot camera and the background processing and upload of its pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest {
	/** The device camera: Robolectric's camera, whose shots are a small JPEG picture. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Replaces the real shot. It skips the shutter and raw callbacks and calls the JPEG
		 * callback synchronously, with a null Camera and an 80x60 red picture compressed at
		 * quality 90.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
			new Canvas(b).drawColor(Color.RED);
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
			jpeg.onPictureTaken(o.toByteArray(), null);
		}
	}

	/**
	 * Runs before each test so the app sees mounted external storage, the camera feature, a
	 * granted camera permission, and camera 0 as a back camera at orientation 90.
	 */
	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}

	/** The job's recommendation photos (type 6) at the backend stand-in. */
	static List<JsonObject> recommendations(long jobId) {
		List<JsonObject> out = new java.util.ArrayList<>();
		for (JsonObject p : AppRun.backendRows("Photos", "JobId", jobId))
			if (p.get("PictureType").getAsInt() == 6)
				out.add(p);
		return out;
	}

	/** Whether the control, drawn on the camera's black bar, shows light pixels. */
	static boolean drawnLight(View control) {
		// createBitmap throws on a zero width or height, so the control must already be laid out.
		// The control is drawn over black, and any pixel with luminance above 0.7 counts as light:
		// white (1.0) passes, black (0.0) does not.
		Bitmap b = Bitmap.createBitmap(control.getWidth(), control.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLACK);
		control.draw(c);
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Color.luminance(b.getPixel(x, y)) > 0.7f)
					return true;
		return false;
	}

	@Test
	public void shootTwoRecommendationPhotosInAppCamera() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1009"), "Photos");
		FormsRun.click(job, "Recommendations");
		// Counted first, so the later checks are relative to whatever photos job 1009 already has
		// at the backend.
		int before = recommendations(1009).size();
		Activity camera = shoot(job);
		assertTrue(camera instanceof CameraActivity);
		// Waits for a view reading exactly "1" after the single capture made in shoot.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(camera).contains("1")));
		AppRun.png(camera, "target/camera.png");
		for (int id : new int[]{R.id.camera_fragment_close_button, R.id.camera_fragment_capture_button})
			assertTrue(drawnLight(camera.findViewById(id)));
		// Second capture. With the one in shoot that makes two, hence before + 2, and each
		// uploaded file must be non-empty.
		camera.findViewById(R.id.camera_fragment_capture_button).performClick();
		assertTrue(AppRun.waitFor(() -> recommendations(1009).size() == before + 2));
		for (JsonObject p : recommendations(1009))
			assertTrue(AppRun.backend.file(p.get("File").getAsString()).length > 0);
		camera.findViewById(R.id.camera_fragment_close_button).performClick();
		assertTrue(camera.isFinishing());
		// Closing only finishes the camera. back then hands its result to the job screen and
		// resumes it, after which the list must show two more rows.
		FormsRun.back(camera, job);
		assertTrue(AppRun.waitFor(() -> FormsRun.rows(job).size() == before + 2));
	}

	/** Leaving the camera right after a shot keeps the picture and does not crash. */
	@Test
	public void leaveRightAfterShot() throws Exception {
		Activity job = AppRun.tab(AppRun.openJob(FormsRun.dashboard(), "WO-1009"), "Photos");
		FormsRun.click(job, "Recommendations");
		int before = recommendations(1009).size();
		Activity camera = shoot(job);
		// Pauses the camera right after the shot, as leaving it would; the one picture must still
		// reach the backend.
		for (ActivityController<? extends Activity> c : AppRun.started)
			if (c.get() == camera)
				c.pause();
		AppRun.settle(camera);
		assertTrue(AppRun.waitFor(() -> recommendations(1009).size() == before + 1));
	}

	/** A picture whose processing fails (its job is no longer on the device) is kept, queued for the next start. */
	@Test
	public void failedPictureIsKept() throws Exception {
		FormsRun.dashboard();
		// Builds a shot by hand: a blank 80x60 bitmap saved as a JPEG under the CameraFragment
		// subdirectory.
		File shot = AppGlobal.getInstance().getSBFileForSubDirectory("CameraFragment", "shot-of-removed-job");
		Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		try (FileOutputStream o = new FileOutputStream(shot)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		CameraImageProcessService service = CoreApplication.get().requestService(CameraImageProcessService.class);
		// No job with id 999999 is on the device, so processing fails; 6 is the recommendation
		// type, as in recommendations.
		service.queueImage(shot.getPath(), 999999, 6);
		assertTrue(AppRun.waitFor(() -> !service.hasWork()));
		assertTrue(shot.exists());
		// The kept shot is found by its file name appearing anywhere in the dump of the service's
		// own preferences.
		assertTrue(CoreApplication.get().getSharedPreferences("CameraImageProcessService", Context.MODE_PRIVATE).getAll().toString().contains(shot.getName()));
	}

	/** Opens the in-app camera from the job's photo list and takes one picture. */
	private static Activity shoot(Activity job) {
		FormsRun.click(job, "Take Photo");
		FormsRun.answer(job, "CameraNEW (preview)");
		Activity camera = AppRun.settle(job);
		TextureView preview = camera.findViewById(R.id.camera_fragment_texture_view);
		// The test runtime gives the TextureView no surface, so its listener is called by hand
		// with a null SurfaceTexture and a 480x640 size.
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 480, 640);
		camera.findViewById(R.id.camera_fragment_capture_button).performClick();
		return camera;
	}
}
