package com.bradetia.ServiceBridge.dailyroute;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.sb.ui.activity.DailyRouteActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DailyRouteTest {
	@Test
	public void explore() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity dash = AppRun.loggedIn();
		System.out.println("SHOWS " + dash.getClass().getName() + " " + AppRun.texts(dash));
		BgRun.clickRow(dash, "Daily route");
		Activity route = AppRun.settle(dash);
		System.out.println("SHOWS " + route.getClass().getName() + " " + AppRun.texts(route));
		assertTrue(route instanceof DailyRouteActivity);
		Fragment f = ((FragmentActivity) route).getSupportFragmentManager().findFragmentById(R.id.single_fragment_layout_fragment_spot);
		SupportMapFragment mf = (SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.daily_route_fragment_map_fragment);
		final GoogleMap[] map = new GoogleMap[1];
		mf.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map[0] = googleMap;
			}
		});
		BgRun.waitFor(() -> map[0] != null);
		System.out.println("MARKERS " + MapProbe.markers(map[0]).size() + " LINES " + MapProbe.polylines(map[0]).size());
		AppRun.png(route, "target/dailyroute.png");
	}
}
