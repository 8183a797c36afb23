/*
 * Shows the day's route on a map: a line through the route points, job markers grouped into
 * clusters and numbered by drive order, optional "anytime" job markers, and optionally the device
 * location. The route build, the Google API connection, the first layout pass and the map delivery
 * all finish asynchronously and in any order. Each of them calls drawRoute, which draws only once,
 * when both the route and the map exist, and then fitObjectsToScreen frames the camera unless the
 * fragment was restored from saved state. Showing the device location needs the fine location
 * permission and a passing location settings check; the user's choice is kept in SharedPreferences
 * and the anytime toggle in the instance state. Tapping a marker or a cluster opens a
 * RouteJobInfoListDialog tagged "dialog", and onPause removes that dialog.
 */
package com.bradetia.ServiceBridge.dailyroute;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.SimpleArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.bradetia.ServiceBridge.R;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.bradetia.sb.ui.fragment.dailyroute.JobLocation;
import com.bradetia.sb.ui.fragment.dailyroute.Route;
import com.bradetia.sb.ui.fragment.dailyroute.RouteFactory;
import com.bradetia.sb.ui.fragment.dailyroute.SBClusterRenderer;
import com.bradetia.sb.ui.fragment.dailyroute.SBNonHierarchicalDistanceBasedAlgorithm;
import com.bradetia.sb.ui.fragment.routejobinfo.RouteJobInfoListDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment containing map with a route between the jobs for the day
 * and a device location (if turned on).
 */
