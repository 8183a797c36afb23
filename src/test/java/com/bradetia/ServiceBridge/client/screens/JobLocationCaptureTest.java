/*
 * Runs the map-based location capture for one job from start to finish. It opens the job from the
 * dashboard after a sync, opens the capture screen and moves the map camera to a fixed point. It
 * then presses capture and checks both the request the app sends and the location row it updates.
 * The asserted coordinates are the ones given to moveCamera, so the checks tie the sent point to
 * the camera target.
 */
package com.bradetia.ServiceBridge.client.screens;

import android.Manifest;
import android.app.Activity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.job.location.JobLocationCaptureActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 30: the job's location captured on the map (SB360 backend). */
@RunWith(RobolectricTestRunner.class)
public class JobLocationCaptureTest {

	@Test
	public void capturedPointReachesTheBackend() throws Exception {
		Activity dashboard = AppRun.sb360();
		Jobs1Run.settleSync(dashboard);
		Activity job = AppRun.openJob(dashboard, "WO-2002");
		// The job screen has asked for the location permission (geo tracking); the user granted it.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		job.findViewById(R.id.bt_job_client_location_capture).performClick();
		Activity capture = AppRun.settle(job);
		assertTrue(capture instanceof JobLocationCaptureActivity);
		AppRun.waitForText(capture, "Capture Location");

		// The user drags the map so that the job's point sits under the centre mark.
		android.support.v4.app.Fragment state = ((android.support.v7.app.AppCompatActivity) capture).getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof com.bradetia.ServiceBridge.job.location.JobLocationCaptureFragment).findFirst().get();
		SupportMapFragment map = (SupportMapFragment) state.getChildFragmentManager().findFragmentById(R.id.job_location_capture_fragment_map);
		// getMapAsync runs its callback only once the map is ready, which can be after this call
		// returns. idle() follows before the capture button is pressed, so the camera is already
		// at 34.08, -118.39 when the point is taken.
		map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(34.08, -118.39))));
		Jobs1Run.idle();

		capture.findViewById(R.id.job_location_capture_fragment_capture_button).performClick();
		// isFinishing is checked straight after the click, with no wait, so the capture screen
		// must start closing during the press itself.
		assertTrue(capture.isFinishing());
		JsonObject sent = Jobs1Run.awaitCall("UpdateWorkOrderCoordinates");
		assertEquals("2002", sent.get("JobId").getAsString());
		// Latitude and Longitude arrive as strings and are compared as doubles within 1e-6, so
		// 34.080000 would also pass here. The backend check below compares the stored text "34.08"
		// exactly.
		assertEquals(34.08, Double.parseDouble(sent.get("Latitude").getAsString()), 1e-6);
		assertEquals(-118.39, Double.parseDouble(sent.get("Longitude").getAsString()), 1e-6);
		AppRun.waitFor("the location's new point at the backend", () -> AppRun.backend.row("Locations", 2302).get("Latitude").getAsString().equals("34.08"));
	}
}
