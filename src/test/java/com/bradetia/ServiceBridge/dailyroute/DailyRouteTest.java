/*
 * Robolectric tests of the daily route screen. openRoute seeds the backend, signs in, opens "Daily
 * route" from the dashboard and captures the GoogleMap through getMapAsync. It also sets the
 * route, map and dashboard fields that the helpers share, so each test calls it first. Tests tap
 * markers with MapProbe, read the job-list dialog that the route fragment shows under the tag
 * "dialog", and press its buttons or invoke the top bar's pop-up items directly. The Directions
 * and geocoding hosts cannot be reached here, so the tests assert the screen's error texts. popUp
 * reads StateActivity's private _states list by reflection.
 */
package com.bradetia.ServiceBridge.dailyroute;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.bradetia.ServiceBridge.AppRun;
import com.bradetia.ServiceBridge.BgRun;
import com.bradetia.ServiceBridge.R;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.ServiceBridge.client.screens.FragmentJobClient;
import com.bradetia.ServiceBridge.client.screens.FragmentScreenJobView;
import com.bradetia.ServiceBridge.client.screens.ScreenDashboardJobs;
import com.bradetia.sb.ui.activity.DailyRouteActivity;
import com.bradetia.sb.ui.activity.StateActivity;
import com.bradetia.sb.ui.state.FragmentBaseAction;
import com.bradetia.sb.ui.state.FragmentPopUpAction;
import com.bradetia.sb.ui.state.State;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 55: today's route on a map, from the dashboard's "Daily route" row. */
@RunWith(RobolectricTestRunner.class)
public class DailyRouteTest {
	/**
	 * The DailyRouteFragment in the route screen's fragment slot, set by openRoute.
	 */
	private DailyRouteFragment route;
	/**
	 * Assigned by the getMapAsync callback in openRoute; openRoute waits until it is non-null.
	 */
	private GoogleMap map;
	private Activity dashboard;

	@Test
	public void routeShowsTodaysJobsAndOpensOne() throws Exception {
		Activity screen = openRoute(null);
		// the route line comes from the Directions host the code names, which tests can't reach: the screen says so
		assertTrue(AppRun.texts(screen).contains("Network error. Please check your internet connection and reenter this screen"));
		// My-location is on because openRoute granted fine location before signing in.
		assertTrue(map.isMyLocationEnabled());
		// a navigation app is installed
		ResolveInfo navigator = new ResolveInfo();
		navigator.activityInfo = new ActivityInfo();
		navigator.activityInfo.packageName = "nav.app";
		navigator.activityInfo.name = "nav.app.Navigate";
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=fake")), navigator);
		// today's jobs of the device's team (1001, 1002, 1003, 1009) are on the map, job 1003 alone in the south
		assertTrue(AppRun.waitFor(() -> MapProbe.markers(map).size() >= 2));
		// Picks the marker closest to job 1003's coordinates, which is the southern one.
		Marker south = nearest(new LatLng(33.9650, -118.3550));
		MapProbe.tap(mapView(), map, south);
		View dialog = dialog();
		assertTrue(AppRun.waitFor(() -> AppRun.texts(dialog).contains("#3")));
		assertTrue(AppRun.texts(dialog).toString(), AppRun.texts(dialog).contains("EST: EST-1003"));
		find(dialog, "Navigate").performClick();
		// The data is "google.navigation:q=" plus the latitude and longitude; 33.9650 prints as
		// 33.965 because a double drops trailing zeros.
		assertEquals("google.navigation:q=33.965,-118.355", Shadows.shadowOf(screen).getNextStartedActivity().getData().toString());
		find(dialog, "Open job").performClick();
		Activity job = AppRun.settle(screen);
		assertTrue(job instanceof FragmentScreenJobView);
		// Opening the job makes 1003 the globally selected job.
		assertEquals(1003L, AppGlobal.getInstance().GC.getSelectedJobId());
	}

	@Test
	public void deviceLocationCanBeHidden() throws Exception {
		Activity screen = openRoute(null);
		assertTrue(map.isMyLocationEnabled());
		// the top bar shows the state's actions: fit route, and a pop-up menu whose last item hides the location
		android.view.ViewGroup bar = (android.view.ViewGroup) screen.findViewById(R.id.top_bar_action_layout);
		// Two children: the fit-route action and the pop-up menu.
		assertEquals(2, bar.getChildCount());
		List<FragmentPopUpAction.PopUpActionItem> items = popUp(screen);
		FragmentPopUpAction.PopUpActionItem item = items.get(items.size() - 1);
		assertEquals("Hide My Location", item.title);
		// The item's listener is called directly instead of tapping through the menu.
		item.listener.onItemClicked();
		assertFalse(map.isMyLocationEnabled());
		assertFalse(route.shouldShowDeviceLocation());
	}

	@Test
	public void anytimeJobShowsOnlyBehindShowAnytimeJobs() throws Exception {
		Activity screen = openRoute(null);
		// WO-1009 (any time today) shares WO-1001's location; its any-time entry has no order number, so it is listed first
		MapProbe.tap(mapView(), map, nearest(new LatLng(34.0901, -118.4065)));
		View before = dialog();
		assertTrue(AppRun.waitFor(() -> AppRun.texts(before).contains("WO: WO-1001")));
		// The first text in the dialog is "#1", WO-1001's order number.
		assertEquals("#1", AppRun.texts(before).get(0));
		FragmentPopUpAction.PopUpActionItem item = popUp(screen).get(0);
		assertEquals("Show Anytime Jobs", item.title);
		item.listener.onItemClicked();
		MapProbe.tap(mapView(), map, nearest(new LatLng(34.0901, -118.4065)));
		// indexOf 0 means WO-1009's entry is now the first text in the dialog.
		assertTrue(AppRun.waitFor(() -> AppRun.texts(dialog()).indexOf("WO: WO-1009") == 0));
	}