public class DailyRouteFragment extends StateFragment {
    // region Private fields.
    private static final String KEY_PREFERENCE_SHOW_DEVICE_LOCATION =
            "com.bradetia.ServiceBridge.dailyroute.DailyRouteFragment.KEY_PREFERENCE_SHOW_DEVICE_LOCATION";
    /**
     * Key for the anytime toggle in the instance state bundle. onSaveInstanceState writes it and
     * onCreate reads it back, so drawRoute can add the anytime markers again after the fragment is
     * recreated.
     */
    private static final String KEY_ARE_ANYTIME_JOBS_SHOWING =
            "com.bradetia.ServiceBridge.dailyroute.DailyRouteFragment.KEY_ARE_ANYTIME_JOBS_SHOWING";
    /**
     * Request code for the location settings resolution dialog. It is passed to
     * startIntentSenderFromFragment and matched again in onActivityResult.
     */
    private static final int REQUEST_SETTINGS_LOCATION = 2;
    /**
     * Zoom level used each time the camera is centred on the device location alone rather than
     * fitted to bounds.
     */
    private static final int MY_LOCATION_ZOOM_LEVEL = 14;
    /**
     * Opened in onCreate under the class's simple name. It holds only the show-device-location
     * flag, which is rewritten after every toggle, permission result and settings result.
     */
    SharedPreferences _settings;
    /**
     * Connected in onStart and disconnected in onStop. Its onConnected callback is one of the
     * triggers that call drawRoute.
     */
    private GoogleApiClient _googleApiClient = null;
    // Loaded route for the day.
    private Route _route;
    // Google Maps view object.
    private GoogleMap _googleMap = null;
    // Has the fragment view been laid out (measurements, etc. complete).
    private boolean _viewLaidOut = false;
    // Has route been drawn on the map.
    private boolean _routeDrawn = false;
    // Has the fragment been restored with previous state.
    private boolean _restored = false;
    // Should display current device location on the map or not.
    private boolean _shouldShowDeviceLocation;
    // Continuously updates device's last location.
    private FusedLocationProviderClient _fusedLocationProvider;
    // Listens to position updates and saves the last known device location
    private final LocationCallback _deviceLocationListener = new LocationCallback() {

        // Runs for every fix from the fused provider, at most every 30 s given the request
        // intervals. Each fix replaces _deviceLastLocation, which the next fit uses. Only the
        // first fix that arrives while display is on and the map exists triggers a camera refit;
        // later fixes just update the stored location.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            _deviceLastLocation = locationResult.getLastLocation();
            if (!_deviceLocationAutoFitDone && _shouldShowDeviceLocation && _googleMap != null) {
                _deviceLocationAutoFitDone = true;
                fitObjectsToScreen();
            }
        }
    };
    /**
     * Created anew by each drawRoute for the current map. showAnyTimeJobs uses it directly, so the
     * anytime toggle must only be used after the route has been drawn.
     */
    private ClusterManager<DailyRouteClusterItem> _clusterManager;
    // Last known location of the device. Used to fit everything in the screen
    private Location _deviceLastLocation;
    /**
     * True while anytime markers are on the map. It also decides whether fitObjectsToScreen
     * includes the anytime job locations in the bounds.
     */
    private boolean _areAnytimeJobsShowing;
    // request description for the device location update service
    private final LocationRequest _deviceLocationRequest = new LocationRequest();
    // The screen is fitted to the first received device location only once
    private boolean _deviceLocationAutoFitDone;

    // endregion

    public DailyRouteFragment() {
        // these settings are used for the device location updating
        _deviceLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // 30000 ms means one update every 30 seconds. Because the fastest interval is the same
        // value, fixes requested by other apps are not delivered here any sooner than that.
        _deviceLocationRequest.setInterval(30000);
        _deviceLocationRequest.setFastestInterval(30000);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences where we store if the device location should be shown or not
        _settings = CoreApplication.get().getSharedPreferences(
                DailyRouteFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        // Defaults to true, so on a first run onResume asks for the location permission straight
        // away.
        _shouldShowDeviceLocation = _settings.getBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, true);
        // Request access to the location updates
        _fusedLocationProvider = LocationServices.getFusedLocationProviderClient(getActivity());
        // Build the route for the day
        new RouteFactory().build(new RouteFactory.JobLocationFactoryListener() {
            // Called when the route build finishes; this is the trigger that supplies _route to
            // drawRoute.
            @Override
            public void onDone(@Nullable Route route, @Nullable String errorMessage) {

                // The view may already be gone by the time the build finishes. setStatusMessage
                // and showNotLocatedJobsFound both call getView(), so the callback returns early
                // in that case.
                if (_isViewDestroyed) {
                    return;
                }

                _route = route;
                drawRoute();
                // A fragment recreated from saved state skips the automatic fit, so the camera is
                // framed only for a freshly created fragment. The same check guards every other
                // call site.
                if (!_restored) {
                    fitObjectsToScreen();
                }
                // A non-null error message makes the status text visible. Otherwise an empty
                // message is set and the view is hidden with GONE.
                if (errorMessage != null) {
                    setStatusMessage(true, errorMessage);
                } else {
                    setStatusMessage(false, "");
                }

                // Jobs that could not be placed on the map get a banner whose button lists them.
                if (_route.getNotLocatedJobs().size() > 0) {
                    showNotLocatedJobsFound();
                }
            }
        });

        // Builds the client with the LocationServices API. The client only connects in onStart.
        _googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        // The connection is another event that may arrive first. drawRoute does
                        // nothing until both the route and the map are present, and it draws only
                        // once.
                        drawRoute();
                        if (!_restored) {
                            fitObjectsToScreen();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                })
                .addApi(LocationServices.API)
                .build();

        // A non-null bundle means the fragment is being recreated. It marks the fragment as
        // restored, which suppresses the automatic fits, and restores the anytime toggle.
        if (savedInstanceState != null) {
            _restored = true;

            _areAnytimeJobsShowing =
                    savedInstanceState.getBoolean(KEY_ARE_ANYTIME_JOBS_SHOWING);
        }
    }

    /**
     * Makes the not-located banner visible and wires its button. It calls getView() without a
     * check, so it must only run while the view exists.
     */
    public void showNotLocatedJobsFound(){
        View notLocatedJobsLayout = getView().findViewById(R.id.daily_route_fragment_not_located_jobs_message_layout);
        notLocatedJobsLayout.setVisibility(View.VISIBLE);

        TextView notLocatedJobsTextView = (TextView)notLocatedJobsLayout.findViewById(R.id.daily_route_fragment_not_located_jobs_message_text);
        // The wording depends on the result of GC.isOnline().
        if(GC.isOnline()){
            notLocatedJobsTextView.setText("Some job locations could not be found");
        }
        else{
            notLocatedJobsTextView.setText("Some job locations could not be found due to no internet connection");
        }

        View showNotLocatedJobsButton = getView().findViewById(R.id.daily_route_fragment_show_not_located_jobs_button);

        showNotLocatedJobsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two arrays run in parallel: index i holds the job id and the order number of
                // the same not-located job.
                long[] jobIds = new long[_route.getNotLocatedJobs().size()];
                int[] orderNumbers = new int[jobIds.length];
                for (int i = 0; i < _route.getNotLocatedJobs().size(); i++) {
                    jobIds[i] = _route.getNotLocatedJobs().get(i)._jobId;
                    orderNumbers[i] = _route.getNotLocatedJobs().get(i)._jobNumber;
                }

                Bundle arguments = new Bundle();
                arguments.putString(RouteJobInfoListDialog.ARG_TITLE, getString(R.string.daily_route_fragment_job_info_list_dialog_not_found_jobs_title));
                arguments.putLongArray(RouteJobInfoListDialog.ARG_KEY_JOB_IDS, jobIds);
                arguments.putIntArray(RouteJobInfoListDialog.ARG_KEY_JOB_ORDER_NUMBERS, orderNumbers);
                // Not-located jobs open the dialog with its actions hidden; the marker and cluster
                // taps below pass false.
                arguments.putBoolean(RouteJobInfoListDialog.ARG_KEY_HIDE_ACTIONS, true);

                RouteJobInfoListDialog dialog = new RouteJobInfoListDialog();
                dialog.setArguments(arguments);
                // The "dialog" tag is what onPause looks up to remove the dialog.
                dialog.show(getChildFragmentManager(), "dialog");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_daily_route, container, false);

        // Fires after a layout pass and sets _viewLaidOut. fitObjectsToScreen needs that flag
        // because a bounds update with padding and no explicit size can only be applied once the
        // map has its size.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                _viewLaidOut = true;

                // The listener removes itself on its first call, so later layout passes never
                // redraw or refit.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                drawRoute();
                if (!_restored) {
                    fitObjectsToScreen();
                }
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect to the GoogleApi when the fragment starts
        _googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnect from the GoogleApi when the fragment is stopped
        _googleApiClient.disconnect();
    }

    /**
     * Runs on every return to the screen. The map is requested again each time; its callback
     * stores it and tries to draw.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        // Connect to the Google Maps API to display them in the fragment
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.daily_route_fragment_map_fragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Stored for drawRoute and the fits, and cleared in onDestroyView.
                _googleMap = googleMap;
                // Turn off the map widgets and gestures that are not used

                _googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                _googleMap.getUiSettings().setCompassEnabled(false);
                _googleMap.getUiSettings().setMapToolbarEnabled(false);
                _googleMap.getUiSettings().setRotateGesturesEnabled(false);
                _googleMap.getUiSettings().setTiltGesturesEnabled(false);

                // The blue my-location dot is turned on only when display is on and fine location
                // is granted, because setMyLocationEnabled requires that permission.
                if (_shouldShowDeviceLocation) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        _googleMap.setMyLocationEnabled(true);
                    } else {
                        _googleMap.setMyLocationEnabled(false);
                    }
                } else {
                    _googleMap.setMyLocationEnabled(false);
                }

                // Map delivery is the third drawing trigger. Once _routeDrawn is true, the
                // repeated getMapAsync calls on later resumes no longer redraw.
                drawRoute();
                if (!_restored) {
                    fitObjectsToScreen();
                }
            }
        });

        // Every time we return to this screen, check if location permission is enabled.
        if (_shouldShowDeviceLocation) {
            // Without the permission, it asks for it with request code 7, and the answer arrives
            // in onRequestPermissionsResult. With the permission, it checks that the device
            // settings satisfy the high-accuracy request before starting updates.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 7);
            } else {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(_deviceLocationRequest);

                SettingsClient client = LocationServices.getSettingsClient(getActivity());

                Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
                task.addOnCompleteListener(getActivity(), new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // getResult throws ApiException when the settings check failed. On
                            // success, the permission is checked again before updates start,
                            // because the permission can change between the two calls.
                            task.getResult(ApiException.class);
                            // Passing a null Looper delivers the callbacks on the calling thread's
                            // looper. The updates stop again in onPause.
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {

                                // request to start the receiving device's location
                                _fusedLocationProvider.requestLocationUpdates(_deviceLocationRequest, _deviceLocationListener, null);

                                if (_googleMap != null) {
                                    _googleMap.setMyLocationEnabled(true);
                                }

                            }
                        } catch (ApiException exception) {
                            // Only RESOLUTION_REQUIRED is handled. Any other status code leaves
                            // updates off without telling the user.
                            switch (exception.getStatusCode()) {
                                case CommonStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied. But could be fixed by showing the user
                                    // a dialog.
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        // Show the dialog and check the result in onActivityResult().
                                        PendingIntent pend = resolvable.getResolution();
                                        // Opens the system dialog that can switch location on. Its
                                        // outcome comes back to onActivityResult under
                                        // REQUEST_SETTINGS_LOCATION.
                                        getActivity().startIntentSenderFromFragment(
                                                DailyRouteFragment.this,
                                                pend.getIntentSender(),
                                                REQUEST_SETTINGS_LOCATION,
                                                null, 0, 0, 0, null);
                                    } catch (Exception e) {
                                        // Ignored.
                                    }
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles the code-7 request made in onResume and toggleShowMyLocation. Only the first grant
     * result is read, since each of those requests asks for exactly one permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // request code of the location permission request
        if (requestCode == 7 && permissions.length > 0) {
            // if the permission is not granted, we don't show device location
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The refusal is persisted, so later onResume calls stop asking, because the flag
                // is now false.
                _shouldShowDeviceLocation = false;
                // remember if we can update user location position or not.
                _settings.edit().putBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, _shouldShowDeviceLocation).apply();
                notifyDataLoaded();

                // if the permission can no longer be requested, show a dialog that explains how to enable it
                // and leads the user to the app settings page.

                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // shouldShowRequestPermissionRationale returning false right after a denial
                    // means the system will not show the prompt again. The only remaining route is
                    // the app details settings screen.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(Html.fromHtml("Please enable <b>Location</b> permission in <b>Permissions</b> section of the app settings to make current location visible"))
                            .setPositiveButton("settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The activity is started from the application context rather
                                    // than from an activity, which requires
                                    // FLAG_ACTIVITY_NEW_TASK.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    CoreApplication.get().startActivity(intent);
                                }
                            }).setNeutralButton("cancel", null).show();
                }
            } else {
                // Only the flag and the preference change here. Location updates are started by
                // the settings check in onResume.
                _shouldShowDeviceLocation = true;
                _settings.edit().putBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, _shouldShowDeviceLocation).apply();
                notifyDataLoaded();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the location settings resolution dialog. RESULT_OK turns display on; any other
        // result, including a cancel, turns it off. Both outcomes are persisted.
        if (requestCode == REQUEST_SETTINGS_LOCATION) {

            if (resultCode == Activity.RESULT_OK) {
                _shouldShowDeviceLocation = true;
                _settings.edit().putBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, _shouldShowDeviceLocation).apply();
                notifyDataLoaded();
            } else {
                _shouldShowDeviceLocation = false;
                _settings.edit().putBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, _shouldShowDeviceLocation).apply();
                notifyDataLoaded();
            }
        }
    }

    /**
     * Pairs with the requestLocationUpdates calls in onResume and toggleShowMyLocation. Updates
     * resume through onResume's check when the fragment comes back.
     */
    @Override
    public void onPause() {

        // stop location updates while the fragment is paused
        _fusedLocationProvider.removeLocationUpdates(_deviceLocationListener);

        // Any job info dialog opened from this fragment is removed when it pauses, so it is not
        // shown again on return.
        Fragment dialog = getChildFragmentManager().findFragmentByTag("dialog");
        if (dialog != null) {
            getChildFragmentManager().beginTransaction().remove(dialog).commit();
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view gets a new map, so the route must be drawn on it again.
        _routeDrawn = false;
        _googleMap = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the anytime toggle goes into the bundle; the device-location flag lives in the
        // preferences.
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_ARE_ANYTIME_JOBS_SHOWING, _areAnytimeJobsShowing);
    }

    /**
     * Draws the polyline and the clustered markers at most once per map. Every trigger calls it;
     * it returns until the route and the map are both available, and the flag stops any later
     * calls.
     */
    private void drawRoute() {

        if (_routeDrawn) {
            return;
        }

        if (_route == null) {
            return;
        }

        if (_googleMap == null) {
            return;
        }

        // The flag is set before drawing, so any trigger that arrives later returns at the first
        // check. onDestroyView clears it for the next map.
        _routeDrawn = true;

        // Stops any camera animation already running before the overlays are added.
        _googleMap.stopAnimation();

        // Draw line between all the job pins
        if (_route.getRoutePoints() != null && !_route.getRoutePoints().isEmpty()) {
            // The line width is 3 dp converted to pixels; at density 2.0 that is 6 px.
            PolylineOptions path = new PolylineOptions()
                    .addAll(_route.getRoutePoints())
                    .color(ResourcesCompat.getColor(getResources(), R.color.sb_blue, null))
                    .width(3 * getResources().getDisplayMetrics().density);

            _googleMap.addPolyline(path);
        }

        // Maps job id to job status id, used to pick the marker image
        final SimpleArrayMap<Long, Long> jobIdToJobStatusIdMap = new SimpleArrayMap<>();

        // Statuses from both lists go into the map, because the renderer may later need an anytime
        // job's status after showAnyTimeJobs adds its markers.
        if (_route.getJobLocations() != null) {
            for (JobLocation location : _route.getJobLocations()) {
                jobIdToJobStatusIdMap.put(location.getJobId(), location.getStatus());
            }
        }

        if (_route.getAnytimeJobLocations() != null) {
            for (JobLocation location : _route.getAnytimeJobLocations()) {
                jobIdToJobStatusIdMap.put(location.getJobId(), location.getStatus());
            }
        }

        // Create the cluster manager for the job markers
        _clusterManager = new ClusterManager<>(getActivity(), _googleMap);

        // The renderer and click listeners below hold this cluster manager, which is tied to the
        // current map only.
        _clusterManager.setAlgorithm(new SBNonHierarchicalDistanceBasedAlgorithm<DailyRouteClusterItem>());
        // custom renderer displays the order number on each job marker, so user can relate the list
        // with the map.
        _clusterManager.setRenderer(new SBClusterRenderer<DailyRouteClusterItem>(getActivity(), _googleMap, _clusterManager) {
            @Override
            protected void onBeforeClusterItemRendered(DailyRouteClusterItem item, MarkerOptions markerOptions) {

                // getMarkerImage reads the resources, so markers get a custom icon only while the
                // fragment is attached.
                if (isAdded()) {
                    // Anytime jobs carry NO_ORDER_NUMBER (-1), which becomes a null number and so
                    // a marker with no digits. The marker image is chosen through the job's status
                    // id.
                    markerOptions.icon(getMarkerImage(
                            // jobs without an order number get a marker without a number
                            item.getNumber() == DailyRouteFragment.NO_ORDER_NUMBER ? null : item.getNumber(),
                            // marker image depends on the job status id
                            jobIdToJobStatusIdMap.get(item.getJobId())));
                }
            }

            // A single item is drawn as its own marker; two or more items close enough to be
            // grouped are drawn as one cluster marker.
            @Override
            protected boolean shouldRenderAsCluster(Cluster<DailyRouteClusterItem> cluster) {
                // Render as cluster only when it holds more than one item
                return cluster.getSize() > 1;
            }
        });

        _clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<DailyRouteFragment.DailyRouteClusterItem>() {

            @Override
            public boolean onClusterClick(Cluster<DailyRouteFragment.DailyRouteClusterItem> cluster) {

                // The cluster's items are copied into a list so they can be sorted before building
                // the dialog arguments.
                List<DailyRouteClusterItem> dailyRouteClusterItems = new ArrayList<>();
                for (DailyRouteClusterItem item : cluster.getItems()) {
                    dailyRouteClusterItems.add(item);
                }
                Collections.sort(dailyRouteClusterItems, new Comparator<DailyRouteClusterItem>() {
                    @Override
                    public int compare(DailyRouteClusterItem lhs, DailyRouteClusterItem rhs) {
                        // Sorts ascending by order number. For example, numbers 3, -1 and 1 become
                        // -1, 1, 3, so anytime jobs (-1) are listed first.
                        return lhs.getNumber() < rhs.getNumber() ? -1 : lhs.getNumber() == rhs.getNumber() ? 0 : 1;
                    }
                });

                // Both arrays are sized by the cluster and filled in sorted order, so index i
                // pairs a job id with its order number.
                long[] jobIds = new long[cluster.getSize()];
                int[] orderNumbers = new int[cluster.getSize()];

                int currentIndex = 0;
                for (DailyRouteClusterItem item : dailyRouteClusterItems) {
                    jobIds[currentIndex] = item.getJobId();
                    orderNumbers[currentIndex] = item.getNumber();
                    currentIndex++;
                }

                Bundle arguments = new Bundle();
                arguments.putString(RouteJobInfoListDialog.ARG_TITLE, getString(R.string.daily_route_fragment_job_info_list_dialog_found_jobs_title));
                arguments.putLongArray(RouteJobInfoListDialog.ARG_KEY_JOB_IDS, jobIds);
                arguments.putIntArray(RouteJobInfoListDialog.ARG_KEY_JOB_ORDER_NUMBERS, orderNumbers);
                arguments.putBoolean(RouteJobInfoListDialog.ARG_KEY_HIDE_ACTIONS, false);

                RouteJobInfoListDialog dialog = new RouteJobInfoListDialog();
                dialog.setArguments(arguments);
                dialog.show(getChildFragmentManager(), "dialog");

                // Returning false leaves the click unconsumed, so the map's default marker-click
                // handling still runs.
                return false;
            }
        });

        // Tapping a single marker opens the same dialog with a one-element pair of arrays.
        _clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<DailyRouteFragment.DailyRouteClusterItem>() {
            @Override
            public boolean onClusterItemClick(DailyRouteFragment.DailyRouteClusterItem item) {
                long jobId = item.getJobId();
                int orderNumber = item.getNumber();

                long[] jobIds = new long[1];
                int[] orderNumbers = new int[jobIds.length];

                jobIds[0] = jobId;
                orderNumbers[0] = orderNumber;

                Bundle arguments = new Bundle();
                arguments.putString(RouteJobInfoListDialog.ARG_TITLE, getString(R.string.daily_route_fragment_job_info_list_dialog_found_jobs_title));
                arguments.putLongArray(RouteJobInfoListDialog.ARG_KEY_JOB_IDS, jobIds);
                arguments.putIntArray(RouteJobInfoListDialog.ARG_KEY_JOB_ORDER_NUMBERS, orderNumbers);
                arguments.putBoolean(RouteJobInfoListDialog.ARG_KEY_HIDE_ACTIONS, false);

                RouteJobInfoListDialog dialog = new RouteJobInfoListDialog();
                dialog.setArguments(arguments);
                dialog.show(getChildFragmentManager(), "dialog");

                return false;
            }
        });

        // set managers to use with the map
        _googleMap.setOnCameraChangeListener(_clusterManager);
        // The cluster manager gets camera changes so it can recluster when the zoom changes, and
        // marker clicks so it can route them to the listeners above.
        _googleMap.setOnMarkerClickListener(_clusterManager);

        // Anytime markers are added here only when the toggle is already on, for example after the
        // fragment is restored.
        addMarkers();
        if (_areAnytimeJobsShowing) {
            addAnytimeMarkers();
        }

        notifyDataLoaded();
    }

    // region Bounds fitting logic.

    /**
     * Check that we have everything we need to proceed and fit bounds.
     */
    public void fitObjectsToScreen() {

        // Without a map there is nothing to move the camera on.
        if (_googleMap == null) {
            return;
        }

        // center on the device location
        if (_deviceLastLocation != null) {
            // It first centres on the device when a fix exists. The animateCamera call in either
            // branch below replaces this animation.
            CameraPosition position = new CameraPosition.Builder()
                    .target(new LatLng(_deviceLastLocation.getLatitude(), _deviceLastLocation.getLongitude()))
                    .zoom(MY_LOCATION_ZOOM_LEVEL)
                    .bearing(0)
                    .tilt(0)
                    .build();
            _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
        }

        // if the view is not laid out or there is no job location to scale the map around
        if (_route == null || !_viewLaidOut || (
                (_route.getJobLocations() == null || _route.getJobLocations().size() == 0) &&
                        (!_areAnytimeJobsShowing || (_route.getAnytimeJobLocations() == null || _route.getAnytimeJobLocations().isEmpty())))) {
            // no job locations to fit, but there is a device location, so we center by that,
            // otherwise nothing to center
            if(_deviceLastLocation != null) {
                // Reached when the route is missing, the view is not laid out yet, or there are no
                // scheduled job locations and the anytime ones are hidden or empty. Only the
                // device fix can then be centred on; without one, the camera stays where it is.
                CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(_deviceLastLocation.getLatitude(), _deviceLastLocation.getLongitude()))
                        .zoom(MY_LOCATION_ZOOM_LEVEL)
                        .bearing(0)
                        .tilt(0)
                        .build();
                _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
            }
        } else {
            // Building LatLngBounds with no included points throws, so the bounds are applied only
            // after at least one point was added.
            boolean hasSomethingToFit = false;

            // include all the located jobs in the bounds
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (JobLocation location : _route.getJobLocations()) {
                // Scheduled jobs without coordinates are skipped.
                if (location.getLocation() != null) {
                    builder.include(location.getLocation());
                    hasSomethingToFit = true;
                }
            }

            if (_areAnytimeJobsShowing) {
                for (JobLocation location : _route.getAnytimeJobLocations()) {
                    builder.include(location.getLocation());
                    hasSomethingToFit = true;
                }
            }

            if (_deviceLastLocation != null) {
                builder.include(new LatLng(_deviceLastLocation.getLatitude(), _deviceLastLocation.getLongitude()));
                hasSomethingToFit = true;
            }

            if (hasSomethingToFit) {
                // The padding is 40 dp in pixels, truncated by intValue; at density 1.5 that is 60
                // px. The device fix, when present, is part of the bounds.
                _googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                        Float.valueOf(40 * getResources().getDisplayMetrics().density).intValue()));
            }
        }
    }

    /**
     * Have something to scale at this moment
     */
    public boolean hasSomethingToFit() {
        // Reports whether the route has been drawn, not whether any job location exists.
        return _routeDrawn;
    }
    // endregion

    private void addMarkers() {
        // Adds one cluster item for each scheduled job that has coordinates, carrying its order
        // number and job id. The caller must recluster for the items to appear.
        if (_route.getJobLocations() != null) {
            final List<JobLocation> jobs = _route.getJobLocations();
            for (int i = 0; i < jobs.size(); i++) {
                final LatLng jobLocation = jobs.get(i).getLocation();
                final long jobId = jobs.get(i).getJobId();
                if (jobLocation != null) {

                    // The anonymous subclass supplies getPosition from the captured LatLng.
                    _clusterManager.addItem(new DailyRouteClusterItem(jobs.get(i).number, jobId) {
                        @Override
                        public LatLng getPosition() {
                            return jobLocation;
                        }
                    });
                }
            }
        }
    }

    /**
     * Marker number for anytime jobs. The renderer turns it into an unnumbered marker, and in a
     * cluster's dialog list these jobs sort first.
     */
    public static final int NO_ORDER_NUMBER = -1;

    /**
     * Adds every anytime job with NO_ORDER_NUMBER, since these jobs have no place in the drive
     * order.
     */
    private void addAnytimeMarkers() {

        if (_route.getAnytimeJobLocations() != null) {
            final List<JobLocation> jobs = _route.getAnytimeJobLocations();
            for (int i = 0; i < jobs.size(); i++) {
                final LatLng jobLocation = jobs.get(i).getLocation();
                final long jobId = jobs.get(i).getJobId();

                _clusterManager.addItem(new DailyRouteClusterItem(
                        // "anytime" jobs have no order number in the route
                        NO_ORDER_NUMBER, jobId) {
                    @Override
                    public LatLng getPosition() {
                        return jobLocation;
                    }
                });
            }
        }
    }

    /**
     * Flips the anytime toggle. Turning it on adds the anytime items, reclusters and refits the
     * camera. Turning it off clears every item and re-adds only the scheduled ones, then
     * reclusters without refitting.
     */
    public void showAnyTimeJobs() {
        boolean oldState = _areAnytimeJobsShowing;
        _areAnytimeJobsShowing = !oldState;

        if (!oldState) {
            addAnytimeMarkers();
            // cluster() re-renders the markers after the items change; without it the added or
            // removed items would not show.
            _clusterManager.cluster();
            fitObjectsToScreen();
        } else {
            // rebuild the markers without the anytime jobs
            _clusterManager.clearItems();
            addMarkers();
            _clusterManager.cluster();
        }
        notifyDataLoaded();
    }

    public boolean areAnytimeJobsShowing() {
        return _areAnytimeJobsShowing;
    }

    public boolean hasAnyTimeJobs() {
        // False until the route has been drawn; after that, true when the route has at least one
        // anytime job.
        return _routeDrawn && !_route.getAnytimeJobLocations().isEmpty();
    }

    public boolean shouldShowDeviceLocation() {
        return _shouldShowDeviceLocation;
    }

    /**
     * Turning display on goes through the permission request and the settings check, and takes
     * effect only once the check succeeds. Turning it off takes effect at once.
     */
    public void toggleShowMyLocation() {
        if (!_shouldShowDeviceLocation) {

            // are we allowed to get location updates and show them
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 7);
            } else {

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(_deviceLocationRequest);

                SettingsClient client = LocationServices.getSettingsClient(getActivity());

                Task<LocationSettingsResponse> task =
                        client.checkLocationSettings(builder.build());
                task.addOnCompleteListener(getActivity(), new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(Task<LocationSettingsResponse> task) {
                        try {
                            // On success the flag is persisted, the dot is enabled if permitted
                            // and updates start; failures go through the same resolution path as
                            // in onResume.
                            task.getResult(ApiException.class);
                            _shouldShowDeviceLocation = true;
                            _settings.edit().putBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, _shouldShowDeviceLocation).apply();
                            notifyDataLoaded();

                            if (_googleMap != null &&
                                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                                            == PackageManager.PERMISSION_GRANTED) {
                                _googleMap.setMyLocationEnabled(true);

                            }
                            _fusedLocationProvider.requestLocationUpdates(_deviceLocationRequest, _deviceLocationListener, null);

                        } catch (ApiException exception) {
                            switch (exception.getStatusCode()) {
                                case CommonStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied. But could be fixed by showing the user
                                    // a dialog.
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        // Show the dialog and check the result in onActivityResult().
                                        PendingIntent pend = resolvable.getResolution();
                                        getActivity().startIntentSenderFromFragment(
                                                DailyRouteFragment.this,
                                                pend.getIntentSender(),
                                                REQUEST_SETTINGS_LOCATION,
                                                null, 0, 0, 0, null);
                                    } catch (Exception e) {
                                        // Ignored.
                                    }
                                    break;
                            }
                        }
                    }
                });
            }
        } else {
            // Turning off persists the flag, hides the dot, stops updates and drops the stored
            // fix.
            _shouldShowDeviceLocation = false;
            // remember if we can update user location position or not.
            _settings.edit().putBoolean(KEY_PREFERENCE_SHOW_DEVICE_LOCATION, _shouldShowDeviceLocation).apply();
            notifyDataLoaded();

            // hide the device location on the map
            if (_googleMap != null) {
                _googleMap.setMyLocationEnabled(false);
            }

            // don't waste power or/and resources for location updates if user didn't ask for that
            _fusedLocationProvider.removeLocationUpdates(_deviceLocationListener);

            // in case we decide to show device location again we will first get its position and use it in fit
            // we will not reuse previous and old position since it most probably will be far away from current
            // location
            _deviceLastLocation = null;
        }
    }

    /**
     * Sets the status text and shows or hides it; it calls getView(), so the view must exist.
     */
    private void setStatusMessage(boolean visible, String message) {

        TextView status = (TextView) getView().findViewById(R.id.daily_route_fragment_status_text);
        status.setText(message);
        status.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps job status ids to marker drawables. A status id outside these four has no entry.
     */
    private static final LongSparseArray<Integer> JobStatusIdToMarkerDrawableId = new LongSparseArray<Integer>(){ {
        put((long) 1, R.drawable.job_marker_assigned);
        put((long) 4, R.drawable.job_marker_in_progress);
        put((long) 2, R.drawable.job_marker_suspended);
        put((long) 3, R.drawable.job_marker_completed);
    }};

    /**
     * Loads marker pin for GoogleMap object.
     *
     * @param number         Position in drive order, 1 being first. If null, numbered marker will not be loaded.
     * @param jobStatusId    Job status id selecting the marker drawable.
     * @return Marker pin.
     */
    private BitmapDescriptor getMarkerImage(@Nullable Integer number, long jobStatusId) {

        String text = null;
        if (number != null) {
            text = String.valueOf(number);
        }

        // Resource bitmaps are decoded immutable and a Canvas needs a mutable bitmap, so the
        // decoded image is copied as a mutable ARGB_8888 bitmap before the digits are drawn on it.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), JobStatusIdToMarkerDrawableId.get(jobStatusId)).copy(Bitmap.Config.ARGB_8888, true);
        float density = getResources().getDisplayMetrics().density;

        Canvas canvas = new Canvas(bitmap);

        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // The text size is 11 dp in pixels.
        paint.setTextSize(11 * density);

        if (text != null) {
            Rect bounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), bounds);

            // Centres the digits in a 14 dp square whose left edge is 3 dp from the left and whose
            // bottom is at 22 dp; the y value is the text baseline. At density 2 with text bounds
            // of 14 by 16 px: x = 6 + (28 - 14) / 2 = 13 and y = 44 - (28 - 16) / 2 = 38.
            float areaSize = 14 * density;

            canvas.drawText(text,
                    3 * density + (areaSize - bounds.width()) / 2,
                    22 * density - (areaSize - bounds.height()) / 2, paint);
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);

    }


    @Override
    public boolean isScrollable() {
        return true;
    }

    // one item of the cluster, keeping the job order number and job id
    private abstract static class DailyRouteClusterItem implements ClusterItem {

        /**
         * Drive order number, or NO_ORDER_NUMBER for anytime jobs. Used for the marker digits and
         * for sorting a cluster's list.
         */
        private final int _number;
        private final long _jobId;

        /**
         * The class is abstract because getPosition is supplied by the anonymous subclasses in
         * addMarkers and addAnytimeMarkers, each returning the LatLng it captured.
         */
        public DailyRouteClusterItem(int number, long jobId) {
            _number = number;
            _jobId = jobId;
        }

        public int getNumber() {
            return _number;
        }

        public long getJobId() {
            return _jobId;
        }
    }

}
