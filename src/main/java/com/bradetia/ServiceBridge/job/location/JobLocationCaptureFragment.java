/*
 * Lets the user pick a job's coordinates by panning a map, then saves them. The point saved is the
 * map centre, not the device position. The map opens at the passed-in coordinates, or follows the
 * device when tracking is on. Device tracking runs this way: a My Location click, then a
 * permission request, then a location settings check, then startTrackingDeviceLocation, then
 * _locationCallback. That callback feeds the map's blue dot through the custom LocationSource and
 * moves the camera while _stickToMyLocation is true. onResume and onPause pair the connectivity
 * listener, and onPause also removes location updates. Only _stickToMyLocation and _mapType
 * survive recreation, through the saved-state bundle.
 */
package com.bradetia.ServiceBridge.job.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradetia.IServiceBridge.data.entity.CeoLocation;
import com.bradetia.IServiceBridge.data.entity.Job;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.JobsWSParam;
import com.bradetia.ServiceBridge.R;
import com.bradetia.core.applciation.CoreApplication;
import com.bradetia.core.network.NetworkService;
import com.bradetia.sb.ui.fragment.StateFragment;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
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
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Vector;

public class JobLocationCaptureFragment extends StateFragment {

  public static final String ARG_JOB_ID = "com.bradetia.ServiceBridge.job.location.JobLocationCaptureFragment.ARG_JOB_ID";
  public static final String ARG_INITIAL_LAT_LNG = "com.bradetia.ServiceBridge.job.location.JobLocationCaptureFragment.ARG_INITIAL_LAT_LNG";

  private static final String KEY_STICK = "com.bradetia.ServiceBridge.job.location.JobLocationCaptureFragment.KEY_STICK";
  private static final String KEY_MAP_TYPE = "com.bradetia.ServiceBridge.job.location.JobLocationCaptureFragment.KEY_MAP_TYPE";
  /**
   * Request code for the location-settings resolution dialog; onActivityResult only acts on this
   * code.
   */
  private static final int REQUEST_SETTINGS_LOCATION = 2;

  private long _jobId;
  private LatLng _initialLatLng;
  private FusedLocationProviderClient _fusedLocationProviderClient;
  private LocationRequest _deviceLocationRequest;
  private GoogleMap _map;
  /**
   * Set by the map's LocationSource when it activates and cleared when it deactivates; null means
   * the blue dot is not listening.
   */
  private LocationSource.OnLocationChangedListener _onLocationChangedListener;
  /**
   * While true, each new fix pans the camera to the device. A user drag clears it, and so does
   * opening at the initial coordinates.
   */
  private boolean _stickToMyLocation = true;
  private int _mapType = GoogleMap.MAP_TYPE_NORMAL;
  private TextView _statusText;
  private Snackbar _locationSearchSnackbar;
  /**
   * Latest fix from _locationCallback. onPause clears it, so the next My Location click starts
   * tracking again instead of just recentring.
   */
  private Location _lastKnownLocation;
  private boolean _connectivityLastState;