	@Test
	public void jobWithoutCoordinatesIsListedAsNotPlaced() throws Exception {
		// with no coordinates the address is looked up at the geocoding host, which fails here
		Activity screen = openRoute("1002");
		assertTrue(AppRun.waitFor(() -> AppRun.texts(screen).contains("Some job locations could not be found")));
		// "Show" on the warning opens the dialog that lists the jobs that could not be placed.
		find(screen.getWindow().getDecorView(), "Show").performClick();
		View dialog = dialog();
		assertTrue(AppRun.texts(dialog).toString(), AppRun.waitFor(() -> AppRun.texts(dialog).contains("#2")));
		assertTrue(AppRun.texts(dialog).contains("WO: WO-1002"));
		// jobs that are not on the map get no navigate / map / open buttons
		assertFalse(find(dialog, "Open job").isShown());
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void tabletRouteHandsTheJobBackToTheDashboard() throws Exception {
		// With sw720dp-land the dashboard is ScreenDashboardJobs and starts the route screen for a
		// result.
		Activity screen = openRoute(null);
		Activity dashboard = this.dashboard;
		assertTrue(dashboard instanceof ScreenDashboardJobs);
		MapProbe.tap(mapView(), map, nearest(new LatLng(33.9650, -118.3550)));
		View dialog = dialog();
		assertTrue(AppRun.waitFor(() -> AppRun.texts(dialog).contains("Open job")));
		find(dialog, "Open job").performClick();
		// On a tablet, "Open job" finishes the route screen with a result instead of opening the
		// job view.
		assertTrue(screen.isFinishing());
		ShadowActivity shadowRoute = Shadows.shadowOf(screen);
		assertEquals(DailyRouteActivity.ACTIVITY_RESULT_JOB_SELECTED, shadowRoute.getResultCode());
		// the dashboard receives the route screen's result and shows the job in its detail pane
		Shadows.shadowOf(dashboard).receiveResult(Shadows.shadowOf(dashboard).getNextStartedActivityForResult().intent,
				shadowRoute.getResultCode(), shadowRoute.getResultIntent());
		assertEquals(1003L, AppGlobal.getInstance().GC.getSelectedJobId());
		assertTrue(AppRun.waitFor(() -> ((FragmentActivity) dashboard).getSupportFragmentManager()
				.findFragmentById(R.id.ll_detail_fragment_place) instanceof FragmentJobClient));
	}

	/** Logs in (job noCoordinates, if given, without coordinates), taps "Daily route" and waits for the map. */
	private Activity openRoute(String noCoordinates) throws Exception {
		// Granted before sign-in so the route screen can enable my-location.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		AppRun.startBackend();
		for (JsonObject j : AppRun.backend.rows("Jobs")) {
			// Every job row is written back, and only the one whose JobId matches gets empty
			// coordinates; a null argument matches none because equals(null) is false.
			if (j.get("JobId").getAsString().equals(noCoordinates)) {
				j.addProperty("Latitude", "");
				j.addProperty("Longitude", "");
			}
			AppRun.backend.put("Jobs", j);
		}
		dashboard = BgRun.signIn();
		AppRun.clickRow(dashboard, "Daily route");
		Activity screen = AppRun.settle(dashboard);
		route = (DailyRouteFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.single_fragment_layout_fragment_spot);
		SupportMapFragment mf = (SupportMapFragment) route.getChildFragmentManager().findFragmentById(R.id.daily_route_fragment_map_fragment);
		// The callback only stores the map, and the wait below polls until it is set and the
		// fragment reports something to fit.
		mf.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
			}
		});
		assertTrue(AppRun.waitFor(() -> map != null && route.hasSomethingToFit()));
		BgRun.idle(1000);
		return screen;
	}

	/** The items of the pop-up menu in the route screen's top bar. */
	@SuppressWarnings("unchecked")
	private static List<FragmentPopUpAction.PopUpActionItem> popUp(Activity screen) throws Exception {
		// Reflection on the private _states field; the code assumes the first state's second
		// top-bar action is the pop-up menu.
		Field states = StateActivity.class.getDeclaredField("_states");
		states.setAccessible(true);
		List<FragmentBaseAction> actions = ((List<State>) states.get(screen)).get(0).getTopFragmentActions();
		return ((FragmentPopUpAction) actions.get(1)).items;
	}

	private View mapView() {
		return route.getChildFragmentManager().findFragmentById(R.id.daily_route_fragment_map_fragment).getView();
	}

	private Marker nearest(LatLng p) {
		// A linear scan in which ties keep the earlier marker; it returns null when the map has no
		// markers.
		Marker best = null;
		for (Marker m : MapProbe.markers(map))
			if (best == null || dist(m.getPosition(), p) < dist(best.getPosition(), p))
				best = m;
		return best;
	}

	private static double dist(LatLng a, LatLng b) {
		// Straight-line distance in degrees, used only to rank markers that lie close together.
		return Math.hypot(a.latitude - b.latitude, a.longitude - b.longitude);
	}

	/** The window of the job list dialog the route screen shows. */
	private View dialog() throws Exception {
		// Polls until the route's child fragment manager holds a fragment tagged "dialog", then
		// returns that dialog's window.
		assertTrue(AppRun.waitFor(() -> route.getChildFragmentManager().findFragmentByTag("dialog") != null));
		DialogFragment d = (DialogFragment) route.getChildFragmentManager().findFragmentByTag("dialog");
		assertNotNull(d.getDialog());
		return d.getDialog().getWindow().getDecorView();
	}

	private static View find(View v, String text) {
		// Depth-first search that returns the first TextView whose whole text equals the given
		// text, or null if none matches.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View r = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}
}