  /**
   * Posts to the UI thread because it changes view visibility. The offline status text shows only
   * while not connected.
   */
  private final NetworkService.ConnectivityListener _connectivityListener = new NetworkService.ConnectivityListener() {
    @Override
    public void onConnectivityChange(boolean isConnected) {

      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {

          _connectivityLastState = isConnected;
          _statusText.setVisibility(isConnected ? View.GONE : View.VISIBLE);
        }
      });
    }
  };

  /**
   * Each batch of fixes does four things: store the newest fix, dismiss the searching snackbar,
   * pass the fix to the map's blue dot if the map is listening, and recentre the camera while
   * sticking.
   */
  private final LocationCallback _locationCallback = new LocationCallback() {
    @Override
    public void onLocationResult(LocationResult locationResult) {

      _lastKnownLocation = locationResult.getLastLocation();

      if (_locationSearchSnackbar != null) {

        _locationSearchSnackbar.dismiss();
      }

      if (_onLocationChangedListener != null) {

        _onLocationChangedListener.onLocationChanged(locationResult.getLastLocation());
      }

      if (_map != null && _stickToMyLocation) {

        _map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(locationResult.getLastLocation().getLatitude(), locationResult.getLastLocation().getLongitude())));
      }
    }
  };

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Asks for high-accuracy fixes every 5000 ms, which is 5 seconds. The same request object is
    // passed to the settings checks, so the check tests exactly what tracking will ask for.
    _deviceLocationRequest = new LocationRequest()
        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        .setInterval(5000);
    _fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
    Bundle args = getArguments();

    if (args != null) {

      _jobId = args.getLong(ARG_JOB_ID);
      _initialLatLng = args.getParcelable(ARG_INITIAL_LAT_LNG);
    }

    if (savedInstanceState != null) {

      // Restored values replace the defaults; a missing key keeps sticking on and keeps the
      // current map type.
      _stickToMyLocation = savedInstanceState.getBoolean(KEY_STICK, true);
      _mapType = savedInstanceState.getInt(KEY_MAP_TYPE, _mapType);
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_job_location_capture, container, false);
    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    _statusText = (TextView) view.findViewById(R.id.job_location_capture_fragment_status_text);

    view.findViewById(R.id.job_location_capture_fragment_cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        getActivity().finish();
      }
    });

    view.findViewById(R.id.job_location_capture_fragment_capture_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Nothing is saved unless a job comes back for _jobId and the map is ready. Either way,
        // the activity finishes below.
        Job job = GC.findJob(_jobId);

        if (job != null && _map != null) {

          // The camera target is the point under the map centre, so the user picks a spot by
          // panning it under the centre, not by tapping.
          LatLng latLng = _map.getCameraPosition().target;
          String param = JobsWSParam.postUpdateWorkOrderCoordinates(_jobId, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
          Upload upload = new Upload(param, 1, "", job.getJobID(), 1005, 0, job.getJobID(), -1, -1);

          // The upload is issued first. If any of the three SQL updates or the cache loop throws,
          // the remaining steps in the try are skipped. The upload still stands, and
          // setCapturedLocation below still runs.
          GC.getDBHelper().executeUpload(upload);

          try {

            // Coordinates are stored as String.valueOf(double); for example, a latitude of 40.5 is
            // written as "40.5".
            GC.getDBHelper().dbService().executePlainSQL(Job.getUpdateCapturedCoordinates(job.getJobID(), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)));
            GC.getDBHelper().dbService().executePlainSQL(CeoLocation.getUpdateCoordinatesSql(job.getLocationId(), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)));
            GC.getDBHelper().dbService().executePlainSQL(Job.getUpdateLocationCoordinates(job.getJobID(), String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)));

            // Every cached job sharing this job's location id gets the new coordinates, not only
            // the job being edited. This matches the location-wide update just made to
            // CeoLocation.
            for (Job someJob : (Vector<Job>) GC.getJobsCash()) {
              if (someJob.getLocationId() == job.getLocationId()) {
                someJob.setLatitude(String.valueOf(latLng.latitude));
                someJob.setLongitude(String.valueOf(latLng.longitude));
              }
            }
          } catch (Exception e) {
          }

          job.setCapturedLocation(latLng);
        }

        // Reached on both the saved and the unsaved path, so Capture always closes the screen.
        getActivity().finish();
      }
    });

    ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.job_location_capture_fragment_map)).getMapAsync(new OnMapReadyCallback() {
      @SuppressLint("MissingPermission")
      @Override
      public void onMapReady(GoogleMap googleMap) {

        // Stored for the capture button, the location callback and toggleLayer; each of them
        // checks for null until this runs.
        _map = googleMap;

        // Reapplies a map type restored from saved state, for example hybrid after a rotation.
        if (_map.getMapType() != _mapType) {

          _map.setMapType(_mapType);
        }

        // Only on first creation with initial coordinates: the camera moves there at zoom 16 and
        // sticking is turned off, so the first device fix won't pull the camera away. After
        // recreation this step is skipped.
        if (savedInstanceState == null && _initialLatLng != null) {

          _stickToMyLocation = false;
          _map.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(_initialLatLng, 16f)));
        }

        // A custom source means the blue dot is driven only by this fragment's fused updates,
        // through _onLocationChangedListener.
        _map.setLocationSource(new LocationSource() {
          @Override
          public void activate(OnLocationChangedListener onLocationChangedListener) {

            _onLocationChangedListener = onLocationChangedListener;
          }

          @Override
          public void deactivate() {

            _onLocationChangedListener = null;
          }
        });

        _map.setMyLocationEnabled(true);
        _map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
          @Override
          public void onCameraMoveStarted(int reason) {

            // Only user gestures stop the following. Camera moves made by code, such as the
            // animateCamera in _locationCallback, leave sticking on.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {

              _stickToMyLocation = false;
            }
          }
        });

        _map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
          @Override
          public boolean onMyLocationButtonClick() {

            // With no fine-location permission, it asks for it with request code 8. The answer
            // comes back in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

              JobLocationCaptureFragment.this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
            } else {

              // check if we have location settings
              LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(_deviceLocationRequest);
              SettingsClient client = LocationServices.getSettingsClient(getActivity());
              Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

              task.addOnCompleteListener(getActivity(), new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> completeTask) {

                  try {

                    // getResult throws ApiException when the device settings can't satisfy
                    // _deviceLocationRequest.
                    completeTask.getResult(ApiException.class);

                    // With no fix yet, it starts tracking. Otherwise it re-enables sticking and
                    // pans to the known fix without registering for updates again.
                    if (_lastKnownLocation == null){

                      startTrackingDeviceLocation();
                    } else {

                      _stickToMyLocation = true;
                      _map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(_lastKnownLocation.getLatitude(), _lastKnownLocation.getLongitude())));
                    }
                  } catch (ApiException exception) {

                    // Only RESOLUTION_REQUIRED is handled, by launching the system dialog whose
                    // result comes back as REQUEST_SETTINGS_LOCATION; other status codes are
                    // ignored.
                    switch (exception.getStatusCode()) {
                      case CommonStatusCodes.RESOLUTION_REQUIRED: {
                        try {
                          ResolvableApiException resolvable = (ResolvableApiException) exception;
                          final PendingIntent pendingIntent = resolvable.getResolution();
                          getActivity().startIntentSenderFromFragment(JobLocationCaptureFragment.this, pendingIntent.getIntentSender(), REQUEST_SETTINGS_LOCATION, null, 0, 0, 0, null);
                        } catch (Exception error) {
                        }
                      }
                    }
                  }
                }
              });
            }

            // Returning true consumes the click, so the map's default My Location behaviour does
            // not run.
            return true;
          }
        });
      }
    });
  }

  @Override
  public synchronized void onResume() {
    super.onResume();

    // The value returned by addConnectivityListener is used as the current state, so the status
    // text is right before any change event arrives.
    _connectivityLastState = CoreApplication.get().requestService(NetworkService.class).addConnectivityListener(_connectivityListener);
    _statusText.setVisibility(_connectivityLastState ? View.GONE : View.VISIBLE);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Matches the code sent from the My Location click. The length check skips a cancelled
    // request, which comes back with empty arrays.
    if (requestCode == 8 && permissions.length > 0) {

      if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {

        // A denial with no rationale to show usually means the user blocked further prompts, so
        // the dialog points them to the app's settings screen instead of asking again.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

          // redirect to app settings
          new AlertDialog.Builder(getActivity())
              .setMessage(Html.fromHtml("Please enable <b>Location</b> permission in <b>Permissions</b> section of the app settings to make current location visible"))
              .setPositiveButton("settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                  Intent it = new Intent();

                  it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  // Needed because the activity is started from the application context rather
                  // than from an activity.
                  it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  it.setData(Uri.fromParts("package", getActivity().getPackageName(), null));

                  CoreApplication.get().startActivity(it);
                }
              })
              .setNeutralButton("cancel", null)
              .show();
        }
      } else {

        // check if we have location settings
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(_deviceLocationRequest);
        // When permission is granted, this runs the same settings check as the My Location click.
        // The permission is checked again before tracking starts.
        SettingsClient client = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnCompleteListener(getActivity(), new OnCompleteListener<LocationSettingsResponse>() {
          @Override
          public void onComplete(Task<LocationSettingsResponse> completeTask) {

            try {

              completeTask.getResult(ApiException.class);

              if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                startTrackingDeviceLocation();
              }
            } catch (ApiException exception) {

              switch (exception.getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED: {
                  try {
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    final PendingIntent pendingIntent = resolvable.getResolution();
                    getActivity().startIntentSenderFromFragment(JobLocationCaptureFragment.this, pendingIntent.getIntentSender(), REQUEST_SETTINGS_LOCATION, null, 0, 0, 0, null);
                  } catch (Exception error) {
                  }
                }
              }
            }
          }
        });
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only an accepted settings dialog starts tracking; a cancelled one leaves the map as it is.
    if (requestCode == REQUEST_SETTINGS_LOCATION && resultCode == Activity.RESULT_OK) {

      if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        startTrackingDeviceLocation();
      }
    }
  }

  /**
   * Turns sticking on, so the first fix recentres the camera. The null looper makes callbacks
   * arrive on the calling thread's looper. The indefinite snackbar stays until _locationCallback
   * dismisses it on the first fix. This needs the view to exist, because it looks up the map view.
   */
  @SuppressLint("MissingPermission")
  private void startTrackingDeviceLocation() {

    _stickToMyLocation = true;
    _fusedLocationProviderClient.requestLocationUpdates(_deviceLocationRequest, _locationCallback, null);
    _locationSearchSnackbar = Snackbar.make(getView().findViewById(R.id.job_location_capture_fragment_map), "Searching for location...", Snackbar.LENGTH_INDEFINITE);
    _locationSearchSnackbar.show();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Tracking stops here, and no lifecycle method restarts it; only a new My Location click or
    // permission or settings result does.
    _fusedLocationProviderClient.removeLocationUpdates(_locationCallback);
    _lastKnownLocation = null;
    CoreApplication.get().requestService(NetworkService.class).removeConnectivityListener(_connectivityListener);
  }

  @Override
  public boolean isScrollable() {

    return true;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean(KEY_STICK, _stickToMyLocation);
    outState.putInt(KEY_MAP_TYPE, _mapType);
  }

  /**
   * Switches between normal and hybrid; any other type, such as satellite, becomes normal.
   * _mapType is updated so onSaveInstanceState keeps the choice. It does nothing before the map is
   * ready.
   */
  public void toggleLayer() {

    if (_map != null) {

      int newLayerType = GoogleMap.MAP_TYPE_NORMAL;

      if (_map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {

        newLayerType = GoogleMap.MAP_TYPE_HYBRID;
      }

      _map.setMapType(newLayerType);
      _mapType = newLayerType;
    }
  }
}
